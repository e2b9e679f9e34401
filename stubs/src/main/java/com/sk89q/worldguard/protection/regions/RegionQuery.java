// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.RegionQuery), written from VRXClans' calls; not the real API.
package com.sk89q.worldguard.protection.regions;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Bukkit;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import standin.BuiltinPlugins;

public class RegionQuery {
    /** The regions of the WorldGuard stand-in plugin that contain the location. */
    public ApplicableRegionSet getApplicableRegions(Location location) {
        Set<ProtectedRegion> found = new LinkedHashSet<>();
        if (Bukkit.getPluginManager().getPlugin("WorldGuard") instanceof BuiltinPlugins.WorldGuardPlugin wg) {
            for (ProtectedRegion region : wg.regions()) if (region.contains(location)) found.add(region);
        }
        return new ApplicableRegionSet(found);
    }
}
