/*
 * Tracks each player's single pending clan invite with its expiry time, plus a post-join cooldown,
 * in concurrent maps keyed by player UUID. Expiry is checked lazily: stale entries are only
 * removed when they are read.
 */
package vrx.economy.vRXClans;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class InviteService {
    private final Map<UUID, String> pendingInvites = new ConcurrentHashMap<>();
    private final Map<UUID, Long> inviteExpirations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> joinCooldowns = new ConcurrentHashMap<>();

    public void setJoinCooldown(Player player, int seconds) {
        setJoinCooldown(player.getUniqueId(), seconds);
    }

    public void setJoinCooldown(UUID uuid, int seconds) {
        if (seconds <= 0) {
            joinCooldowns.remove(uuid);
            return;
        }
        // A cooldown of 30 seconds stores now + 30000 ms. A zero or negative value removes the
        // entry instead.
        joinCooldowns.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }

    public long getJoinCooldownSeconds(Player player) {
        long expiry = joinCooldowns.getOrDefault(player.getUniqueId(), 0L);
        long timeLeft = expiry - System.currentTimeMillis();
        if (timeLeft <= 0) {
            joinCooldowns.remove(player.getUniqueId());
            return 0;
        }
        // Whole seconds are floored but never shown as 0 while time remains: 2999 ms left gives 2,
        // and 400 ms gives 1.
        return Math.max(1L, timeLeft / 1000L);
    }

    public void addInvite(Player player, Clan clan, int timeoutSeconds) {
        UUID uuid = player.getUniqueId();
        // Only one invite per player is kept, so a new invite replaces the earlier clan and its
        // expiry.
        pendingInvites.put(uuid, clan.getName());
        inviteExpirations.put(uuid, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public String getPendingInvite(Player player) {
        UUID uuid = player.getUniqueId();
        if (!pendingInvites.containsKey(uuid)) return null;

        // The comparison is strict, so an invite is still valid in the exact millisecond it
        // expires. A name with no expiry entry defaults to 0 and counts as expired.
        if (System.currentTimeMillis() > inviteExpirations.getOrDefault(uuid, 0L)) {
            clearInvite(player);
            return null;
        }
        return pendingInvites.get(uuid);
    }

    public void clearInvite(Player player) {
        UUID uuid = player.getUniqueId();
        pendingInvites.remove(uuid);
        inviteExpirations.remove(uuid);
    }
}
