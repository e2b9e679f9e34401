// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitTask), written from VRXClans' calls; not the real API.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
