/*
 * Holds one clan's running contract: a fixed clan name, contract id and start time, plus a
 * progress total that only grows and is read and changed under the object's lock.
 */
package vrx.economy.vRXClans;

public final class ClanContractProgress {
    private final String clanName;
    private final String contractId;
    private double progress;
    private final long startedAt;

    public ClanContractProgress(String clanName, String contractId, double progress, long startedAt) {
        this.clanName = clanName;
        this.contractId = contractId;
        // A negative starting value is clamped to zero.
        this.progress = Math.max(0D, progress);
        this.startedAt = startedAt;
    }

    public String clanName() { return clanName; }
    public String contractId() { return contractId; }
    public synchronized double progress() { return progress; }
    public long startedAt() { return startedAt; }

    /**
     * Non-finite, zero and negative amounts are ignored.
     */
    public synchronized void addProgress(double amount) {
        if (Double.isFinite(amount) && amount > 0) {
            progress += amount;
        }
    }
}
