// Stand-in for the DecentHolograms API (eu.decentsoftware.holograms.api.DHAPI), written from VRXClans' calls; not the real API.
package eu.decentsoftware.holograms.api;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import standin.BuiltinPlugins;

public final class DHAPI {
    private DHAPI() {}

    private static BuiltinPlugins.DecentHolograms plugin() {
        if (Bukkit.getPluginManager().getPlugin("DecentHolograms") instanceof BuiltinPlugins.DecentHolograms dh && dh.isEnabled()) return dh;
        throw new IllegalStateException("DecentHolograms is not enabled");
    }

    /** Throws IllegalArgumentException when a hologram with that name exists. */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        // Any name is accepted here, while DecentHolograms rejects hologram names with characters
        // other than letters, digits, underscores and dashes.
        Hologram hologram = new Hologram(name, location, lines);
        if (plugin().holograms().putIfAbsent(name, hologram) != null) throw new IllegalArgumentException("Hologram with name " + name + " already exists");
        return hologram;
    }

    public static Hologram getHologram(String name) { return plugin().holograms().get(name); }

    public static void removeHologram(String name) { plugin().holograms().remove(name); }

    /**
     * Only the stored line list changes here, while DecentHolograms also updates the hologram
     * players see.
     */
    public static void setHologramLines(Hologram hologram, List<String> lines) { hologram.setLines(lines); }
}
