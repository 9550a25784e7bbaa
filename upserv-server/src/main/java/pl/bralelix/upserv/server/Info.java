package pl.bralelix.upserv.server;

/** Server information class */
public final class Info {
    /** Get server version.
     * The format should look like this:
     *  &lt;Major&gt;.&lt;Revision&gt;.&lt;Build&gt; eg. 1.00.435 */
    public static String getVersion() {
        return "1.14.004";
    }
    
    /** Returns the optional built number.
     * Getting the full version is possible by doing
     * {@code Info.getVersion() + "_" + Info.getBuild() + " " + Info.getBuildDate();} */
    public static String getBuild() {
        return "";
    }

    /** Returns the build date */
    public static String getBuildDate() {
        return "2024-12-31";
    }

    /** Get the git commit hash */
    public static String getCommitHash() {
        return "e1ab2f1";
    }
}
