// Stand-in for the Bukkit server API (org.bukkit.event.Event), written from VRXClans' calls; not the real API.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
