/*
 * Serves PlaceholderAPI placeholders of the form %vrxclans_<param>%. It looks up the requesting
 * player's clan through the plugin's clan manager on every request and returns one clan value as
 * text, so results follow live clan data.
 */
package vrx.economy.vRXClans;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class ClanExpansion extends PlaceholderExpansion {

    private final VRXClans plugin;

    public ClanExpansion(VRXClans plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "vrxclans";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // A missing player yields an empty string before any clan lookup is made.
        if (player == null)
            return "";

        Clan clan = plugin.getClanManager().getClanByPlayer(player);

        // This is checked before the null-clan guard, so players without a clan still get an
        // answer here instead of the dash.
        if (params.equalsIgnoreCase("has_clan")) {
            return clan != null ? "Ja" : "Nein";
        }

        if (clan == null) {
            return "-";
        }

        // Matching ignores case, so "Level" and "level" both return the level. Numbers are turned
        // into plain strings with String.valueOf.
        switch (params.toLowerCase()) {
            case "name":
                return clan.getName();
            case "level":
                return String.valueOf(clan.getLevel());
            case "rank":
                // Wir geben den konfigurierbaren Namen zurück
                return clan.getRankDisplayName(clan.getRank(player.getUniqueId()));
            case "tag":
                return clan.getTag();
            case "tag_color":
                return clan.getTagColor();
            case "homes":
                return String.valueOf(clan.getHomes().size());
            case "achievements":
                return String.valueOf(clan.getCompletedAchievements().size());
            case "members":
                return String.valueOf(clan.getMembers().size());
            case "bank":
                return String.valueOf(clan.getBankBalance());
            case "radius":
                return String.valueOf(clan.getDynamicRadius(plugin));
        }

        return null; // Placeholder nicht gefunden
    }
}
