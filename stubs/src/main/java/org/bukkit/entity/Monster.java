// Stand-in for the Bukkit server API (org.bukkit.entity.Monster), written from VRXClans' calls; not the real API.
package org.bukkit.entity;

public interface Monster extends LivingEntity {
}
