// Stand-in for the Bukkit server API (org.bukkit.event.entity.EntityDamageEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Entity entity;

    public EntityDamageEvent(Entity damagee) { this.entity = damagee; }

    public Entity getEntity() { return entity; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
