// Stand-in for the Bukkit server API (org.bukkit.entity.LivingEntity), written from VRXClans' calls; not the real API.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    Player getKiller();
    boolean addPotionEffect(PotionEffect effect);
    Collection<PotionEffect> getActivePotionEffects();
}
