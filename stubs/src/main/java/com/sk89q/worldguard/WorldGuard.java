// Stand-in for the WorldGuard API (com.sk89q.worldguard.WorldGuard), written from VRXClans' calls; not the real API.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final Platform platform = new Platform();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    public Platform getPlatform() { return platform; }

    public static final class Platform {
        private final RegionContainer container = new RegionContainer();

        public RegionContainer getRegionContainer() { return container; }
    }
}
