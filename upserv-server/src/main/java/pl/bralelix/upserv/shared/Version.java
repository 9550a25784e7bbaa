package pl.bralelix.upserv.shared;

import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Version parts plus a release date, ordered by major, minor, build, then date.
 */
public class Version implements Comparable<Version>, Serializable {

   /**
    * Always three slots, one per mnemonic, all filled by the constructor, so the length check in
    * compareTo always ties.
    */
   private final Integer[] version = new Integer[versionMnemonics.size()];
   private final Date date;
   
   private static final HashMap<Character, Integer> versionMnemonics;
   static
   {
       versionMnemonics = new HashMap<>();
       versionMnemonics.put('M', 0); //Major
       versionMnemonics.put('m', 1); //minor
       versionMnemonics.put('b', 2); //build
   }
   
   public String getVersionString(String format) {
       StringBuilder versionString = new StringBuilder();

       int i =0;
       int partLength;
       
       while(i < format.length()) {
           char c = format.charAt(i);
           // A run of the same mnemonic sets a zero-padded width: "M.mm" with 1 and 5 prints
           // "1.05"; wider values print in full.
           if(versionMnemonics.containsKey(c)) {
               //count length of next part.
               for(partLength = 1; i + partLength < format.length() && format.charAt(i + partLength) == c; partLength++);
               //print version value.
               versionString.append(String.format("%0" + partLength + "d", version[versionMnemonics.get(c)]));
               //assign last value of i 
               i+=partLength;
           } else {
               //add literal character
               versionString.append(c);
               //look for next character
               i++;
           }
       }
       return versionString.toString();
   }
   
   public String getDateString(String format) {
       SimpleDateFormat sdf = new SimpleDateFormat(format);
       return sdf.format(date);
   }
   
   /**
    * Format and version are matched position by position; mnemonic characters collect digits, any
    * other character must equal the version character or InvalidArgumentException is thrown, as it
    * is for a version shorter than its format; extra version characters are ignored.
    */
   public Version(String version, String versionFormat, String date, String dateFormat) throws InvalidArgumentException {
       //Map corresponding version characters to version array
       
       //build array of empty string
       String[] versionParts = new String[versionMnemonics.size()];
       Arrays.fill(versionParts, "");
       
       int i;
       char c;
       
       if(version.length() < versionFormat.length()) {
           throw new InvalidArgumentException(MessageFormat.format("Version string ''{0}'' not suit versionFormat ''{1}''", version, versionFormat));
       }
       for(i = 0; i < versionFormat.length(); i++) {
           c = versionFormat.charAt(i);
           if(versionMnemonics.containsKey(c)) {
               //if mnemonic found in current position, append version character to corresponding version part string
               versionParts[versionMnemonics.get(c)] += version.charAt(i);
           } else {
               //check if all characters except mnemonics are equal to corresponding characters in version String.
               //if not throw InvalidArgumentException
               if(version.charAt(i) != c) {
                   throw new InvalidArgumentException(MessageFormat.format("Version string ''{0}'' not suit versionFormat ''{1}''", version, versionFormat));
               }
           }
       }
       //now parse those parts into Integer's and map them on this.version array;
       for(i = 0; i < versionParts.length; i++) {
           if(!versionParts[i].isEmpty()) {
            // Non-digit characters throw NumberFormatException, not InvalidArgumentException.
            this.version[i] = Integer.parseInt(versionParts[i]);
           } else {
            // A part absent from the format stays 0, for example build under "M.mm".
            this.version[i] = 0;    
           }
       }
       if(date != null) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        try {
            this.date  = sdf.parse(date);
        } catch (ParseException ex) {
            throw new InvalidArgumentException(ex);     
        }
       } else {
           // A null date becomes the epoch and compares as such.
           this.date  = new Date(0);
       }
   }   
   
   @Override
   public int compareTo(Version other) {
       int result;
       //compare version parts
       for(int i = 0; i < Math.min(version.length, other.version.length); i++) {
           result = version[i] - other.version[i];
           if(result != 0) {
               return result;
           }
       }
       
      // Equal parts fall through to the date comparison.
      result = version.length - other.version.length;
      
      if(result != 0) {
        return result;
      }
         
       //compare date
       return this.date.compareTo(other.date); 
   }

}
