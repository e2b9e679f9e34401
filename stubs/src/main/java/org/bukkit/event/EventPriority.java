// Stand-in for the Bukkit server API (org.bukkit.event.EventPriority), written from VRXClans' calls; not the real API.
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
