package vrx.economy.vRXClans;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * In-memory mirror of the clan data.
 */
public class ClanCache {
    private final Map<String, Clan> clans = new ConcurrentHashMap<>();
    private final Map<UUID, Clan> playerClans = new ConcurrentHashMap<>();
    /**
     * Readers never see a half-built index: rebuildRegionIndex fills a separate map and then swaps
     * this reference in one write, and volatile makes that new map visible to other threads.
     */
    private volatile Map<ChunkKey, Set<Clan>> baseChunkIndex = new ConcurrentHashMap<>();

    /**
     * Replaces the full in-memory clan snapshot with a newly loaded dataset.
     */
    public void replaceAll(Map<String, Clan> loadedClans, Map<UUID, Clan> loadedPlayerClans) {
        clans.clear();
        playerClans.clear();
        clans.putAll(loadedClans);
        playerClans.putAll(loadedPlayerClans);
        // Must run after the clans map is refilled, because the index is derived only from
        // clans.values().
        rebuildRegionIndex();
    }

    /**
     * Exposes the cached clans by name.
     */
    public Map<String, Clan> clans() {
        return clans;
    }

    /**
     * Exposes the player-to-clan lookup map.
     */
    public Map<UUID, Clan> playerClans() {
        return playerClans;
    }

    /**
     * Looks up the clan for an online player.
     */
    public Clan getClan(Player player) {
        return playerClans.get(player.getUniqueId());
    }

    /**
     * Looks up the clan for a UUID.
     */
    public Clan getClan(UUID uuid) {
        return playerClans.get(uuid);
    }

    /**
     * Looks up a clan by its exact or case-insensitive name.
     */
    public Clan getClanByName(String clanName) {
        if (clanName == null) {
            return null;
        }
        // The exact key is tried first. The fallback scan returns the first case-insensitive
        // match, and the map's iteration order decides which one wins if two names differ only by
        // case.
        Clan direct = clans.get(clanName);
        if (direct != null) {
            return direct;
        }
        for (Map.Entry<String, Clan> entry : clans.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(clanName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Inserts or replaces a clan in the cache.
     */
    public void addClan(Clan clan) {
        clans.put(clan.getName(), clan);
        rebuildRegionIndex();
    }

    /**
     * Removes a clan and its members from the cache.
     */
    public void removeClan(Clan clan) {
        clans.remove(clan.getName());
        // Only UUIDs present in the clan's member map are unlinked from the player lookup.
        clan.getMembers().keySet().forEach(playerClans::remove);
        rebuildRegionIndex();
    }

    /**
     * Adds a member to the player lookup map.
     */
    public void addMember(UUID uuid, Clan clan) {
        playerClans.put(uuid, clan);
    }

    /**
     * Removes a player from the player lookup map.
     */
    public void removeMember(UUID uuid) {
        playerClans.remove(uuid);
    }

    /**
     * Renames a cached clan in place.
     */
    public void renameClan(Clan clan, String oldName, String newName) {
        // The old key is removed before the put, so the clan stays present even when oldName
        // equals newName.
        clans.remove(oldName);
        clan.setName(newName);
        clans.put(newName, clan);
        rebuildRegionIndex();
    }

    /**
     * Rebuilds the chunk region index used by nearby base-proximity checks.
     */
    public void rebuildRegionIndex() {
        // The index is built into a fresh map and published only when complete.
        Map<ChunkKey, Set<Clan>> rebuilt = new ConcurrentHashMap<>();
        clans.values().forEach(clan -> indexClanBase(clan, rebuilt));
        baseChunkIndex = rebuilt;
    }

    /**
     * Refreshes the index after a specific clan base changes.
     */
    public void updateClanBase(Clan clan) {
        rebuildRegionIndex();
    }

    /**
     * Returns the clans whose cached region intersects the target chunk.
     */
    public Collection<Clan> getCandidateBaseClans(Location location) {
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        Chunk chunk = location.getChunk();
        // The index holds whole chunks, so a returned clan may still be outside its actual radius.
        // An empty set means no clan covers this chunk, or the location has no world.
        return baseChunkIndex.getOrDefault(new ChunkKey(location.getWorld().getUID(), chunk.getX(), chunk.getZ()), Set.of());
    }

    /**
     * Finds the owning clan for a vault inventory instance.
     */
    public Clan getClanByVaultInventory(Inventory inventory) {
        if (inventory == null) {
            return null;
        }
        for (Clan clan : clans.values()) {
            if (clan.isVaultInventory(inventory)) {
                return clan;
            }
        }
        return null;
    }

    /**
     * Indexes every chunk touched by a clan's dynamic base radius.
     */
    private void indexClanBase(Clan clan, Map<ChunkKey, Set<Clan>> targetIndex) {
        Location base = clan.getBaseLocation();
        if (base == null || base.getWorld() == null) {
            return;
        }
        // A negative radius is clamped to 0, so the chunk holding the base is always indexed.
        int radius = Math.max(0, clan.getDynamicRadius(VRXClans.getInstance()));
        // floorDiv keeps negative coordinates in the right chunk. For x = -5 and radius 20, the
        // range is floorDiv(-25,16) = -2 to floorDiv(15,16) = 0, while plain division would start
        // at -1.
        int minChunkX = Math.floorDiv(base.getBlockX() - radius, 16);
        int maxChunkX = Math.floorDiv(base.getBlockX() + radius, 16);
        int minChunkZ = Math.floorDiv(base.getBlockZ() - radius, 16);
        int maxChunkZ = Math.floorDiv(base.getBlockZ() + radius, 16);
        UUID worldId = base.getWorld().getUID();
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                // This covers the full square of chunks around the base, not a circle.
                targetIndex.computeIfAbsent(new ChunkKey(worldId, x, z), ignored -> ConcurrentHashMap.newKeySet()).add(clan);
            }
        }
    }

    /**
     * Immutable chunk-coordinate key used by the base index.
     */
    private record ChunkKey(UUID worldId, int x, int z) {}
}
