/*
 * Tracks at most one active contract per clan, keyed by lower-cased clan name, and advances it
 * from gameplay hooks that report mined blocks, kills, deposits, war wins and recruits. Contract
 * definitions live in the plugin config under contracts.definitions, so type, subject, target and
 * rewards are re-read on every update. When progress reaches the target, the rewards go to the
 * clan, the entry is dropped and its row is deleted; otherwise the new total is queued for saving.
 * Every write goes through DatabaseManager.submitWrite, while loadAsync replaces the whole cache
 * from the vrx_clan_contracts table.
 */
package vrx.economy.vRXClans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

public final class ClanContractService {
    public enum ObjectiveType { MINE, KILL, DEPOSIT, WAR_WINS, RECRUIT }

    private final VRXClans plugin;
    private final DatabaseManager databaseManager;
    private final Map<String, ClanContractProgress> activeByClan = new ConcurrentHashMap<>();

    public ClanContractService(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * Returns only the top-level definition ids, sorted, or an empty set when the section is
     * absent.
     */
    public Set<String> definitionIds() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("contracts.definitions");
        return section == null ? Set.of() : new TreeSet<>(section.getKeys(false));
    }

    public ClanContractProgress getActive(Clan clan) {
        return clan == null ? null : activeByClan.get(key(clan.getName()));
    }

    /**
     * A clan that already has an active contract cannot start another, and the id must name a
     * configuration section under contracts.definitions; the new entry is saved at zero progress.
     */
    public boolean start(Clan clan, String contractId) {
        if (clan == null || contractId == null || getActive(clan) != null) return false;
        String base = "contracts.definitions." + contractId;
        if (!plugin.getConfig().isConfigurationSection(base)) return false;
        ClanContractProgress progress = new ClanContractProgress(clan.getName(), contractId, 0D, System.currentTimeMillis());
        activeByClan.put(key(clan.getName()), progress);
        persistAsync(progress);
        return true;
    }

    public void progressMine(Clan clan, Material material) {
        // A null material becomes an empty subject, which matches only definitions that set no
        // material.
        progress(clan, ObjectiveType.MINE, material == null ? "" : material.name(), 1D);
    }

    public void progressKill(Clan clan, EntityType entityType) {
        progress(clan, ObjectiveType.KILL, entityType == null ? "" : entityType.name(), 1D);
    }

    public void progressDeposit(Clan clan, double amount) {
        // The deposited amount counts directly toward the target.
        progress(clan, ObjectiveType.DEPOSIT, "", amount);
    }

    public void progressWarWin(Clan clan) {
        progress(clan, ObjectiveType.WAR_WINS, "", 1D);
    }

    public void progressRecruit(Clan clan) {
        progress(clan, ObjectiveType.RECRUIT, "", 1D);
    }

    /**
     * Synchronized so that two updates near the target cannot both complete the contract, and a
     * save cannot be queued after the completing delete.
     */
    private synchronized void progress(Clan clan, ObjectiveType expected, String subject, double amount) {
        ClanContractProgress current = getActive(clan);
        // Zero or negative amounts never change progress or queue a save.
        if (current == null || amount <= 0) return;
        String base = "contracts.definitions." + current.contractId();
        ObjectiveType configured;
        try {
            // The type string is upper-cased with the root locale, so kill in config matches KILL;
            // a missing type defaults to MINE, and an unknown name leaves progress untouched.
            configured = ObjectiveType.valueOf(plugin.getConfig().getString(base + ".type", "MINE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return;
        }
        if (configured != expected) return;
        String requiredSubject = switch (configured) {
            case MINE -> plugin.getConfig().getString(base + ".material", "");
            case KILL -> plugin.getConfig().getString(base + ".entity", "");
            default -> "";
        };
        // A blank required subject accepts any material or entity; otherwise the enum name must
        // match ignoring case, so diamond_ore in config matches DIAMOND_ORE.
        if (!requiredSubject.isBlank() && !requiredSubject.equalsIgnoreCase(subject)) return;

        current.addProgress(amount);
        // The target is at least 1, so with a target of 500 and progress at 499, one more mined
        // block reaches 500 and completes the contract instead of saving it.
        double target = Math.max(1D, plugin.getConfig().getDouble(base + ".target", 1D));
        if (current.progress() >= target) {
            complete(clan, current);
        } else {
            persistAsync(current);
        }
    }

    private void complete(Clan clan, ClanContractProgress current) {
        String base = "contracts.definitions." + current.contractId();
        // Each reward is clamped so that negative config values give nothing.
        double xp = Math.max(0D, plugin.getConfig().getDouble(base + ".rewards.clan-xp", 0D));
        double bank = Math.max(0D, plugin.getConfig().getDouble(base + ".rewards.clan-bank", 0D));
        int boosterMinutes = Math.max(0, plugin.getConfig().getInt(base + ".rewards.xp-booster-minutes", 0));
        int vouchers = Math.max(0, plugin.getConfig().getInt(base + ".rewards.shop-vouchers", 0));
        int prestigePoints = Math.max(0, plugin.getConfig().getInt(base + ".rewards.prestige-points", 0));

        if (bank > 0) clan.deposit(bank);
        // Level-up handling runs only when addXp returns true.
        if (xp > 0 && clan.addXp(xp, plugin)) plugin.handleClanLevelUps(clan);
        // Minutes are turned into milliseconds, so 30 minutes adds 1,800,000.
        if (boosterMinutes > 0) clan.addXpBooster(boosterMinutes * 60_000L);
        if (vouchers > 0) clan.addShopVouchers(vouchers);
        if (prestigePoints > 0) clan.addPrestigePoints(prestigePoints);
        // The entry is removed before the delete is queued, so later updates find no active
        // contract.
        activeByClan.remove(key(clan.getName()));
        deleteAsync(clan.getName());
        // The xp placeholder shows the value cut to an int, so 150.7 shows as 150, while money
        // keeps its decimal form.
        plugin.clanBroadcast(clan, plugin.getLang().get("msg.contract-completed",
                "%id%", current.contractId(),
                "%xp%", String.valueOf((int) xp),
                "%money%", String.valueOf(bank),
                "%vouchers%", String.valueOf(vouchers),
                "%prestige_points%", String.valueOf(prestigePoints)));
        // The rewards above changed the clan in memory, so a clan save is requested after them.
        plugin.getClanManager().saveClansAsync();
    }

    public void renameClan(String oldName, String newName) {
        if (oldName == null || newName == null) return;
        // The clan name is a final field of the progress entry, so the entry is rebuilt under the
        // new name with the same id, total and start time.
        ClanContractProgress old = activeByClan.remove(key(oldName));
        if (old != null) {
            ClanContractProgress renamed = new ClanContractProgress(newName, old.contractId(), old.progress(), old.startedAt());
            activeByClan.put(key(newName), renamed);
        }
        // The row update is queued whether or not a contract was active in memory.
        databaseManager.submitWrite("rename clan contract " + oldName + " -> " + newName, () -> {
            try (Connection c = databaseManager.getConnection();
                 PreparedStatement ps = c.prepareStatement("UPDATE vrx_clan_contracts SET clan_name = ? WHERE clan_name = ?")) {
                ps.setString(1, newName); ps.setString(2, oldName); ps.executeUpdate();
            }
        });
    }

    public void deleteClan(String clanName) {
        if (clanName == null) return;
        activeByClan.remove(key(clanName));
        deleteAsync(clanName);
    }

    public double target(ClanContractProgress progress) {
        // Uses the same at-least-1 rule as progress, and returns 0 for a null entry.
        return progress == null ? 0D : Math.max(1D, plugin.getConfig().getDouble("contracts.definitions." + progress.contractId() + ".target", 1D));
    }

    public CompletableFuture<Void> loadAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        plugin.getSchedulerAdapter().runAsync(() -> {
            Map<String, ClanContractProgress> loaded = new HashMap<>();
            // Rows are gathered into a local map first, so a failed query leaves the current cache
            // as it was; two rows whose names differ only in case collapse into the last one read.
            try (Connection c = databaseManager.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT clan_name, contract_id, progress, started_at FROM vrx_clan_contracts")) {
                while (rs.next()) {
                    ClanContractProgress progress = new ClanContractProgress(rs.getString("clan_name"), rs.getString("contract_id"), rs.getDouble("progress"), rs.getLong("started_at"));
                    loaded.put(key(progress.clanName()), progress);
                }
                activeByClan.clear();
                activeByClan.putAll(loaded);
                future.complete(null);
            } catch (SQLException ex) {
                plugin.getLogger().severe("Could not load clan contracts: " + ex.getMessage());
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    private void persistAsync(ClanContractProgress progress) {
        // Values are copied on the calling thread, so the queued write stores the total at this
        // moment, not whatever it has grown to by the time the task runs.
        String clanName = progress.clanName();
        String id = progress.contractId();
        double value = progress.progress();
        long started = progress.startedAt();
        databaseManager.submitWrite("save clan contract " + clanName, () -> {
            // The SQL dialect follows database.use-mysql as read when the write runs; in the
            // SQLite form the conflict target is clan_name, which keeps one row per clan.
            String sql = plugin.getConfig().getBoolean("database.use-mysql", false)
                    ? "INSERT INTO vrx_clan_contracts (clan_name, contract_id, progress, started_at) VALUES (?,?,?,?) ON DUPLICATE KEY UPDATE contract_id=VALUES(contract_id), progress=VALUES(progress), started_at=VALUES(started_at)"
                    : "INSERT INTO vrx_clan_contracts (clan_name, contract_id, progress, started_at) VALUES (?,?,?,?) ON CONFLICT(clan_name) DO UPDATE SET contract_id=excluded.contract_id, progress=excluded.progress, started_at=excluded.started_at";
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, clanName); ps.setString(2, id); ps.setDouble(3, value); ps.setLong(4, started); ps.executeUpdate();
            }
        });
    }

    private void deleteAsync(String clanName) {
        databaseManager.submitWrite("delete clan contract " + clanName, () -> {
            try (Connection c = databaseManager.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM vrx_clan_contracts WHERE clan_name = ?")) {
                ps.setString(1, clanName); ps.executeUpdate();
            }
        });
    }

    /**
     * Lower-cases with the root locale so that Wolves and wolves share one entry whatever the
     * server locale.
     */
    private static String key(String clanName) { return clanName.toLowerCase(Locale.ROOT); }
}
