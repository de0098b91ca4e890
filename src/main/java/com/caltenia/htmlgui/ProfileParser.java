package com.caltenia.htmlgui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The installation's profile: KEY=VALUE lines of ../cfg/profile.properties.
 */
public final class ProfileParser {

    /**
     * The path is relative to the working directory, not to the class path.
     */
    public static final String PROFILE = "../cfg/profile.properties";

    private static Properties profile;

    private ProfileParser() {
    }

    /**
     * The profile is loaded once, on first use, under the class lock; later edits to the file are
     * not seen.
     */
    private static synchronized Properties profile() {
        if (profile == null) {
            profile = new Properties();
            try (InputStream in = new FileInputStream(PROFILE)) {
                // A missing or unreadable file leaves an empty profile, so every lookup gives
                // null.
                profile.load(in);
            } catch (IOException e) {
                // no profile: no property is set
            }
        }
        return profile;
    }

    public static String getPropertyByName(String name) {
        return profile().getProperty(name);
    }

    /**
     * Whether the property is Y, YES, 1 or TRUE, whatever the case.
     */
    public static boolean isEnabled(String name) {
        String value = getPropertyByName(name);
        // "1" needs no case check. Any other value, such as "no", "0" or empty, counts as
        // disabled.
        return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES")
                || value.equals("1") || value.equalsIgnoreCase("TRUE"));
    }
}
