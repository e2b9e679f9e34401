// Stand-in for the Bukkit server API (org.bukkit.plugin.PluginDescriptionFile), written from VRXClans' calls; not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, version, main, depend, softdepend, commands and permissions (kept as their YAML maps). */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    /**
     * Bukkit's getPermissions returns a list of Permission objects, while this stub keeps each
     * node's raw YAML map.
     */
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name; this.version = version; this.main = mainClass;
        this.depend = List.of(); this.softDepend = List.of();
        this.commands = Map.of(); this.permissions = Map.of();
    }

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name or main throws IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException; Bukkit also requires a version, which this stub lets
        // default to an empty string.
        if (map == null || map.get("name") == null || map.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = String.valueOf(map.getOrDefault("version", ""));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        commands = maps(map.get("commands"));
        permissions = maps(map.get("permissions"));
    }

    private static List<String> strings(Object o) {
        if (o == null) return List.of();
        if (o instanceof List<?> l) return l.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(o));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> maps(Object o) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> vm ? (Map<String, Object>) vm : new LinkedHashMap<>()));
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    /** Command name to its plugin.yml entries (aliases, usage, description, permission). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    /** Permission node to its plugin.yml entries (default, children, description). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
