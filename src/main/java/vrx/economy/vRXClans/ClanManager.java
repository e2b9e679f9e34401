/*
 * Holds every clan in an in-memory cache and keeps player membership, alliances, rivalries, wars
 * and the dependent services consistent with it. loadClansAsync must finish before the lookups
 * return anything, and it sets isLoaded at the end. Lifecycle calls such as create, rename,
 * disband, join and leave change the cache first and then fix up name references in every other
 * clan. They then notify the territory, event and contract services and queue a snapshot of all
 * clans for saving. A running war is held in warStarts under both participants' names, so any
 * change to one side must update both keys. Per-player teleport tasks, chat spies and pending rank
 * renames sit in concurrent maps beside the clan data.
 */
package vrx.economy.vRXClans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Owns the clan services and joins them: the cache and repository, invites, diplomacy and wars,
 * applications, shields, protection, territory, events, contracts and payments. Clan data is
 * loaded off the server thread and every write goes through the database write queue.
 */
public class ClanManager {

    /**
     * One record is shared by both sides of a war. clanA and clanB keep the order of the beginWar
     * call, and startedAt (epoch millis) gives the war duration in finishWar.
     */
    private record WarStart(String clanA, String clanB, long startedAt) {}

    private final VRXClans plugin;
    private final DatabaseManager databaseManager;
    private final ClanCache cache = new ClanCache();
    private final ClanRepository repository;
    private final ClanTopCache topCache = new ClanTopCache();
    private final InviteService inviteService = new InviteService();
    private final WarService warService = new WarService();
    private final ClanApplicationService applicationService = new ClanApplicationService();
    private final ClanShieldService shieldService;
    private final RegionProtectionService regionProtectionService;
    private final TerritoryService territoryService;
    private final ClanEventService eventService;
    private final ClanContractService contractService;
    private final PaymentService paymentService;

    /**
     * Each active war appears twice, under each participant's name, both pointing at the same
     * WarStart, so either side can find it.
     */
    private final Map<String, WarStart> warStarts = new ConcurrentHashMap<>();
    /**
     * An entry exists only while a teleport task is pending; isTeleporting checks presence and
     * cancelTeleport removes the entry and cancels the task.
     */
    private final Map<UUID, SchedulerAdapter.TaskHandle> teleports = new ConcurrentHashMap<>();
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();
    /**
     * Holds the rank whose new name the player is expected to supply next; startRankRename sets it
     * and consumeRankRename takes it out.
     */
    private final Map<UUID, Clan.ClanRank> pendingRankRenames = new ConcurrentHashMap<>();
    /**
     * Written on the global scheduler once the cache is filled and read from any thread through
     * isLoaded, hence volatile.
     */
    private volatile boolean loaded;

    /**
     * Field initializers run before this body, so the cache handed to RegionProtectionService is
     * the same instance the manager uses.
     */
    public ClanManager(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.repository = new ClanRepository(plugin, databaseManager);
        this.shieldService = new ClanShieldService(plugin);
        this.regionProtectionService = new RegionProtectionService(plugin, cache);
        this.territoryService = new TerritoryService(plugin, databaseManager);
        this.eventService = new ClanEventService(plugin, databaseManager);
        this.contractService = new ClanContractService(plugin, databaseManager);
        this.paymentService = new PaymentService(plugin);
    }

    // --- LOADING ---

    public void loadClansAsync(Runnable onLoaded, Runnable onFailed) {
        // The repository read runs on an async task, and everything that touches the cache or
        // Bukkit worlds is handed back to the global scheduler.
        SchedulerAdapter scheduler = plugin.getSchedulerAdapter();
        scheduler.runAsync(() -> {
            ClanRepository.ClanDataSnapshot snapshot;
            try {
                snapshot = repository.loadAll();
            } catch (Exception e) {
                // On a load failure the cache is left untouched, loaded stays false and onFailed
                // runs on the global scheduler instead of onLoaded.
                plugin.getLogger().severe("Could not load clans: " + e.getMessage());
                scheduler.runGlobal(onFailed);
                return;
            }
            // Clans go into the cache first, so the world-data pass below can look each one up by
            // name.
            scheduler.runGlobal(() -> {
                cache.replaceAll(snapshot.clans(), snapshot.playerClans());
                snapshot.deferredWorldData().forEach((name, data) -> {
                    Clan clan = cache.clans().get(name);
                    // World data whose clan name is not in the loaded clans is ignored.
                    if (clan == null) return;
                    // A null or empty world name, or a world that is not loaded, leaves the base
                    // location unset, but the clan's homes are still restored.
                    World world = data.baseWorld() == null || data.baseWorld().isEmpty() ? null : Bukkit.getWorld(data.baseWorld());
                    if (world != null) {
                        clan.setBaseLocation(new Location(world, data.baseX(), data.baseY(), data.baseZ(), data.baseYaw(), data.basePitch()));
                    }
                    clan.loadHomes(data.homes());
                });
                // Runs only after the loop above has restored the base locations.
                cache.rebuildRegionIndex();
                refreshTopCache();
                // Set before the territory, event and contract loads start and before onLoaded, so
                // callbacks already see isLoaded as true.
                loaded = true;
                plugin.getLogger().info("Loaded " + cache.clans().size() + " clans.");
                territoryService.loadAsync();
                eventService.loadAsync();
                contractService.loadAsync();
                onLoaded.run();
            });
        });
    }

    public boolean isLoaded() { return loaded; }

    // --- LOOKUPS ---

    public Map<String, Clan> getClans() { return cache.clans(); }
    public Clan getClanByPlayer(Player player) { return cache.getClan(player); }
    public Clan getClanByName(String name) { return cache.getClanByName(name); }
    public Clan getClanByVaultInventory(Inventory inventory) { return cache.getClanByVaultInventory(inventory); }
    public void updateBaseIndex(Clan clan) { cache.updateClanBase(clan); }

    /**
     * Either check is enough to protect a location; the territory check also gets the player's own
     * clan, which is null when the player has none.
     */
    public boolean isProtectedBaseLocation(Location location, Player player) {
        if (regionProtectionService.isProtected(location, player)) return true;
        return territoryService.isProtected(location, player, getClanByPlayer(player));
    }

    // --- CLAN LIFE CYCLE ---

    public boolean createClan(String name, Player leader) {
        // Fails without changing anything when the leader already belongs to a clan or another
        // clan has the name.
        if (cache.getClan(leader) != null) return false;
        if (cache.getClanByName(name) != null) return false;
        Clan clan = new Clan(name, leader.getUniqueId());
        cache.addClan(clan);
        cache.addMember(leader.getUniqueId(), clan);
        shieldService.applyNewClanProtection(clan);
        // Any applications the new leader had open to other clans are dropped, since the leader
        // now belongs to this clan.
        applicationService.removeAllForPlayer(leader.getUniqueId());
        saveClansAsync();
        // The creation webhook is on unless discord.enable-creation is set to false.
        if (plugin.getConfig().getBoolean("discord.enable-creation", true)) {
            plugin.sendDiscordWebhook("creation", "%clan%", name, "%player%", leader.getName());
        }
        return true;
    }

    /**
     * Renaming is allowed when the name is free or is held by this same clan.
     */
    public boolean renameClan(Clan clan, String newName) {
        Clan other = cache.getClanByName(newName);
        if (other != null && other != clan) return false;
        String oldName = clan.getName();
        cache.renameClan(clan, oldName, newName);
        // Every other clan's allies, rivals and active war switch from the old name to the new
        // one; the new name is only added where the old one was found.
        for (Clan each : cache.clans().values()) {
            if (each.getAllies().remove(oldName)) each.addAlly(newName);
            if (each.getRivals().remove(oldName)) each.addRival(newName);
            if (oldName.equals(each.getActiveWar())) each.setActiveWar(newName);
        }
        // The war record is rebuilt with the new name in whichever slot held the old one and
        // stored under both names. Example: Alpha at war with Beta, renamed to Omega, leaves keys
        // Omega and Beta both pointing to WarStart(Omega, Beta, same start time).
        WarStart war = warStarts.remove(oldName);
        if (war != null) {
            WarStart renamed = new WarStart(war.clanA().equals(oldName) ? newName : war.clanA(),
                    war.clanB().equals(oldName) ? newName : war.clanB(), war.startedAt());
            warStarts.put(newName, renamed);
            warStarts.put(renamed.clanA().equals(newName) ? renamed.clanB() : renamed.clanA(), renamed);
        }
        territoryService.renameClan(oldName, newName);
        eventService.renameClan(oldName, newName);
        contractService.renameClan(oldName, newName);
        // The repository rename is submitted to the write queue ahead of the snapshot save below.
        databaseManager.submitWrite("renameClan", () -> repository.renameClan(oldName, newName));
        saveClansAsync();
        return true;
    }

    public void disbandClan(Clan clan) {
        String name = clan.getName();
        // The member UUIDs are copied before removeClan so the loop at the end can still reach
        // them.
        List<UUID> members = new ArrayList<>(clan.getMembers().keySet());
        cache.removeClan(clan);
        for (Clan each : cache.clans().values()) {
            each.removeAlly(name);
            each.removeRival(name);
            // A clan that was at war with the disbanded one has its war reset and its warStarts
            // key dropped. The disbanded clan's own key is removed just after.
            if (name.equals(each.getActiveWar())) {
                each.resetWar();
                warStarts.remove(each.getName());
            }
        }
        warStarts.remove(name);
        databaseManager.submitWrite("deleteClan", () -> repository.deleteClan(name));
        territoryService.deleteClanClaims(name);
        eventService.deleteClan(name);
        contractService.deleteClan(name);
        // Tab names are refreshed only for members who are online, after the clan has left the
        // cache.
        for (UUID uuid : members) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) updatePlayerClanVisuals(player);
        }
    }

    /**
     * The order matters: the member count already includes the new player when recruit-contract
     * progress and achievements such as MEMBERS are evaluated. The save is queued last.
     */
    public void addPlayerToClan(Player player, Clan clan) {
        UUID uuid = player.getUniqueId();
        clan.addMember(uuid);
        cache.addMember(uuid, clan);
        cache.updateClanBase(clan);
        applicationService.removeAllForPlayer(uuid);
        contractService.progressRecruit(clan);
        evaluateAchievements(clan);
        updatePlayerClanVisuals(player);
        saveClansAsync();
    }

    public void removePlayerFromClan(Player player) {
        removePlayerFromClan(player.getUniqueId());
    }

    /**
     * Works for offline players by UUID. When the player has no clan, the cache removal and the
     * save still run.
     */
    public void removePlayerFromClan(UUID uuid) {
        Clan clan = cache.getClan(uuid);
        if (clan != null) clan.removeMember(uuid);
        cache.removeMember(uuid);
        if (clan != null) cache.updateClanBase(clan);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) updatePlayerClanVisuals(player);
        saveClansAsync();
    }

    /**
     * The configured base limit plus the clan's bought extra slots; for example, max-members 10
     * and 2 extra slots give 12.
     */
    public int getMaxMembers(Clan clan) { return plugin.getConfig().getInt("max-members", 10) + clan.getExtraMemberSlots(); }
    public int getMaxAllies(Clan clan) { return plugin.getConfig().getInt("max-allies", 3) + clan.getExtraAllySlots(); }
    public int getMaxRivals(Clan clan) { return plugin.getConfig().getInt("max-rivals", 3) + clan.getExtraRivalSlots(); }

    // --- INVITES ---

    public void addInvite(Player player, Clan clan, int timeoutSeconds) { inviteService.addInvite(player, clan, timeoutSeconds); }
    public String getPendingInvite(Player player) { return inviteService.getPendingInvite(player); }
    public void clearInvite(Player player) { inviteService.clearInvite(player); }
    public void setJoinCooldown(Player player, int seconds) { inviteService.setJoinCooldown(player, seconds); }
    public void setJoinCooldown(UUID uuid, int seconds) { inviteService.setJoinCooldown(uuid, seconds); }
    public long getJoinCooldownSeconds(Player player) { return inviteService.getJoinCooldownSeconds(player); }

    // --- DIPLOMACY AND WARS ---

    private int diplomacyTimeout() { return plugin.getConfig().getInt("diplomacy-timeout", 60); }

    /**
     * Ally, rival and neutral requests are keyed by the target clan's name and use the
     * diplomacy-timeout value (default 60); war requests get no timeout from here.
     */
    public void setAllyReq(String target, String requester) { warService.setAllyReq(target, requester, diplomacyTimeout()); }
    public String getAllyReq(String target) { return warService.getAllyReq(target); }
    public void clearAllyReq(String target) { warService.clearAllyReq(target); }
    public void setRivalReq(String target, String requester) { warService.setRivalReq(target, requester, diplomacyTimeout()); }
    public String getRivalReq(String target) { return warService.getRivalReq(target); }
    public void clearRivalReq(String target) { warService.clearRivalReq(target); }
    public void setNeutralReq(String target, String requester) { warService.setNeutralReq(target, requester, diplomacyTimeout()); }
    public String getNeutralReq(String target) { return warService.getNeutralReq(target); }
    public void clearNeutralReq(String target) { warService.clearNeutralReq(target); }
    public void setWarReq(String target, String requester, double wager) { warService.setWarReq(target, requester, wager); }
    public WarService.WarRequest getWarReq(String target) { return warService.getWarReq(target); }
    public void clearWarReq(String target) { warService.clearWarReq(target); }

    public boolean canCountWarKill(UUID killer, UUID victim) {
        // The cooldown is configured in seconds and converted to milliseconds; the default 60
        // becomes 60000.
        return warService.canCountWarKill(killer, victim, plugin.getConfig().getLong("war-kill-cooldown-seconds", 60L) * 1000L);
    }

    /**
     * Calling this again for a clan replaces its entry, and both names point to the new record.
     */
    public void beginWar(Clan clanA, Clan clanB) {
        WarStart war = new WarStart(clanA.getName(), clanB.getName(), System.currentTimeMillis());
        warStarts.put(clanA.getName(), war);
        warStarts.put(clanB.getName(), war);
    }

    /**
     * Without a start record, the winner becomes clanA, the loser becomes clanB and the duration
     * is 0. Example: a record started at 1000 and finished at 61000 gives a duration of 60000 ms.
     * Only the history row is written here, and clan stats are left alone.
     */
    public void finishWar(Clan winner, Clan loser, int winnerKills, int loserKills, double pot) {
        long now = System.currentTimeMillis();
        WarStart war = warStarts.remove(winner.getName());
        warStarts.remove(loser.getName());
        String clanA = war == null ? winner.getName() : war.clanA();
        String clanB = war == null ? loser.getName() : war.clanB();
        long duration = war == null ? 0L : now - war.startedAt();
        WarHistoryEntry entry = new WarHistoryEntry(now, winner.getName(), loser.getName(), clanA, clanB, winnerKills, loserKills, pot, duration);
        databaseManager.submitWrite("warHistory", () -> repository.insertWarHistory(entry));
    }

    // --- APPLICATIONS ---

    public boolean addApplication(Player player, Clan clan) {
        // Applications expire after application-timeout, 300 by default.
        return applicationService.apply(player.getUniqueId(), player.getName(), clan.getName(), plugin.getConfig().getInt("application-timeout", 300));
    }
    public List<ClanApplication> getApplications(Clan clan) { return applicationService.list(clan.getName()); }
    public ClanApplication findApplication(Clan clan, String playerName) { return applicationService.find(clan.getName(), playerName); }
    public void removeApplication(Clan clan, UUID uuid) { applicationService.remove(clan.getName(), uuid); }

    // --- LOGS ---

    public void logClanEvent(Clan clan, ClanLogEntry.LogType type, String actor, String target, double amount, String message) {
        // The entry is timestamped now, and only the insert is deferred to the write queue.
        ClanLogEntry entry = ClanLogEntry.now(clan.getName(), type, actor, target, amount, message);
        databaseManager.submitWrite("clanLog", () -> repository.insertLog(entry));
    }

    public List<ClanLogEntry> getClanLogs(Clan clan, int limit) {
        // Reads the repository on the calling thread; an SQL failure is logged and an empty list
        // is returned.
        try {
            return repository.loadLogs(clan.getName(), limit);
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not load clan logs: " + e.getMessage());
            return List.of();
        }
    }

    public List<WarHistoryEntry> getWarHistory(Clan clan, int limit) {
        // Same pattern as getClanLogs: the read is synchronous, and a failure yields an empty
        // list.
        try {
            return repository.loadWarHistory(clan.getName(), limit);
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not load war history: " + e.getMessage());
            return List.of();
        }
    }

    // --- SAVING ---

    public void saveClansAsync() {
        queueSave("saveClans");
    }

    public void saveClansSync() {
        // Blocks until the queued write completes; a failure is logged and not rethrown.
        try {
            queueSave("saveClansSync").join();
        } catch (Exception e) {
            plugin.getLogger().severe("Synchronous clan save failed: " + e.getMessage());
        }
    }

    public void queueFinalSave() {
        // Queues the save and returns without waiting for it.
        queueSave("finalSave");
    }

    private CompletableFuture<Void> queueSave(String source) {
        // Snapshots are taken on the calling thread when the save is requested, and the queued
        // task only writes them. A clan with a dirty vault refreshes its vault cache first so the
        // snapshot includes current contents.
        List<ClanRepository.ClanSaveSnapshot> snapshots = new ArrayList<>();
        for (Clan clan : cache.clans().values()) {
            if (clan.isVaultDirty()) clan.updateVaultCache();
            snapshots.add(repository.createSaveSnapshot(clan));
        }
        return databaseManager.submitWrite(source, () -> repository.saveAllSnapshots(snapshots));
    }

    // --- TOP LIST AND ACHIEVEMENTS ---

    public void refreshTopCache() { topCache.refresh(cache.clans().values()); }
    /**
     * Serves the ranking from the last refresh, so changes to kills or balances appear only after
     * refreshTopCache runs again.
     */
    public List<Clan> getTopClans(String category, int limit) { return topCache.get(category, limit); }

    public void evaluateAchievements(Clan clan) {
        // Does nothing when there is no clan or no achievements.definitions section.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("achievements.definitions");
        if (clan == null || section == null) return;
        for (String id : section.getKeys(false)) {
            if (clan.hasAchievement(id)) continue;
            // A missing target counts as 0, so any known type unlocks on the first evaluation.
            double target = section.getDouble(id + ".target", 0.0);
            double value;
            switch (section.getString(id + ".type", "").toUpperCase(Locale.ROOT)) {
                case "LEVEL" -> value = clan.getLevel();
                case "KILLS" -> value = clan.getKills();
                case "MEMBERS" -> value = clan.getMembers().size();
                case "BANK" -> value = clan.getBankBalance();
                case "PRESTIGE" -> value = clan.getPrestige();
                case "EVENTS" -> value = clan.getEventsCompleted();
                // An unknown or missing type hits continue inside the switch, which skips to the
                // next achievement id.
                default -> { continue; }
            }
            // Example: type MEMBERS with target 5 and a clan of 5 members gives 5 < 5 false, so
            // the achievement is added, logged as System and broadcast under its display name,
            // which falls back to the id.
            if (value < target) continue;
            String name = section.getString(id + ".name", id);
            clan.addAchievement(id);
            logClanEvent(clan, ClanLogEntry.LogType.ACHIEVEMENT_UNLOCK, "System", id, 0, name);
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.achievement-unlocked", "%achievement%", name));
        }
    }

    // --- PLAYER STATE ---

    public void updatePlayerClanVisuals(Player player) {
        Clan clan = getClanByPlayer(player);
        // A player with no clan or an empty tag gets the plain name back, which also clears a tag
        // left from a former clan.
        if (clan == null || clan.getTag().isEmpty()) {
            player.setPlayerListName(player.getName());
            return;
        }
        // Ampersand colour codes in the tag colour are translated, and &r resets the colour before
        // the name. Example: colour &c and tag AB give a red [AB], then a reset, a space and the
        // name.
        player.setPlayerListName(ChatColor.translateAlternateColorCodes('&', clan.getTagColor() + "[" + clan.getTag() + "]&r ") + player.getName());
    }

    public void addTeleport(Player player, SchedulerAdapter.TaskHandle task) { teleports.put(player.getUniqueId(), task); }
    public boolean isTeleporting(Player player) { return teleports.containsKey(player.getUniqueId()); }

    public void cancelTeleport(Player player) {
        // Removing the entry first means isTeleporting is false once cancel runs.
        SchedulerAdapter.TaskHandle task = teleports.remove(player.getUniqueId());
        if (task != null) task.cancel();
    }

    public boolean toggleSpy(Player player) {
        // Returns the new state: false when the player was a spy and has been removed, true when
        // just added.
        if (spies.remove(player.getUniqueId())) return false;
        spies.add(player.getUniqueId());
        return true;
    }

    /**
     * Returns the live set, so callers see later toggles.
     */
    public Set<UUID> getSpies() { return spies; }

    public void startRankRename(Player player, Clan.ClanRank rank) { pendingRankRenames.put(player.getUniqueId(), rank); }
    public boolean hasPendingRankRename(Player player) { return pendingRankRenames.containsKey(player.getUniqueId()); }
    /**
     * Returns null when no rename was pending.
     */
    public Clan.ClanRank consumeRankRename(Player player) { return pendingRankRenames.remove(player.getUniqueId()); }

    // --- SERVICES ---

    public PaymentService getPaymentService() { return paymentService; }
    public ClanContractService getContractService() { return contractService; }
    public TerritoryService getTerritoryService() { return territoryService; }
    public ClanShieldService getShieldService() { return shieldService; }
    public ClanEventService getEventService() { return eventService; }
}
