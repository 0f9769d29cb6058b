/*
 * Loads one properties file at construction and serves typed lookups over it; the integer and
 * boolean getters all read through getString and fall back when the value is blank.
 */
package com.weldenor.gdserver;

import com.weldenor.gdserver.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Settings {

    private Properties properties = new Properties();

    /**
     * Throws IOException when the chosen file cannot be opened.
     */
    public Settings () throws IOException {
        try (FileInputStream in = new FileInputStream(getSettingsPath())) {
            properties.load(in);
        }
    }

    private String getSettingsPath() {
        final String DEFAULT_FILE_NAME="settings.properties";
        // The system property wins; otherwise settings.properties in the working directory, then
        // the copy under src/main/resources.
        String settingsFile = System.getProperty("com.weldenor.gdserver.settings");
        if(settingsFile == null){
            if(Files.exists(Paths.get(DEFAULT_FILE_NAME))) {
                settingsFile = DEFAULT_FILE_NAME;
            } else {
                settingsFile = "src/main/resources/"+DEFAULT_FILE_NAME;
            }
        }
        return settingsFile;
    }


    public String getString(String key){
        return properties.getProperty(key);
    }

    public Integer getInteger(String key){
        String value = getString(key);
        // A non-numeric value such as "80a" throws NumberFormatException.
        return Utils.isBlank(value) ? null : Integer.valueOf(value);
    }

    public Integer getInteger(String key, Integer defaultValue){
        String value = getString(key);
        return Utils.isBlank(value) ? defaultValue : Integer.valueOf(value);
    }

    public boolean getBoolean(String key, boolean defaultValue){
        String value = getString(key);
        // Boolean.valueOf gives true only for "true" in any case, so "yes" reads as false.
        return Utils.isBlank(value) ? defaultValue : Boolean.valueOf(value);
    }

    public boolean getBoolean(String key){
        return getBoolean(key, false);
    }

}
