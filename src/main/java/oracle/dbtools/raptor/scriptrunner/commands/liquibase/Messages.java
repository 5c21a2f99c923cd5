package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the lb command from Messages.properties beside this class.
 */
public class Messages {

    /**
     * Loaded once at class init, so a missing Messages.properties fails here rather than on each
     * lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    /**
     * A key that is not in the bundle comes back as itself.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
