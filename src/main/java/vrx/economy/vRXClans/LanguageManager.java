/*
 * Resolves the player-facing messages. The constructor loads Languages/<language>.yml from the
 * plugin data folder, or en_US.yml if the chosen file is absent. It then attaches the matching
 * YAML bundled in the plugin jar as defaults, so keys missing from the disk file still resolve.
 * get() and getList() replace caller-supplied placeholder pairs and convert & color codes.
 * reload() can be called again to pick up config or file changes.
 */
package vrx.economy.vRXClans;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {
    private final VRXClans plugin;
    private FileConfiguration langConfig;

    public LanguageManager(VRXClans plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String lang = plugin.getConfig().getString("language", "en_US");
        File langFile = new File(plugin.getDataFolder() + "/Languages", lang + ".yml");
        
        if (!langFile.exists()) {
            plugin.getLogger().warning("Language file " + lang + ".yml not found! Falling back to en_US.yml");
            langFile = new File(plugin.getDataFolder() + "/Languages", "en_US.yml");
        }

        this.langConfig = YamlConfiguration.loadConfiguration(langFile);

        String selected = langFile.getName();
        // If the bundled resource for the chosen file is missing, requireNonNull throws, and the
        // catch falls back to the bundled en_US.yml. copyDefaults(false) keeps the defaults for
        // lookups only and does not merge them into the loaded file.
        try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(plugin.getResource("Languages/" + selected)), StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            this.langConfig.setDefaults(defaults);
            this.langConfig.options().copyDefaults(false);
        } catch (Exception ex) {
            try (InputStreamReader fallbackReader = new InputStreamReader(Objects.requireNonNull(plugin.getResource("Languages/en_US.yml")), StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(fallbackReader);
                this.langConfig.setDefaults(defaults);
                this.langConfig.options().copyDefaults(false);
            } catch (Exception fallbackEx) {
                plugin.getLogger().warning("Could not load bundled language defaults: " + fallbackEx.getMessage());
            }
        }
    }

    public String get(String key, String... replacements) {
        String message = langConfig.getString(key);
        // A missing key gives a red, readable marker instead of null, so callers never receive
        // null.
        if (message == null) message = "&cMissing lang key: " + key;

        String prefix = langConfig.getString("prefix", "&8[&bVRX Clans&8] ");
        // %prefix% is substituted before the caller's pairs, so a placeholder that appears inside
        // the prefix text is replaced as well.
        message = message.replace("%prefix%", prefix);

        // Replacements are read as token/value pairs, and a trailing unpaired token is ignored.
        // For example, ("%clan%", "Alpha", "%x%") replaces only %clan%.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * A missing key gives an empty list. Unlike get(), %prefix% is not substituted here.
     */
    public List<String> getList(String key, String... replacements) {
        List<String> list = langConfig.getStringList(key);
        List<String> colored = new ArrayList<>();
        for (String s : list) {
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    s = s.replace(replacements[i], replacements[i + 1]);
                }
            }
            colored.add(ChatColor.translateAlternateColorCodes('&', s));
        }
        return colored;
    }
}
