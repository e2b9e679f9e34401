/*
 * Works out a clan's shield state from two epoch-millisecond timestamps kept on the Clan, the
 * shield end and the cooldown end, by comparing them with the current clock. A shield is active
 * only while its end lies in the future, and the remaining-time methods stop at zero, also for a
 * null clan.
 */
package vrx.economy.vRXClans;

public final class ClanShieldService {
    private final VRXClans plugin;
    public ClanShieldService(VRXClans plugin) { this.plugin = plugin; }
    public boolean isActive(Clan clan) { return clan != null && clan.getShieldUntil() > System.currentTimeMillis(); }
    public long remainingMillis(Clan clan) { return clan == null ? 0 : Math.max(0, clan.getShieldUntil() - System.currentTimeMillis()); }
    public long cooldownRemainingMillis(Clan clan) { return clan == null ? 0 : Math.max(0, clan.getShieldCooldownUntil() - System.currentTimeMillis()); }
    /**
     * Example with the defaults: activating at time t sets the shield end to t + 43,200,000 ms (12
     * h) and the cooldown end to t + 172,800,000 ms (48 h). The cooldown therefore counts from
     * activation and includes the shield time. The duration cannot go below 1 hour.
     */
    public boolean activateManual(Clan clan) {
        if (clan == null || isActive(clan) || cooldownRemainingMillis(clan) > 0) return false;
        long duration = Math.max(1, plugin.getConfig().getLong("shield.manual.duration-hours", 12)) * 3600000L;
        long cooldown = Math.max(0, plugin.getConfig().getLong("shield.manual.cooldown-hours", 48)) * 3600000L;
        long now = System.currentTimeMillis();
        clan.setShieldUntil(now + duration);
        clan.setShieldCooldownUntil(now + cooldown);
        return true;
    }
    /**
     * Taking the maximum means this never shortens a longer shield that is already running. It
     * leaves the cooldown untouched.
     */
    public void applyNewClanProtection(Clan clan) {
        if (!plugin.getConfig().getBoolean("shield.new-clan.enabled", true)) return;
        long hours = Math.max(0, plugin.getConfig().getLong("shield.new-clan.duration-hours", 24));
        clan.setShieldUntil(Math.max(clan.getShieldUntil(), System.currentTimeMillis() + hours * 3600000L));
    }
    public void applyPostLossProtection(Clan clan) {
        if (!plugin.getConfig().getBoolean("shield.after-war-loss.enabled", true)) return;
        long hours = Math.max(0, plugin.getConfig().getLong("shield.after-war-loss.duration-hours", 6));
        clan.setShieldUntil(Math.max(clan.getShieldUntil(), System.currentTimeMillis() + hours * 3600000L));
    }
}
