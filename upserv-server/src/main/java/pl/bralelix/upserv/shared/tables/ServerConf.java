/*
 * Holds the server's stored settings: a row id, the TCP port to listen on and a database version.
 * The no-argument constructor defaults the port to 44003. One constructor rejects ports outside 1
 * to 65535 with a plain Exception. The id constructor leaves dbVersion at 0.
 */
package pl.bralelix.upserv.shared.tables;

import java.io.Serializable;

public class ServerConf implements Serializable {
    private static final int DEFAULT_LISTEN_PORT = 44003;

    private int id;
    private int listenPort;
    private int dbVersion;

    public ServerConf() {
        listenPort = DEFAULT_LISTEN_PORT;
    }

    /**
     * serverVersion is stored as dbVersion.
     */
    public ServerConf(int listenPort, byte[] key, int serverVersion) throws Exception
    {
        if(listenPort < 1 || listenPort > 65535) throw new Exception();
        this.listenPort = listenPort;
        this.dbVersion = serverVersion;
    }

    public ServerConf(int id, int listenPort, byte[] encKey) {
        this.id = id;
        this.listenPort = listenPort;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }


}
