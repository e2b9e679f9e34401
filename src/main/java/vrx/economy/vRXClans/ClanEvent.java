/*
 * Represents a named clan event whose identity fields are fixed at creation and whose participant
 * set is concurrent and starts with the creator.
 */
package vrx.economy.vRXClans;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClanEvent {
    private final long id;
    private final String clanName;
    private final String name;
    private final UUID creator;
    private final long createdAt;
    private final Set<UUID> participants = ConcurrentHashMap.newKeySet();

    public ClanEvent(long id, String clanName, String name, UUID creator, long createdAt) {
        this.id = id;
        this.clanName = clanName;
        this.name = name;
        this.creator = creator;
        this.createdAt = createdAt;
        this.participants.add(creator);
    }

    public long id() { return id; }
    public String clanName() { return clanName; }
    public String name() { return name; }
    public UUID creator() { return creator; }
    public long createdAt() { return createdAt; }
    /**
     * Returns the live set, so callers that add to it change this event directly.
     */
    public Set<UUID> participants() { return participants; }
}
