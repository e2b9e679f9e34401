// Stand-in for the Bukkit configuration API (ConfigurationSection), written from VRXClans' calls on
// SnakeYAML; not the real API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A map of values reached by dotted paths ("a.b.c"); nested maps are sections. A getter with one
 * argument falls back to the root's defaults; a getter given a default value returns that value
 * when the path has no usable value of its own (the defaults are not consulted).
 */
public interface ConfigurationSection {
    /** Own keys in insertion order (deep: full dotted paths below this section, too). */
    Set<String> getKeys(boolean deep);

    /** True when the path has a value here or in the defaults. */
    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** null removes the path; a Map or a section becomes a nested section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    /** The section at the path (or the defaults' one when the path is missing); null otherwise. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** The list's strings, numbers and booleans as text; empty when the path holds no list. */
    List<String> getStringList(String path);
}
