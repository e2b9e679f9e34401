// Stand-in for the Bukkit server API (org.bukkit.event.Listener), written from VRXClans' calls; not the real API.
package org.bukkit.event;

public interface Listener {
}
