// Stand-in for the Bukkit configuration API (FileConfigurationOptions), written from VRXClans'
// calls on SnakeYAML; not the real API.
package org.bukkit.configuration.file;

/** copyDefaults: when true, getKeys lists the defaults' keys too and saving writes missing defaults. */
public class FileConfigurationOptions {
    private boolean copyDefaults;

    FileConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
