/*
 * Maps one-byte language ids from firmware headers to two-letter codes and localized names. The
 * table is built once, lazily, on first lookup. Each entry is validated as it is added. Callers
 * use only the two static lookups.
 */
package pl.bralelix.upserv.shared;

import java.text.MessageFormat;
import java.util.HashMap;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanguageDefinitions {
 
    private final static Logger logger = LoggerFactory.getLogger(LanguageDefinitions.class);
    /**
     * Created by getInstance on first use rather than at class load.
     */
    private static LanguageDefinitions instance;
    
    private final HashMap<Integer, String> languages = new HashMap<>();
    

    /**
     * Id 255 is the unknown marker; IspHeader3 sets its language to 0xff, which maps here to "UN".
     */
    private LanguageDefinitions() {
        
        addLanguage(255, "UN");
        addLanguage(0,   "PL");
        addLanguage(1,   "EN");
        addLanguage(2,   "UA");
        addLanguage(3,   "RU");
        addLanguage(4,   "DE");
        addLanguage(5,   "SK");
        addLanguage(6,   "IT");
        addLanguage(7,   "CZ");
        addLanguage(8,   "HU");
        addLanguage(9,   "NL");
        addLanguage(10,  "IE");
        addLanguage(11,  "NO");
        addLanguage(12,  "DK");
        addLanguage(13,  "IS");
        addLanguage(14,  "GR");
        addLanguage(15,  "FR");
        addLanguage(16,  "ES");
        addLanguage(17,  "PT");
        addLanguage(18,  "FI");
        addLanguage(19,  "SI");
        addLanguage(20,  "SE");
        addLanguage(21,  "TR");
        addLanguage(22,  "RO");
        addLanguage(23,  "EE");
        addLanguage(24,  "BG");
    }
    
    /**
     * Rejects ids outside 0–255, codes that are not two characters, and reused ids or codes. Any
     * violation is logged and rethrown as InternalError, so a bad table fails on the first lookup.
     */
    private void addLanguage(int id, String code) {
        try {
            if(id > 0xff || id < 0) {
                throw new InvalidArgumentException(MessageFormat.format("Id ''{0}'' out of range [0-255].", id));
            }
            if(code.length() != 2) {
                throw new InvalidArgumentException(MessageFormat.format("Improper code ''{0}''. Two letters code needed.", code));
            }
            if(languages.containsKey(id)) {
                throw new InvalidArgumentException(MessageFormat.format("Id ''{0}'' has been already used for language ''{1}''.", id, languages.get(id)));
            }
            if(languages.containsValue(code)) {
                throw new InvalidArgumentException(MessageFormat.format("Language ''{0}'' has been already assigned.", code));
            }
            languages.put(id, code);           
        } catch (InvalidArgumentException ex) {
            logger.error(ex.getMessage(), ex);
            throw new InternalError(ex.getMessage());
        }
    }
    
    private static LanguageDefinitions getInstance(){
        if(instance == null) {
            instance = new LanguageDefinitions();
        }
        return instance;
    }
    
    
    public static String getLangCode(int id) {
       // Returns null for an unmapped id, such as 30.
       return getInstance().languages.get(id); 
    }
    
    public static String getLangName(int id) {
        String languageCode = getInstance().languages.get(id);
        // An unmapped id uses the bundle key "UNKNOWN", but 255 is mapped and looks up "UN". For
        // example, getLangName(7) reads the key "CZ".
        return NbBundle.getMessage(LanguageDefinitions.class, languageCode == null ? "UNKNOWN" : languageCode);
    }
    
}
