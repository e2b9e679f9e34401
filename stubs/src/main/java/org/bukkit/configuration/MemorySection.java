// Stand-in for the Bukkit configuration API (MemorySection), written from VRXClans' calls on
// SnakeYAML; not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in a LinkedHashMap; knows its root (for the defaults) and its full path there. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** For a root: the configuration itself. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemoryConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private String full(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    /** The section that holds the path's last key, or null (create: make missing ones). */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        // Paths are split on '.' only, unlike Bukkit, where the separator comes from the root's
        // options and can be changed.
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) return null;
                child = new MemorySection(root, section.full(key));
                section.values.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** This section's own value at the path, without the defaults. */
    private Object own(String path) {
        if (path.isEmpty()) return this;
        MemorySection holder = holder(path, false);
        return holder == null ? null : holder.values.get(lastKey(path));
    }

    private Object fromDefaults(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(full(path));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        Configuration defaults = root.getDefaults();
        if (root.copiesDefaults() && defaults != null) {
            ConfigurationSection fromDefaults = fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
            if (fromDefaults != null) keys.addAll(fromDefaults.getKeys(deep));
        }
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                child.collectKeys(keys, prefix + e.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fromDefaults(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) return;
        String key = lastKey(path);
        if (value == null) {
            holder.values.remove(key);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = holder.createSection(key);
            for (Map.Entry<?, ?> e : map.entrySet()) section.set(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof ConfigurationSection other) {
            ConfigurationSection section = holder.createSection(key);
            for (String k : other.getKeys(false)) section.set(k, other.get(k));
        } else {
            holder.values.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path, true);
        String key = lastKey(path);
        MemorySection section = new MemorySection(root, holder.full(key));
        holder.values.put(key, section);
        return section;
    }

    /** Puts each value of the given defaults section whose key has no value here (recursing into sections). */
    void copyMissing(ConfigurationSection defaults) {
        for (String key : defaults.getKeys(false)) {
            Object def = defaults.get(key);
            Object mine = values.get(key);
            if (def instanceof ConfigurationSection defSection) {
                if (mine == null) mine = createSection(key);
                if (mine instanceof MemorySection section) section.copyMissing(defSection);
            } else if (mine == null && def != null) {
                values.put(key, def instanceof List<?> list ? new ArrayList<>(list) : def);
            }
        }
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at the path, this returns the defaults' own
        // section; Bukkit instead creates an empty section at that path in this configuration and
        // returns that.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    private static String text(Object value, String def) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : def;
    }

    @Override
    public String getString(String path) {
        return getString(path, text(fromDefaults(path), null));
    }

    @Override
    public String getString(String path, String def) {
        // Only strings, numbers, booleans and characters come back as text here, unlike Bukkit,
        // which returns toString() of any non-null value, so a list or section at the path gives
        // def here but its text in Bukkit.
        return text(own(path), def);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, fromDefaults(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, fromDefaults(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, fromDefaults(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, fromDefaults(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                String s = text(item, null);
                if (s != null) out.add(s);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', keys=" + values.keySet() + "]";
    }
}
