/*
 * Precomputes clan leaderboards. refresh copies the clans once and stores a sorted, immutable list
 * for each of five categories, and get reads the front of one list without sorting again. Reads
 * made between refreshes return the previous snapshot.
 */
package vrx.economy.vRXClans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClanTopCache {
    private final Map<String, List<Clan>> cachedTops = new ConcurrentHashMap<>();
    private long lastRefresh;

    public void refresh(Iterable<Clan> clans) {
        List<Clan> source = new ArrayList<>();
        clans.forEach(source::add);
        // reversed() applies to the whole chained comparator, so prestige, then level, then XP all
        // sort highest first.
        cachedTops.put("prestige", sorted(source, Comparator.comparingInt(Clan::getPrestige).thenComparingInt(Clan::getLevel).thenComparingDouble(Clan::getXp).reversed()));
        cachedTops.put("level", sorted(source, Comparator.comparingInt(Clan::getLevel).thenComparingDouble(Clan::getXp).reversed()));
        cachedTops.put("bank", sorted(source, Comparator.comparingDouble(Clan::getBankBalance).reversed()));
        cachedTops.put("kills", sorted(source, Comparator.comparingInt(Clan::getKills).reversed()));
        cachedTops.put("kdr", sorted(source, Comparator.comparingDouble(this::kdrValue).reversed()));
        lastRefresh = System.currentTimeMillis();
    }

    public List<Clan> get(String category, int limit) {
        // A null category falls back to level, an unknown one yields an empty list, and any limit
        // below 1 is raised to 1.
        String key = category == null ? "level" : category.toLowerCase(Locale.ROOT);
        List<Clan> list = cachedTops.getOrDefault(key, List.of());
        return list.stream().limit(Math.max(1, limit)).toList();
    }

    public long getLastRefresh() { return lastRefresh; }
    private List<Clan> sorted(List<Clan> source, Comparator<Clan> comparator) { return source.stream().sorted(comparator).toList(); }
    /**
     * With zero deaths the kill count is used as the ratio. For example, 10 kills and 0 deaths
     * gives 10, while 10 kills and 4 deaths gives 2.5.
     */
    private double kdrValue(Clan clan) { if (clan.getDeaths()==0) return clan.getKills(); return (double)clan.getKills()/clan.getDeaths(); }
}
