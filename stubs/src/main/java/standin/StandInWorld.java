// Stand-in Minecraft server host for VRXClans (standin.StandInWorld): worlds, blocks and chunks; not a real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** A world is a map of the blocks that were touched; every other position is AIR, over flat ground at y 63. */
public final class StandInWorld implements World {
    private final String name;
    private final UUID uid;
    private final Map<String, StandInBlock> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Chunk getChunkAt(int x, int z) { return new StandInChunk(this, x, z); }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new StandInBlock(this, x, y, z));
    }

    /**
     * Both height limits are fixed for every world here, unlike a real server, where they depend
     * on the world's dimension.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }

    /** The highest non-air block placed at x z, else the ground at 63. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        // Never reports below 63, even with nothing placed, unlike a real world, where the terrain
        // decides the height.
        int y = 63;
        for (StandInBlock b : blocks.values()) if (b.x == x && b.z == z && !b.type.isAir()) y = Math.max(y, b.y);
        return y;
    }

    @Override public String toString() { return "World{" + name + "}"; }

    private record StandInChunk(World world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
    }

    private static final class StandInBlock implements Block {
        private final World world;
        private final int x, y, z;
        private volatile Material type = Material.AIR;
        private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

        StandInBlock(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

        @Override public Material getType() { return type; }
        @Override public void setType(Material type) { this.type = type; }
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

        /** One value per owning plugin and key; a new value from the same plugin replaces the old. */
        @Override
        public void setMetadata(String key, MetadataValue value) {
            List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
            values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
            values.add(value);
        }

        @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
        @Override public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

        @Override
        public void removeMetadata(String key, Plugin owner) {
            List<MetadataValue> values = metadata.get(key);
            if (values != null) values.removeIf(v -> v.getOwningPlugin() == owner);
        }

        @Override public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + type + "}"; }
    }
}
