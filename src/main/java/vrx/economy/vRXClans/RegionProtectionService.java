/*
 * Decides whether a player may act at a location by checking it against the base radius of every
 * clan the cache offers as a candidate. Players with the bypass permission are never blocked. Only
 * a foreign clan's base can block the action, and the player is sent a message when it does.
 */
package vrx.economy.vRXClans;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class RegionProtectionService {
    private final VRXClans plugin;
    private final ClanCache cache;

    public RegionProtectionService(VRXClans plugin, ClanCache cache) {
        this.plugin = plugin;
        this.cache = cache;
    }

    public boolean isProtected(Location loc, Player player) {
        if (player.hasPermission("vrxclans.admin.bypass")) return false;

        Clan playerClan = cache.getClan(player);

        for (Clan clan : cache.getCandidateBaseClans(loc)) {
            Location base = clan.getBaseLocation();
            // Bases with no location, no world, or a different world are skipped.
            if (base == null || base.getWorld() == null || !base.getWorld().equals(loc.getWorld())) continue;

            int radius = clan.getDynamicRadius(plugin);

            // Squared distances avoid a square root: a radius of 20 covers any point within a
            // squared distance of 400.
            if (base.distanceSquared(loc) <= radius * radius) {
                // The first base found to contain the location decides the result. If it is the
                // player's own clan, the action is allowed straight away.
                if (playerClan != null && playerClan.getName().equals(clan.getName())) {
                    return false;
                }
                player.sendMessage(plugin.getLang().get("msg.base-protected", "%clan%", clan.getName()));
                return true;
            }
        }
        return false;
    }
}
