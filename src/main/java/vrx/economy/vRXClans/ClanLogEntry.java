/*
 * Immutable record of one clan event, whose fields line up with the columns of the vrx_clan_logs
 * table created by migration V1. now() stamps the entry with the current time in epoch
 * milliseconds, so callers pass only the event data.
 */
package vrx.economy.vRXClans;

import java.time.Instant;

public record ClanLogEntry(long timestamp, String clanName, LogType type, String actor, String target, double amount, String message) {

    public enum LogType {
        BANK_DEPOSIT,
        BANK_WITHDRAW,
        MEMBER_KICK,
        MEMBER_PROMOTE,
        MEMBER_DEMOTE,
        WAR_REQUEST,
        WAR_START,
        WAR_KILL,
        WAR_END,
        DIPLOMACY_ALLY,
        DIPLOMACY_RIVAL,
        RANK_RENAME,
        LEVEL_REWARD,
        TAG_UPDATE,
        HOME_SET,
        HOME_DELETE,
        ACHIEVEMENT_UNLOCK,
        ADMIN_EDIT,
        SHOP_UPGRADE,
        MAIL_SEND,
        MOTD_UPDATE,
        PROFILE_UPDATE,
        APPLICATION_CREATE,
        APPLICATION_ACCEPT,
        APPLICATION_DENY,
        TERRITORY_CLAIM, TERRITORY_UNCLAIM
    }

    /**
     * The record checks none of its values, so actor, target and message may be null.
     */
    public static ClanLogEntry now(String clanName, LogType type, String actor, String target, double amount, String message) {
        return new ClanLogEntry(Instant.now().toEpochMilli(), clanName, type, actor, target, amount, message);
    }
}
