// Stand-in for the Bukkit server API (org.bukkit.event.Cancellable), written from VRXClans' calls; not the real API.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
