// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.ProtectedRegion), written from VRXClans' calls; not the real API.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

/** A cuboid over the full height of one world, from x1,z1 to x2,z2 inclusive. */
public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int minX, minZ, maxX, maxZ;

    public ProtectedRegion(String id, String world, int x1, int z1, int x2, int z2) {
        this.id = id; this.world = world;
        minX = Math.min(x1, x2); maxX = Math.max(x1, x2); minZ = Math.min(z1, z2); maxZ = Math.max(z1, z2);
    }

    public String getId() { return id; }

    public boolean contains(Location l) {
        int x = (int) Math.floor(l.getX()), z = (int) Math.floor(l.getZ());
        return world.equalsIgnoreCase(String.valueOf(l.getWorldName())) && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    @Override public String toString() { return id + " " + world + " " + minX + " " + minZ + " " + maxX + " " + maxZ; }
}
