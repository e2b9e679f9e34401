/*
 * Immutable record of one war's outcome: both sides, winner, loser, kills, pot and duration.
 */
package vrx.economy.vRXClans;

public record WarHistoryEntry(
        long timestamp,
        String winner,
        String loser,
        String clanA,
        String clanB,
        int winnerKills,
        int loserKills,
        double pot,
        long durationMillis
) {
}
