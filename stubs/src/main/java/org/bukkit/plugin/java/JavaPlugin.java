// Stand-in for the Bukkit server API (org.bukkit.plugin.java.JavaPlugin), written from VRXClans' calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginLoading;

/**
 * A plugin's main class extends this. Only the stand-in server may construct one: the constructor takes the
 * description, data folder, class loader and logger the server has prepared for it.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginLoading.Init init;
    private final File configFile;
    private FileConfiguration config;

    protected JavaPlugin() {
        this.init = PluginLoading.takePending();
        this.configFile = new File(init.dataFolder(), "config.yml");
    }

    @Override public String getName() { return init.description().getName(); }
    @Override public PluginDescriptionFile getDescription() { return init.description(); }
    @Override public File getDataFolder() { return init.dataFolder(); }
    @Override public Logger getLogger() { return init.logger(); }
    @Override public Server getServer() { return init.server(); }
    @Override public boolean isEnabled() { return init.enabled().get(); }
    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    /** The command named in this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The data folder's config.yml, with the jar's config.yml as its defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not read the bundled config.yml", e);
            }
        }
        config = loaded;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(getDataFolder(), resourcePath);
        try (in) {
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** A resource from this plugin's own jar or classes, or null. */
    public InputStream getResource(String filename) {
        ClassLoader loader = init.classLoader();
        URL url = loader instanceof URLClassLoader u ? u.findResource(filename) : loader.getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override public String toString() { return getDescription().getFullName(); }
}
