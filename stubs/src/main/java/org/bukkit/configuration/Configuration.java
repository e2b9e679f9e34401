// Stand-in for the Bukkit configuration API (Configuration: a root section with defaults), written
// from VRXClans' calls on SnakeYAML; not the real API.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    /** Sets a value in the defaults, creating an empty defaults configuration when there is none. */
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
