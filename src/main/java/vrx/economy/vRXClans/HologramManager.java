/*
 * Keeps DecentHolograms leaderboards of the top five clans by kills, level and bank balance.
 * setHologram replaces any hologram with the same id, stores its world and coordinates in
 * holograms.yml, then refreshes the boards. updateLeaderboard recreates a board from that file
 * when it is not loaded, for example after a restart, then rebuilds its lines from the current
 * clan list. Hologram ids are "vrxclans_" plus the type, which ties each stored entry to its
 * hologram.
 */
package vrx.economy.vRXClans;

import eu.decentsoftware.holograms.api.DHAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class HologramManager {

    private final VRXClans plugin;
    private final File file;
    /**
     * This is loaded once in the constructor. Bukkit returns an empty configuration when the file
     * does not exist yet, so a first start has no saved boards.
     */
    private YamlConfiguration config;

    public HologramManager(VRXClans plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "holograms.yml");
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public void setHologram(String type, Location loc) {
        String id = "vrxclans_" + type;

        // Alten Hologramm löschen, falls vorhanden
        if (DHAPI.getHologram(id) != null) {
            DHAPI.removeHologram(id);
        }

        // Neuen Hologramm erstellen
        List<String> lines = Arrays.asList("§b§lLade Rangliste...", "§7Bitte warten");
        DHAPI.createHologram(id, loc, lines);

        // Speichern (damit er nach Neustart wieder da ist)
        config.set("holograms." + type + ".world", loc.getWorld().getName());
        config.set("holograms." + type + ".x", loc.getX());
        config.set("holograms." + type + ".y", loc.getY());
        config.set("holograms." + type + ".z", loc.getZ());
        // A failed save only logs a warning, so the board still shows now but would not come back
        // after a restart.
        save();

        // Sofort Daten laden
        updateHolograms();
    }

    public void updateHolograms() {
        updateLeaderboard("kills", "Top 5 Clan Kills");
        updateLeaderboard("level", "Top 5 Clan Level");
        updateLeaderboard("bank", "Top 5 Clan Reichtum");
    }

    private void updateLeaderboard(String type, String title) {
        String id = "vrxclans_" + type;
        // With no stored entry for this type, nothing is shown. If the stored world is not loaded,
        // a warning is logged and the board is skipped until the next update.
        if (DHAPI.getHologram(id) == null) {
            // Versuche zu laden aus Config, falls nicht in Memory
            if (!config.contains("holograms." + type))
                return;

            World world = Bukkit.getWorld(config.getString("holograms." + type + ".world", ""));
            if (world == null) {
                plugin.getLogger()
                        .warning("Hologram " + type + " could not be loaded: world does not exist.");
                return;
            }
            Location loc = new Location(world,
                    config.getDouble("holograms." + type + ".x"),
                    config.getDouble("holograms." + type + ".y"),
                    config.getDouble("holograms." + type + ".z"));
            DHAPI.createHologram(id, loc, Collections.singletonList("§7Lade..."));
        }

        // Daten holen
        List<Clan> sortedClans = new ArrayList<>(plugin.getClanManager().getClans().values());
        // Any type other than kills or level sorts by bank balance. List.sort is stable, so tied
        // clans keep the order in which getClans() returned them.
        if (type.equals("kills"))
            sortedClans.sort((a, b) -> Integer.compare(b.getKills(), a.getKills()));
        else if (type.equals("level"))
            sortedClans.sort((a, b) -> Integer.compare(b.getLevel(), a.getLevel()));
        else
            sortedClans.sort((a, b) -> Double.compare(b.getBankBalance(), a.getBankBalance()));

        // Text bauen
        List<String> lines = new ArrayList<>();
        lines.add("§6§l🏆 " + title + " 🏆");
        lines.add("§8§m-----------------------");

        // At most five rows are shown: with three clans the loop prints #1 to #3.
        for (int i = 0; i < Math.min(5, sortedClans.size()); i++) {
            Clan c = sortedClans.get(i);
            String val = type.equals("kills") ? c.getKills() + " Kills"
                    : type.equals("level") ? "Level " + c.getLevel() : c.getBankBalance() + "$";
            lines.add("§e#" + (i + 1) + " §b" + c.getName() + " §8» §f" + val);
        }

        if (sortedClans.isEmpty())
            lines.add("§cNo Clans gefunden");

        lines.add("§8§m-----------------------");
        lines.add(
                "§7Letztes Update: §f" + new SimpleDateFormat("HH:mm").format(new Date()));

        // Update anwenden
        DHAPI.setHologramLines(DHAPI.getHologram(id), lines);
    }

    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save holograms.yml: " + e.getMessage());
        }
    }
}
