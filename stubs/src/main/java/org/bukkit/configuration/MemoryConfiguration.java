// Stand-in for the Bukkit configuration API (MemoryConfiguration: an in-memory root with defaults),
// written from VRXClans' calls on SnakeYAML; not the real API.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public MemoryConfiguration() {
        super();
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    /** Whether getKeys also lists the defaults' keys (the file configuration's copyDefaults option). */
    protected boolean copiesDefaults() {
        return false;
    }

    /** Copies every default whose path has no value of its own into the values. */
    protected void copyDefaultsIntoValues() {
        if (defaults != null) copyMissing(defaults);
    }
}
