// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.RegionContainer), written from VRXClans' calls; not the real API.
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
