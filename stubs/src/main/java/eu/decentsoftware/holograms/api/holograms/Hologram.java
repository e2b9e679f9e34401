// Stand-in for the DecentHolograms API (eu.decentsoftware.holograms.api.holograms.Hologram), written from VRXClans' calls; not the real API.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/** A named hologram: its location and its text lines. */
public class Hologram {
    private final String name;
    private final Location location;
    private final List<String> lines = new ArrayList<>();

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name; this.location = location.clone(); this.lines.addAll(lines);
    }

    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public synchronized List<String> getLines() { return new ArrayList<>(lines); }
    public synchronized void setLines(List<String> newLines) { lines.clear(); lines.addAll(newLines); }
}
