// Stand-in for the Bukkit server API (org.bukkit.entity.Entity), written from VRXClans' calls; not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    String getName();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
}
