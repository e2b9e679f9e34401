/*
 * Records one clan's claim on a chunk. key() lower-cases the world name so chunk lookups ignore
 * case.
 */
package vrx.economy.vRXClans;

import java.util.Locale;

public record TerritoryClaim(String world, int chunkX, int chunkZ, String clanName) {
    public ChunkKey key() {
        return new ChunkKey(world.toLowerCase(Locale.ROOT), chunkX, chunkZ);
    }

    public record ChunkKey(String world, int x, int z) {}
}
