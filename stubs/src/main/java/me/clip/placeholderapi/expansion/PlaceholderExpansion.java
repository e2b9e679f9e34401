// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion), written from VRXClans' calls; not the real API.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.BuiltinPlugins;

/** Answers %identifier_params% for its identifier once registered with the PlaceholderAPI plugin. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** null leaves the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() {
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof BuiltinPlugins.PlaceholderApi p && p.isEnabled() && p.register(this);
    }
}
