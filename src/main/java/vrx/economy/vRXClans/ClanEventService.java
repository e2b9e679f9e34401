/*
 * Keeps each clan's events in memory, grouped by lower-cased clan name and then by numeric id, and
 * copies every change into the vrx_clan_events table through queued writes. Ids come from a
 * counter seeded with the current time in milliseconds and raised on load to at least every stored
 * id, so new ids come after existing ones. Lookups, joins and removals act on the cached objects,
 * and loadAsync replaces the whole cache from the table. Participants are stored as one
 * comma-separated string of UUIDs.
 */
package vrx.economy.vRXClans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ClanEventService {
    private final VRXClans plugin;
    private final DatabaseManager databaseManager;
    private final Map<String, Map<Long, ClanEvent>> eventsByClan = new ConcurrentHashMap<>();
    /**
     * Each create takes incrementAndGet, so the first id is one above the clock value at
     * construction.
     */
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public ClanEventService(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    public ClanEvent create(Clan clan, UUID creator, String name) {
        if (clan == null || creator == null || name == null || name.isBlank()) return null;
        // The cap is read on each call and is at least 1, with a default of 10.
        int max = Math.max(1, plugin.getConfig().getInt("events.max-active-per-clan", 10));
        if (list(clan).size() >= max) return null;
        long id = nextId.incrementAndGet();
        ClanEvent event = new ClanEvent(id, clan.getName(), sanitizeName(name), creator, System.currentTimeMillis());
        // The event is cached under the clan's lower-cased name before its insert is queued.
        eventsByClan.computeIfAbsent(key(clan.getName()), ignored -> new ConcurrentHashMap<>()).put(id, event);
        persistAsync(event);
        return event;
    }

    public List<ClanEvent> list(Clan clan) {
        if (clan == null) return List.of();
        // Sorted newest first by creation time; an unknown clan gives an empty list.
        return eventsByClan.getOrDefault(key(clan.getName()), Map.of()).values().stream()
                .sorted(Comparator.comparingLong(ClanEvent::createdAt).reversed())
                .toList();
    }

    public ClanEvent find(Clan clan, String query) {
        if (clan == null || query == null || query.isBlank()) return null;
        Map<Long, ClanEvent> map = eventsByClan.getOrDefault(key(clan.getName()), Map.of());
        try {
            // A numeric query is tried as an id first; if it parses but no event has that id, the
            // lookup falls back to a case-insensitive name match.
            long id = Long.parseLong(query);
            ClanEvent byId = map.get(id);
            if (byId != null) return byId;
        } catch (NumberFormatException ignored) {}
        // If several events share a name, which one comes back depends on the map's iteration
        // order.
        return map.values().stream().filter(e -> e.name().equalsIgnoreCase(query)).findFirst().orElse(null);
    }

    public boolean join(ClanEvent event, UUID player) {
        if (event == null || player == null) return false;
        // Set.add returns false for an existing participant, so rejoining queues no write.
        if (event.participants().add(player)) {
            persistAsync(event);
            return true;
        }
        return false;
    }

    public boolean remove(ClanEvent event) {
        if (event == null) return false;
        Map<Long, ClanEvent> map = eventsByClan.get(key(event.clanName()));
        // The delete is queued only if the event was still cached under its clan.
        if (map == null || map.remove(event.id()) == null) return false;
        databaseManager.submitWrite("delete clan event " + event.id(), () -> {
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM vrx_clan_events WHERE id = ?")) {
                ps.setLong(1, event.id());
                ps.executeUpdate();
            }
        });
        return true;
    }

    public void renameClan(String oldName, String newName) {
        if (oldName == null || newName == null) return;
        Map<Long, ClanEvent> oldEvents = eventsByClan.remove(key(oldName));
        if (oldEvents != null && !oldEvents.isEmpty()) {
            Map<Long, ClanEvent> renamed = new ConcurrentHashMap<>();
            for (ClanEvent event : oldEvents.values()) {
                // ClanEvent fixes its clan name, so each event is rebuilt under the new name with
                // the same id, creator and time and a copy of its participants.
                ClanEvent replacement = new ClanEvent(event.id(), newName, event.name(), event.creator(), event.createdAt());
                replacement.participants().addAll(event.participants());
                renamed.put(replacement.id(), replacement);
            }
            // Merges into any map already held under the new name rather than replacing it.
            eventsByClan.computeIfAbsent(key(newName), ignored -> new ConcurrentHashMap<>()).putAll(renamed);
        }
        databaseManager.submitWrite("rename clan events " + oldName + " -> " + newName, () -> {
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE vrx_clan_events SET clan_name = ? WHERE clan_name = ?")) {
                ps.setString(1, newName); ps.setString(2, oldName); ps.executeUpdate();
            }
        });
    }

    public void deleteClan(String clanName) {
        if (clanName == null) return;
        eventsByClan.remove(key(clanName));
        databaseManager.submitWrite("delete clan events " + clanName, () -> {
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM vrx_clan_events WHERE clan_name = ?")) {
                ps.setString(1, clanName); ps.executeUpdate();
            }
        });
    }

    public CompletableFuture<Void> loadAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        plugin.getSchedulerAdapter().runAsync(() -> {
            Map<String, Map<Long, ClanEvent>> loaded = new HashMap<>();
            // Starts from the current counter, so a load never lowers it.
            long highest = nextId.get();
            try (Connection c = databaseManager.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id, clan_name, event_name, creator_uuid, created_at, participants FROM vrx_clan_events")) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    highest = Math.max(highest, id);
                    // A creator_uuid that UUID.fromString rejects ends the whole load in the catch
                    // below, before the cache is touched.
                    UUID creator = UUID.fromString(rs.getString("creator_uuid"));
                    ClanEvent event = new ClanEvent(id, rs.getString("clan_name"), rs.getString("event_name"), creator, rs.getLong("created_at"));
                    String participants = rs.getString("participants");
                    if (participants != null && !participants.isBlank()) {
                        for (String raw : participants.split(",")) {
                            // Participant entries that fail to parse are skipped; the creator is
                            // already in the set from the constructor.
                            try { event.participants().add(UUID.fromString(raw)); } catch (IllegalArgumentException ignored) {}
                        }
                    }
                    loaded.computeIfAbsent(key(event.clanName()), ignored -> new ConcurrentHashMap<>()).put(id, event);
                }
                eventsByClan.clear();
                // Each clan gets a fresh concurrent map copied from the loaded one.
                loaded.forEach((clanKey, loadedEvents) -> eventsByClan.put(clanKey, new ConcurrentHashMap<>(loadedEvents)));
                nextId.set(Math.max(nextId.get(), highest));
                future.complete(null);
            } catch (Exception ex) {
                plugin.getLogger().severe("Could not load clan events: " + ex.getMessage());
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    private void persistAsync(ClanEvent event) {
        // Built on the calling thread from sorted UUID strings, so a set holding b and a is
        // written as a,b.
        String participants = event.participants().stream().map(UUID::toString).sorted().reduce((a,b) -> a + "," + b).orElse("");
        databaseManager.submitWrite("save clan event " + event.id(), () -> {
            // On MySQL an existing row has only its name and participants updated, while the
            // SQLite form rewrites every column on an id conflict.
            String sql = plugin.getConfig().getBoolean("database.use-mysql", false)
                    ? "INSERT INTO vrx_clan_events (id, clan_name, event_name, creator_uuid, created_at, participants) VALUES (?,?,?,?,?,?) ON DUPLICATE KEY UPDATE event_name=VALUES(event_name), participants=VALUES(participants)"
                    : "INSERT INTO vrx_clan_events (id, clan_name, event_name, creator_uuid, created_at, participants) VALUES (?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET clan_name=excluded.clan_name, event_name=excluded.event_name, creator_uuid=excluded.creator_uuid, created_at=excluded.created_at, participants=excluded.participants";
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setLong(1, event.id());
                ps.setString(2, event.clanName());
                ps.setString(3, event.name());
                ps.setString(4, event.creator().toString());
                ps.setLong(5, event.createdAt());
                ps.setString(6, participants);
                ps.executeUpdate();
            }
        });
    }

    private String sanitizeName(String name) {
        // Trims the name and collapses runs of whitespace to one space, so '  Boss   Raid '
        // becomes 'Boss Raid', then cuts it to the configured length, which is at least 3 and 32
        // by default.
        String clean = name.trim().replaceAll("\\s+", " ");
        int maxLength = Math.max(3, plugin.getConfig().getInt("events.max-name-length", 32));
        return clean.length() > maxLength ? clean.substring(0, maxLength) : clean;
    }

    /**
     * Lower-cases with the root locale so that differently cased clan names share one entry.
     */
    private static String key(String clanName) { return clanName.toLowerCase(Locale.ROOT); }
}
