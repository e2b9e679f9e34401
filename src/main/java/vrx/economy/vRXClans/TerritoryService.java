/*
 * Keeps an in-memory map of clan chunk claims, filled from the vrx_territory_claims table by
 * loadAsync, and answers ownership, protection, limit and map queries from that map alone. Changes
 * such as claiming, unclaiming, renaming and deleting update the map first and then queue a
 * matching SQL write through the database manager's submitWrite, so readers see the change before
 * it is stored. Claim and unclaim return NOT_READY until a load has succeeded. Map keys are built
 * by key(), which lowercases the world name, so lookups ignore world-name case.
 */
package vrx.economy.vRXClans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class TerritoryService {
    private final VRXClans plugin;
    private final DatabaseManager databaseManager;
    /**
     * Shared by the async loader, command threads and the write paths; the concurrent map lets
     * these read and replace entries without external locking.
     */
    private final Map<TerritoryClaim.ChunkKey, TerritoryClaim> claims = new ConcurrentHashMap<>();
    /**
     * Set true only after a successful load and false after a failed one; volatile so the game
     * thread sees the value written by the async loader.
     */
    private volatile boolean loaded;

    public TerritoryService(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * Returns a future completed on the async thread, normally on success or exceptionally with
     * the SQLException, so callers must not assume it finishes on the main thread.
     */
    public CompletableFuture<Void> loadAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        plugin.getSchedulerAdapter().runAsync(() -> {
            // Rows are gathered into a separate map and swapped in afterwards, so a query that
            // fails partway leaves the previous claims untouched.
            Map<TerritoryClaim.ChunkKey, TerritoryClaim> loadedClaims = new ConcurrentHashMap<>();
            String sql = "SELECT world, chunk_x, chunk_z, clan_name FROM vrx_territory_claims";
            try (Connection connection = databaseManager.getConnection(); PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TerritoryClaim claim = new TerritoryClaim(rs.getString("world"), rs.getInt("chunk_x"), rs.getInt("chunk_z"), rs.getString("clan_name"));
                    loadedClaims.put(claim.key(), claim);
                }
                claims.clear();
                claims.putAll(loadedClaims);
                loaded = true;
                plugin.getLogger().info("Loaded " + claims.size() + " clan territory claims.");
                future.complete(null);
            } catch (SQLException e) {
                loaded = false;
                plugin.getLogger().severe("Could not load territory claims: " + e.getMessage());
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns null for a missing location or world rather than throwing.
     */
    public TerritoryClaim getClaim(Location location) {
        if (location == null || location.getWorld() == null) return null;
        // block coordinates to chunk coordinates
        return claims.get(key(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
    }

    public TerritoryClaim getClaim(Chunk chunk) {
        return claims.get(key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
    }

    /**
     * Checks run in a fixed order: feature disabled, admin bypass, unclaimed chunk, then the
     * player's own clan; only when all pass is the player told and true returned, so each call
     * that blocks an action also sends a message.
     */
    public boolean isProtected(Location location, Player player, Clan playerClan) {
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) return false;
        if (player.hasPermission("vrxclans.admin.bypass")) return false;
        TerritoryClaim claim = getClaim(location);
        if (claim == null) return false;
        if (playerClan != null && claim.clanName().equalsIgnoreCase(playerClan.getName())) return false;
        player.sendMessage(plugin.getLang().get("msg.territory-protected", "%clan%", claim.clanName()));
        return true;
    }

    /**
     * Checks are ordered from cheapest to most specific, and the first failing one decides the
     * result; the in-memory map is updated before the database write is queued, so a second claim
     * of the same chunk right after sees it as owned.
     */
    public ClaimResult claim(Player player, Clan clan) {
        if (!loaded) return ClaimResult.NOT_READY;
        if (!plugin.getConfig().getBoolean("territory.enabled", true)) return ClaimResult.DISABLED;
        Chunk chunk = player.getLocation().getChunk();
        if (!isWorldAllowed(chunk.getWorld())) return ClaimResult.WORLD_DISABLED;
        if (isWorldGuardProtected(chunk)) return ClaimResult.WORLDGUARD;
        TerritoryClaim existing = getClaim(chunk);
        if (existing != null) return existing.clanName().equalsIgnoreCase(clan.getName()) ? ClaimResult.ALREADY_OWNED : ClaimResult.OWNED_BY_OTHER;
        int current = countClaims(clan.getName());
        // With a limit of 3 and 3 existing claims, current >= limit gives LIMIT_REACHED; a limit
        // of 0 blocks even the first claim.
        if (current >= getClaimLimit(clan)) return ClaimResult.LIMIT_REACHED;
        // the first claim may be anywhere; later ones must touch an existing claim
        if (plugin.getConfig().getBoolean("territory.require-connected", true) && current > 0 && !hasAdjacentClaim(chunk, clan.getName())) return ClaimResult.NOT_CONNECTED;
        TerritoryClaim claim = new TerritoryClaim(chunk.getWorld().getName(), chunk.getX(), chunk.getZ(), clan.getName());
        claims.put(claim.key(), claim);
        saveClaimAsync(claim);
        return ClaimResult.SUCCESS;
    }

    public ClaimResult unclaim(Player player, Clan clan) {
        if (!loaded) return ClaimResult.NOT_READY;
        Chunk chunk = player.getLocation().getChunk();
        TerritoryClaim claim = getClaim(chunk);
        if (claim == null) return ClaimResult.NOT_CLAIMED;
        if (!claim.clanName().equalsIgnoreCase(clan.getName())) return ClaimResult.OWNED_BY_OTHER;
        // The entry is removed from memory at once, while the row deletion is queued and runs
        // later.
        claims.remove(claim.key());
        deleteClaimAsync(new TerritoryClaim.ChunkKey(claim.world(), claim.chunkX(), claim.chunkZ()));
        return ClaimResult.SUCCESS;
    }

    /**
     * Scans every claim on each call, so cost grows with the total number of claims across all
     * clans; names match case-insensitively.
     */
    public int countClaims(String clanName) {
        int count = 0;
        for (TerritoryClaim claim : claims.values()) if (claim.clanName().equalsIgnoreCase(clanName)) count++;
        return count;
    }

    /**
     * Worked example with defaults: base 3, levels-per-bonus 5, 1 claim per bonus, clan level 12
     * gives (12-1)/5 = 2 bonus claims; with 1 extra slot that is 6, under the cap of 50. Levels 1
     * to 5 add nothing.
     */
    public int getClaimLimit(Clan clan) {
        int base = Math.max(0, plugin.getConfig().getInt("territory.default-claim-limit", 3));
        // Clamped to at least 1 so the division below can never be by zero.
        int levels = Math.max(1, plugin.getConfig().getInt("territory.levels-per-bonus", 5));
        int per = Math.max(0, plugin.getConfig().getInt("territory.claims-per-level-bonus", 1));
        int levelBonus = Math.max(0, (clan.getLevel() - 1) / levels) * per;
        int calculated = base + levelBonus + clan.getExtraClaimSlots();
        int max = plugin.getConfig().getInt("territory.max-claims", 50);
        // A max-claims of zero or less disables the cap and the calculated value is used as is.
        return max <= 0 ? calculated : Math.min(max, calculated);
    }

    /**
     * Returns a new list sorted by world, then chunk x, then chunk z, so the order is stable
     * between calls.
     */
    public List<TerritoryClaim> getClaims(String clanName) {
        List<TerritoryClaim> result = new ArrayList<>();
        for (TerritoryClaim claim : claims.values()) if (claim.clanName().equalsIgnoreCase(clanName)) result.add(claim);
        result.sort(Comparator.comparing(TerritoryClaim::world).thenComparingInt(TerritoryClaim::chunkX).thenComparingInt(TerritoryClaim::chunkZ));
        return result;
    }

    public List<String> buildMap(Player player, Clan ownClan) {
        // The radius is clamped to 2..8, so the grid is 5x5 to 17x17 cells; the default 4 gives
        // 9x9 and a configured 20 gives 17x17.
        int radius = Math.max(2, Math.min(8, plugin.getConfig().getInt("territory.map-radius", 4)));
        Chunk center = player.getLocation().getChunk();
        List<String> lines = new ArrayList<>();
        lines.add(plugin.getLang().get("territory.map-header", "%x%", String.valueOf(center.getX()), "%z%", String.valueOf(center.getZ())));
        // Each text line is one row of constant z, starting at the smaller z; within a row x grows
        // left to right.
        for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
            StringBuilder line = new StringBuilder("§8");
            for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
                // The player's own chunk is always drawn with the centre marker, even when it is
                // claimed.
                if (x == center.getX() && z == center.getZ()) {
                    line.append("§e◆");
                } else {
                    TerritoryClaim claim = claims.get(key(center.getWorld().getName(), x, z));
                    if (claim == null) line.append("§7·");
                    else if (ownClan != null && claim.clanName().equalsIgnoreCase(ownClan.getName())) line.append("§a■");
                    else line.append("§c■");
                }
            }
            lines.add(line.toString());
        }
        lines.add(plugin.getLang().get("territory.map-legend"));
        return lines;
    }

    /**
     * Each matching entry is replaced by a new claim under the same key rather than changed in
     * place; the SQL update matches the old name case-insensitively to agree with the in-memory
     * comparison.
     */
    public void renameClan(String oldName, String newName) {
        for (Map.Entry<TerritoryClaim.ChunkKey, TerritoryClaim> entry : claims.entrySet()) {
            TerritoryClaim claim = entry.getValue();
            if (claim.clanName().equalsIgnoreCase(oldName)) claims.replace(entry.getKey(), new TerritoryClaim(claim.world(), claim.chunkX(), claim.chunkZ(), newName));
        }
        databaseManager.submitWrite("rename territory owner " + oldName + " -> " + newName, () -> {
            try (Connection connection = databaseManager.getConnection(); PreparedStatement ps = connection.prepareStatement("UPDATE vrx_territory_claims SET clan_name = ? WHERE LOWER(clan_name) = LOWER(?)")) {
                ps.setString(1, newName);
                ps.setString(2, oldName);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Removes the clan's claims from memory at once and queues a case-insensitive delete of its
     * rows.
     */
    public void deleteClanClaims(String clanName) {
        claims.entrySet().removeIf(e -> e.getValue().clanName().equalsIgnoreCase(clanName));
        databaseManager.submitWrite("delete territory claims " + clanName, () -> {
            try (Connection connection = databaseManager.getConnection(); PreparedStatement ps = connection.prepareStatement("DELETE FROM vrx_territory_claims WHERE LOWER(clan_name) = LOWER(?)")) {
                ps.setString(1, clanName);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Only the four chunks sharing an edge count; a chunk touching an owned chunk only at a corner
     * does not.
     */
    private boolean hasAdjacentClaim(Chunk chunk, String clanName) {
        int x = chunk.getX();
        int z = chunk.getZ();
        return ownedBy(chunk.getWorld().getName(), x + 1, z, clanName)
                || ownedBy(chunk.getWorld().getName(), x - 1, z, clanName)
                || ownedBy(chunk.getWorld().getName(), x, z + 1, clanName)
                || ownedBy(chunk.getWorld().getName(), x, z - 1, clanName);
    }

    private boolean ownedBy(String world, int x, int z, String clanName) {
        TerritoryClaim claim = claims.get(key(world, x, z));
        return claim != null && claim.clanName().equalsIgnoreCase(clanName);
    }

    private boolean isWorldAllowed(World world) {
        for (String disabled : plugin.getConfig().getStringList("territory.disabled-worlds")) {
            if (disabled.equalsIgnoreCase(world.getName())) return false;
        }
        return true;
    }

    /**
     * Tests five points, the centre and one near each corner, at the surface height of the chunk
     * centre; the chunk counts as protected if any point lies in a region.
     */
    private boolean isWorldGuardProtected(Chunk chunk) {
        if (!plugin.getConfig().getBoolean("territory.worldguard-check", true)) return false;
        World world = chunk.getWorld();
        // Shifting left by 4 turns chunk coordinates into the chunk's smallest block coordinates,
        // so chunk -2 starts at block -32.
        int minX = chunk.getX() << 4;
        int minZ = chunk.getZ() << 4;
        // The surface height is clamped into the world's build range so the sample Location stays
        // within valid heights.
        int y = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, world.getHighestBlockYAt(minX + 8, minZ + 8)));
        // sample the center and near the four corners of the chunk
        int[][] points = {{1,1},{8,8},{14,1},{1,14},{14,14}};
        for (int[] p : points) {
            if (plugin.isLocationInWorldGuardRegion(new Location(world, minX + p[0], y, minZ + p[1]))) return true;
        }
        return false;
    }

    private void saveClaimAsync(TerritoryClaim claim) {
        databaseManager.submitWrite("save territory claim " + claim.world() + ":" + claim.chunkX() + "," + claim.chunkZ(), () -> {
            // Both statements insert a new row or, when a row for the same world and chunk already
            // exists, overwrite only its clan name; the dialect is chosen by database.use-mysql.
            String mysql = "INSERT INTO vrx_territory_claims (world, chunk_x, chunk_z, clan_name) VALUES (?,?,?,?) ON DUPLICATE KEY UPDATE clan_name=VALUES(clan_name)";
            String sqlite = "INSERT INTO vrx_territory_claims (world, chunk_x, chunk_z, clan_name) VALUES (?,?,?,?) ON CONFLICT(world, chunk_x, chunk_z) DO UPDATE SET clan_name=excluded.clan_name";
            String sql = plugin.getConfig().getBoolean("database.use-mysql", false) ? mysql : sqlite;
            try (Connection connection = databaseManager.getConnection(); PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, claim.world());
                ps.setInt(2, claim.chunkX());
                ps.setInt(3, claim.chunkZ());
                ps.setString(4, claim.clanName());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Deletes by exact world and chunk coordinates, which are the values carried in the key.
     */
    private void deleteClaimAsync(TerritoryClaim.ChunkKey key) {
        databaseManager.submitWrite("delete territory claim " + key.world() + ":" + key.x() + "," + key.z(), () -> {
            try (Connection connection = databaseManager.getConnection(); PreparedStatement ps = connection.prepareStatement("DELETE FROM vrx_territory_claims WHERE world = ? AND chunk_x = ? AND chunk_z = ?")) {
                ps.setString(1, key.world());
                ps.setInt(2, key.x());
                ps.setInt(3, key.z());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Lowercasing with Locale.ROOT keeps the result independent of the server's default locale, so
     * "World" and "world" map to the same key.
     */
    private static TerritoryClaim.ChunkKey key(String world, int x, int z) {
        return new TerritoryClaim.ChunkKey(world.toLowerCase(Locale.ROOT), x, z);
    }

    /**
     * Outcomes of claim and unclaim; NOT_CLAIMED comes only from unclaim, while DISABLED,
     * WORLD_DISABLED, WORLDGUARD, ALREADY_OWNED, LIMIT_REACHED and NOT_CONNECTED come only from
     * claim.
     */
    public enum ClaimResult {
        SUCCESS,
        DISABLED,
        NOT_READY,
        WORLD_DISABLED,
        WORLDGUARD,
        ALREADY_OWNED,
        OWNED_BY_OTHER,
        LIMIT_REACHED,
        NOT_CONNECTED,
        NOT_CLAIMED
    }
}
