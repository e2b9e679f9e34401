// Stand-in for the Bukkit server API (org.bukkit.plugin.ServicePriority), written from VRXClans' calls; not the real API.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
