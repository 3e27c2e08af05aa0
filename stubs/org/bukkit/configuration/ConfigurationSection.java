// Stand-in for the Paper server API: a section of configuration, read and written by dotted paths.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {
    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);

    void set(String path, Object value);
}
