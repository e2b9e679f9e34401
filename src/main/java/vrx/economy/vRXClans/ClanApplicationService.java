/*
 * Keeps pending clan applications in memory, grouped by lower-cased clan name and then by
 * applicant UUID, so clan lookups ignore case. apply, list and find first drop expired entries for
 * that clan, and every removal path drops a clan's inner map once it is empty.
 */
package vrx.economy.vRXClans;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClanApplicationService {
    private final Map<String, Map<UUID, ClanApplication>> applications = new ConcurrentHashMap<>();

    /**
     * Returns false when the player already has an unexpired application to this clan. Expired
     * ones are purged first, so reapplying after expiry works.
     */
    public boolean apply(UUID uuid, String name, String clanName, int timeoutSeconds) {
        String key = clanName.toLowerCase(Locale.ROOT);
        cleanup(key);
        Map<UUID, ClanApplication> clanApps = applications.computeIfAbsent(key, ignored -> new ConcurrentHashMap<>());
        if (clanApps.containsKey(uuid)) return false;
        long now = System.currentTimeMillis();
        clanApps.put(uuid, new ClanApplication(
                uuid, name, clanName, now, now + Math.max(30, timeoutSeconds) * 1000L));
        return true;
    }

    public List<ClanApplication> list(String clanName) {
        String key = clanName.toLowerCase(Locale.ROOT);
        cleanup(key);
        return applications.getOrDefault(key, Map.of()).values().stream()
                .sorted(Comparator.comparingLong(ClanApplication::createdAt))
                .toList();
    }

    /**
     * Matches the applicant name ignoring case and returns the first hit, or null when none
     * matches.
     */
    public ClanApplication find(String clanName, String playerName) {
        String key = clanName.toLowerCase(Locale.ROOT);
        cleanup(key);
        for (ClanApplication application : applications.getOrDefault(key, Map.of()).values()) {
            if (application.applicantName().equalsIgnoreCase(playerName)) return application;
        }
        return null;
    }

    public void remove(String clanName, UUID uuid) {
        String key = clanName.toLowerCase(Locale.ROOT);
        Map<UUID, ClanApplication> clanApps = applications.get(key);
        if (clanApps == null) return;
        clanApps.remove(uuid);
        if (clanApps.isEmpty()) applications.remove(key);
    }

    public void removeAllForPlayer(UUID uuid) {
        for (Map<UUID, ClanApplication> clanApps : applications.values()) {
            clanApps.remove(uuid);
        }
        applications.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    private void cleanup(String key) {
        Map<UUID, ClanApplication> clanApps = applications.get(key);
        if (clanApps == null) return;
        clanApps.values().removeIf(ClanApplication::expired);
        if (clanApps.isEmpty()) applications.remove(key);
    }
}
