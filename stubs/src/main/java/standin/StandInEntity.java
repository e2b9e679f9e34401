// Stand-in Minecraft server host for VRXClans (standin.StandInEntity): entities, with Folia's scheduler and teleportAsync; not a real server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity at a location, with potion effects that run out by ticks. */
public class StandInEntity implements LivingEntity {
    private record Active(PotionEffect effect, long untilTick) {}

    final StandInServer server;
    private final UUID id;
    private final EntityType type;
    private Location location;
    private final Map<PotionEffectType, Active> effects = new ConcurrentHashMap<>();
    private final StandInScheduler.EntityScheduler scheduler;
    volatile boolean valid = true;
    volatile Player killer;

    StandInEntity(StandInServer server, UUID id, EntityType type, Location location) {
        this.server = server; this.id = id; this.type = type; this.location = location.clone();
        this.scheduler = server.scheduler().new EntityScheduler(this);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return type.name(); }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /** False once a mob died or a player left; Folia entity tasks then retire. */
    public boolean isValid() { return valid; }
    @Override public Player getKiller() { return killer; }

    @Override
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    /** Folia: this entity's scheduler. */
    public StandInScheduler.EntityScheduler getScheduler() { return scheduler; }

    /** Folia: teleports at once and answers with a completed future. */
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        return CompletableFuture.completedFuture(teleport(destination));
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), new Active(effect, server.scheduler().currentTick() + effect.getDuration()));
        return true;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        long now = server.scheduler().currentTick();
        List<PotionEffect> out = new ArrayList<>();
        effects.values().removeIf(a -> a.untilTick <= now);
        for (Active a : effects.values()) {
            PotionEffect e = a.effect;
            out.add(new PotionEffect(e.getType(), (int) (a.untilTick - now), e.getAmplifier(), e.isAmbient(), e.hasParticles()));
        }
        return out;
    }

    /** A hostile mob. */
    public static class Hostile extends StandInEntity implements Monster {
        Hostile(StandInServer server, UUID id, EntityType type, Location location) { super(server, id, type, location); }
    }
}
