/*
 * Shared string constants: a default text for the 63-byte packet and a preferences file name.
 */
package it.garnotix.self_db.util;

public class ConstantsDB {
    public static final String DEFAULT_EXTENDED_PACKET = "Default packet 63 bytes";
    public static final String PREFERENCES_FILE_NAME = "myPreferences";

}
