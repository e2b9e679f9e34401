// Stand-in for the Bukkit server API (org.bukkit.event.player.AsyncPlayerChatEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** The line shown is String.format(getFormat(), displayName, message). */
public class AsyncPlayerChatEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Player player;
    private final Set<Player> recipients;
    private final String message;
    private String format = "<%1$s> %2$s";

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        this.player = who; this.message = message; this.recipients = players;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    public String getFormat() { return format; }
    /**
     * Stored as given, unlike Bukkit, which first formats it with the player and message and
     * throws on null or a bad pattern.
     */
    public void setFormat(String format) { this.format = format; }
    public Set<Player> getRecipients() { return recipients; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
