/*
 * Holds pending ally, rival, neutral and war requests keyed by target, plus recent kill times for
 * the war-kill cooldown, all in memory in concurrent maps. Ally, rival and neutral requests carry
 * an expiry and are removed lazily when read after it; war requests never expire and stay until
 * cleared. Setting a request for a target replaces any earlier one of the same kind.
 */
package vrx.economy.vRXClans;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WarService {

    public record WarRequest(String requester, double wager) {}

    private record TimedRequest(String requester, long expiresAt) {}
    private record KillPair(UUID killer, UUID victim) {}

    private final Map<String, TimedRequest> pendingAllyReqs = new ConcurrentHashMap<>();
    private final Map<String, TimedRequest> pendingRivalReqs = new ConcurrentHashMap<>();
    private final Map<String, TimedRequest> pendingNeutralReqs = new ConcurrentHashMap<>();
    private final Map<String, WarRequest> pendingWarReqs = new ConcurrentHashMap<>();
    private final Map<KillPair, Long> recentWarKills = new ConcurrentHashMap<>();

    /**
     * A timeout of 0 or less stores a request that never expires.
     */
    public void setAllyReq(String target, String requester, int timeoutSeconds) { pendingAllyReqs.put(target, new TimedRequest(requester, expiresAt(timeoutSeconds))); }
    public String getAllyReq(String target) { return getTimedRequest(pendingAllyReqs, target); }
    public void clearAllyReq(String target) { pendingAllyReqs.remove(target); }

    public void setRivalReq(String target, String requester, int timeoutSeconds) { pendingRivalReqs.put(target, new TimedRequest(requester, expiresAt(timeoutSeconds))); }
    public String getRivalReq(String target) { return getTimedRequest(pendingRivalReqs, target); }
    public void clearRivalReq(String target) { pendingRivalReqs.remove(target); }

    public void setNeutralReq(String target, String requester, int timeoutSeconds) { pendingNeutralReqs.put(target, new TimedRequest(requester, expiresAt(timeoutSeconds))); }
    public String getNeutralReq(String target) { return getTimedRequest(pendingNeutralReqs, target); }
    public void clearNeutralReq(String target) { pendingNeutralReqs.remove(target); }

    public void setWarReq(String target, String requester, double wager) { pendingWarReqs.put(target, new WarRequest(requester, wager)); }
    public WarRequest getWarReq(String target) { return pendingWarReqs.get(target); }
    public void clearWarReq(String target) { pendingWarReqs.remove(target); }

    /**
     * A cooldown of 0 or less counts every kill and records nothing. With 60000 ms, a kill at t=0
     * is recorded and the same pair at t=30000 is refused without updating the time, so the window
     * runs from the last counted kill.
     */
    public boolean canCountWarKill(UUID killer, UUID victim, long cooldownMillis) {
        if (cooldownMillis <= 0L) return true;
        long now = System.currentTimeMillis();
        KillPair pair = new KillPair(killer, victim);
        Long last = recentWarKills.get(pair);
        if (last != null && now - last < cooldownMillis) return false;
        recentWarKills.put(pair, now);
        // On each counted kill, entries older than twice the cooldown are pruned so the map does
        // not grow without bound.
        recentWarKills.entrySet().removeIf(entry -> now - entry.getValue() > cooldownMillis * 2L);
        return true;
    }

    private long expiresAt(int timeoutSeconds) {
        // For 30 seconds this gives now + 30000.
        return timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (timeoutSeconds * 1000L);
    }

    private String getTimedRequest(Map<String, TimedRequest> map, String target) {
        TimedRequest request = map.get(target);
        if (request == null) return null;
        // Expiry is strict, so a request is still returned at its exact expiry millisecond.
        if (System.currentTimeMillis() > request.expiresAt()) {
            map.remove(target);
            return null;
        }
        return request.requester();
    }
}
