/*
 * Moves clan state between Clan objects and SQL tables: clans and memberships, plus append-only
 * clan logs and war history. loadAll reads the vrx_clans rows first and then matches vrx_members
 * rows to them by name. It returns base coordinates and homes as raw DeferredWorldData instead of
 * applying them to the Clan. For saving, createSaveSnapshot copies a Clan into a flat
 * ClanSaveSnapshot, and saveAllSnapshots writes a batch of snapshots in one transaction. The
 * shared persistedMembers map mirrors what vrx_members holds, so a save writes only membership
 * rows that changed; delete and rename keep that mirror in step after their commits.
 */
package vrx.economy.vRXClans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Each public database method opens its own connection from DatabaseManager and closes it through
 * try-with-resources. The SQL text differs by dialect only where the config flag
 * database.use-mysql selects the upsert syntax.
 */
public class ClanRepository {

    /**
     * Used here only to read the database.use-mysql flag each time an upsert statement is built.
     */
    private final VRXClans plugin;
    private final DatabaseManager databaseManager;
    /**
     * Mirror of vrx_members as last loaded or committed, keyed by player UUID. Every read and
     * write goes through its own monitor, because loadAll is not synchronized on the repository
     * while the write methods are. It is replaced only after a successful load or commit, so a
     * failed transaction leaves it at the last state known to be in the database.
     */
    private final Map<UUID, MemberState> persistedMembers = new HashMap<>();

    public ClanRepository(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * Runs two queries on two separate connections, clans before members, so that each member row
     * can be matched to a Clan already built. A member row whose clan_name has no clan row is
     * skipped: it joins no clan, and it is not recorded in the mirror. A malformed uuid or rank
     * string makes UUID.fromString or valueOf throw IllegalArgumentException, which aborts the
     * whole load.
     */
    public ClanDataSnapshot loadAll() throws SQLException {
        Map<String, Clan> clans = new HashMap<>();
        Map<UUID, Clan> playerClans = new HashMap<>();
        Map<String, DeferredWorldData> deferredWorldData = new HashMap<>();

        try (Connection connection = databaseManager.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM vrx_clans")) {
            while (rs.next()) {
                String name = rs.getString("name");
                // The members map is cleared right after construction. Membership therefore comes
                // only from the vrx_members rows read below, and the random UUID passed here does
                // not stay a member.
                Clan clan = new Clan(name,
                        UUID.randomUUID());
                clan.getMembers().clear();
                // hydrateClan builds and returns a DeferredWorldData on every path shown, so every
                // loaded clan gets an entry, even one whose world name is empty.
                DeferredWorldData deferred = hydrateClan(rs, clan);
                if (deferred != null) {
                    deferredWorldData.put(name, deferred);
                }
                // Clans are keyed by their exact name string. The same string is used to match
                // member rows and, in later saves and deletes, as the key of the clan row.
                clans.put(name, clan);
            }
        }

        Map<UUID, MemberState> loadedMembers = new HashMap<>();
        try (Connection connection = databaseManager.getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM vrx_members")) {
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                String clanName = rs.getString("clan_name");
                // The stored rank text must match a ClanRank constant name exactly, including
                // case, because saveAllSnapshots writes rank().name().
                Clan.ClanRank rank = Clan.ClanRank.valueOf(rs.getString("rank"));
                Clan clan = clans.get(clanName);
                if (clan != null) {
                    // setRank both adds the player to this clan's member map and sets the rank. No
                    // other call populates members during load.
                    clan.setRank(uuid, rank);
                    playerClans.put(uuid, clan);
                    loadedMembers.put(uuid, new MemberState(clanName, rank));
                }
            }
        }

        // The mirror is swapped wholesale under its lock, so a concurrent save never sees a
        // half-filled map.
        synchronized (persistedMembers) {
            persistedMembers.clear();
            persistedMembers.putAll(loadedMembers);
        }

        return new ClanDataSnapshot(clans, playerClans, deferredWorldData);
    }

    /**
     * Copies every persisted field into plain values and strings, so the record holds no Location
     * or live Clan collections. When the clan has no base, or the base's world is null, the base
     * fields become an empty world name and zero coordinates. A null cached vault becomes "".
     * Allies and rivals pass through a HashSet, which drops duplicates and loses their order, and
     * are joined with commas to match the split in hydrateClan. Map.copyOf makes the member map
     * unmodifiable and throws on a null key or rank.
     */
    public ClanSaveSnapshot createSaveSnapshot(Clan clan) {
        Location base = clan.getBaseLocation();
        String baseWorld = "";
        double baseX = 0.0;
        double baseY = 0.0;
        double baseZ = 0.0;
        float baseYaw = 0.0f;
        float basePitch = 0.0f;

        // For example, a clan with no base set is saved with bWorld "" and bX, bY, bZ, bYaw and
        // bPitch all 0.
        if (base != null && base.getWorld() != null) {
            baseWorld = base.getWorld().getName();
            baseX = base.getX();
            baseY = base.getY();
            baseZ = base.getZ();
            baseYaw = base.getYaw();
            basePitch = base.getPitch();
        }

        return new ClanSaveSnapshot(
                clan.getName(),
                clan.getBankBalance(),
                clan.getLevel(),
                clan.getXp(),
                clan.getLastUpkeepTime(),
                clan.getPurchasedRadiusBonus(),
                clan.getXpBooster(),
                clan.getHasteBooster(),
                clan.getSpeedBooster(),
                clan.getStrengthBooster(),
                clan.getQuestZombies(),
                clan.getQuestDiamonds(),
                clan.getQuestMoney(),
                clan.isQuestZombiesDone(),
                clan.isQuestDiamondsDone(),
                clan.isQuestBankDone(),
                clan.getLastQuestReset(),
                clan.getKills(),
                clan.getDeaths(),
                clan.getActiveWar(),
                clan.getWarKills(),
                clan.getWarWager(),
                baseWorld,
                baseX,
                baseY,
                baseZ,
                baseYaw,
                basePitch,
                Optional.ofNullable(clan.getCachedVaultBase64()).orElse(""),
                String.join(",", new HashSet<>(clan.getAllies())),
                String.join(",", new HashSet<>(clan.getRivals())),
                clan.isBaseRegen(),
                clan.isBaseSaturation(),
                clan.serializePerms(),
                clan.serializeRankNames(),
                clan.getLastRewardLevel(),
                clan.getTag(),
                clan.getTagColor(),
                clan.serializeHomes(),
                clan.serializeAchievements(),
                clan.getDescription(),
                clan.getIconMaterial(),
                clan.getMotd(),
                clan.serializeMail(),
                clan.getExtraMemberSlots(),
                clan.getExtraHomeSlots(),
                clan.getExtraVaultRows(),
                clan.getExtraAllySlots(),
                clan.getExtraRivalSlots(),
                clan.getExtraClaimSlots(),
                clan.getTeleportDelayReduction(),
                clan.getTeleportCostReductionPercent(),
                clan.getPrestige(),
                clan.getEventsCompleted(),
                clan.getPrestigePoints(),
                clan.getShopVouchers(),
                clan.getShieldUntil(),
                clan.getShieldCooldownUntil(),
                Map.copyOf(new HashMap<>(clan.getMembers()))
        );
    }

    /**
     * Writes a batch of snapshots in one transaction. Every clan row is upserted, but membership
     * rows are written only where they differ from the mirror. The snapshot collection is
     * authoritative for membership: any persisted member who appears in none of the snapshots is
     * deleted. Passing only some clans would therefore delete the member rows of the clans left
     * out. The method is synchronized with deleteClan and renameClan, so those transactions never
     * interleave with a save.
     */
    public synchronized void saveAllSnapshots(Collection<ClanSaveSnapshot> snapshots) throws SQLException {
        // If one UUID appears in two snapshots, the entry from the later snapshot in iteration
        // order wins, so a player ends up with one row.
        Map<UUID, MemberState> currentMembers = new HashMap<>();
        for (ClanSaveSnapshot snapshot : snapshots) {
            for (Map.Entry<UUID, Clan.ClanRank> entry : snapshot.members().entrySet()) {
                currentMembers.put(entry.getKey(), new MemberState(snapshot.name(), entry.getValue()));
            }
        }

        Map<UUID, MemberState> previousMembers;
        // The diff runs against a copy taken under the lock, so the mirror is held only briefly
        // and is not read while SQL runs.
        synchronized (persistedMembers) {
            previousMembers = new HashMap<>(persistedMembers);
        }

        // MemberState is a record, so equality compares both clan name and rank. For example, with
        // a previous state of {A: Red/r1} and a current state of {A: Red/r2, B: Blue/r1}, both A
        // and B count as changed. If A had been Red/r1 in both, only B would be written.
        List<Map.Entry<UUID, MemberState>> changedMembers = new ArrayList<>();
        for (Map.Entry<UUID, MemberState> entry : currentMembers.entrySet()) {
            if (!Objects.equals(previousMembers.get(entry.getKey()), entry.getValue())) {
                changedMembers.add(entry);
            }
        }

        // Continuing the example, if A is missing from every snapshot, A lands here and its row is
        // deleted.
        List<UUID> removedMembers = new ArrayList<>();
        for (UUID uuid : previousMembers.keySet()) {
            if (!currentMembers.containsKey(uuid)) {
                removedMembers.add(uuid);
            }
        }

        try (Connection connection = databaseManager.getConnection()) {
            // Autocommit is turned off so that the clan upserts, member upserts and deletions
            // either all commit or all roll back together.
            connection.setAutoCommit(false);
            try {
                // The column list and the 58 placeholders must stay in the same order as the
                // indices in bindSnapshot. Both dialects key on name, which must therefore be
                // unique, and both update every column except name. BY is reserved in MySQL, so
                // the MySQL text quotes bY.
                String clanUpsertQuery = plugin.getConfig().getBoolean("database.use-mysql", false)
                        ? "INSERT INTO vrx_clans (name, bank, level, xp, lastUpkeep, radBonus, xpBoost, hasteBoost, speedBoost, strBoost, qZombies, qDiamonds, qMoney, qZDone, qDDone, qMDone, qReset, kills, deaths, warActive, warKills, warWager, bWorld, bX, `bY`, bZ, bYaw, bPitch, vault, allies, rivals, bRegen, bSat, perms, rankNames, rewardLevel, tag, tagColor, homes, achievements, description, iconMaterial, motd, mail, extraMembers, extraHomes, extraVaultRows, extraAllies, extraRivals, extraClaims, tpDelayReduction, tpCostReduction, prestige, eventsCompleted, prestigePoints, shopVouchers, shieldUntil, shieldCooldownUntil) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE " +
                        "bank=VALUES(bank), level=VALUES(level), xp=VALUES(xp), lastUpkeep=VALUES(lastUpkeep), radBonus=VALUES(radBonus), xpBoost=VALUES(xpBoost), hasteBoost=VALUES(hasteBoost), speedBoost=VALUES(speedBoost), strBoost=VALUES(strBoost), qZombies=VALUES(qZombies), qDiamonds=VALUES(qDiamonds), qMoney=VALUES(qMoney), qZDone=VALUES(qZDone), qDDone=VALUES(qDDone), qMDone=VALUES(qMDone), qReset=VALUES(qReset), kills=VALUES(kills), deaths=VALUES(deaths), warActive=VALUES(warActive), warKills=VALUES(warKills), warWager=VALUES(warWager), bWorld=VALUES(bWorld), bX=VALUES(bX), `bY`=VALUES(`bY`), bZ=VALUES(bZ), bYaw=VALUES(bYaw), bPitch=VALUES(bPitch), vault=VALUES(vault), allies=VALUES(allies), rivals=VALUES(rivals), bRegen=VALUES(bRegen), bSat=VALUES(bSat), perms=VALUES(perms), rankNames=VALUES(rankNames), rewardLevel=VALUES(rewardLevel), tag=VALUES(tag), tagColor=VALUES(tagColor), homes=VALUES(homes), achievements=VALUES(achievements), description=VALUES(description), iconMaterial=VALUES(iconMaterial), motd=VALUES(motd), mail=VALUES(mail), extraMembers=VALUES(extraMembers), extraHomes=VALUES(extraHomes), extraVaultRows=VALUES(extraVaultRows), extraAllies=VALUES(extraAllies), extraRivals=VALUES(extraRivals), extraClaims=VALUES(extraClaims), tpDelayReduction=VALUES(tpDelayReduction), tpCostReduction=VALUES(tpCostReduction), prestige=VALUES(prestige), eventsCompleted=VALUES(eventsCompleted), prestigePoints=VALUES(prestigePoints), shopVouchers=VALUES(shopVouchers), shieldUntil=VALUES(shieldUntil), shieldCooldownUntil=VALUES(shieldCooldownUntil)"
                        : "INSERT INTO vrx_clans (name, bank, level, xp, lastUpkeep, radBonus, xpBoost, hasteBoost, speedBoost, strBoost, qZombies, qDiamonds, qMoney, qZDone, qDDone, qMDone, qReset, kills, deaths, warActive, warKills, warWager, bWorld, bX, bY, bZ, bYaw, bPitch, vault, allies, rivals, bRegen, bSat, perms, rankNames, rewardLevel, tag, tagColor, homes, achievements, description, iconMaterial, motd, mail, extraMembers, extraHomes, extraVaultRows, extraAllies, extraRivals, extraClaims, tpDelayReduction, tpCostReduction, prestige, eventsCompleted, prestigePoints, shopVouchers, shieldUntil, shieldCooldownUntil) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(name) DO UPDATE SET " +
                        "bank=excluded.bank, level=excluded.level, xp=excluded.xp, lastUpkeep=excluded.lastUpkeep, radBonus=excluded.radBonus, xpBoost=excluded.xpBoost, hasteBoost=excluded.hasteBoost, speedBoost=excluded.speedBoost, strBoost=excluded.strBoost, " +
                        "qZombies=excluded.qZombies, qDiamonds=excluded.qDiamonds, qMoney=excluded.qMoney, qZDone=excluded.qZDone, qDDone=excluded.qDDone, qMDone=excluded.qMDone, qReset=excluded.qReset, " +
                        "kills=excluded.kills, deaths=excluded.deaths, warActive=excluded.warActive, warKills=excluded.warKills, warWager=excluded.warWager, " +
                        "bWorld=excluded.bWorld, bX=excluded.bX, bY=excluded.bY, bZ=excluded.bZ, bYaw=excluded.bYaw, bPitch=excluded.bPitch, vault=excluded.vault, " +
                        "allies=excluded.allies, rivals=excluded.rivals, bRegen=excluded.bRegen, bSat=excluded.bSat, perms=excluded.perms, rankNames=excluded.rankNames, rewardLevel=excluded.rewardLevel, tag=excluded.tag, tagColor=excluded.tagColor, homes=excluded.homes, achievements=excluded.achievements, description=excluded.description, iconMaterial=excluded.iconMaterial, motd=excluded.motd, mail=excluded.mail, extraMembers=excluded.extraMembers, extraHomes=excluded.extraHomes, extraVaultRows=excluded.extraVaultRows, extraAllies=excluded.extraAllies, extraRivals=excluded.extraRivals, extraClaims=excluded.extraClaims, tpDelayReduction=excluded.tpDelayReduction, tpCostReduction=excluded.tpCostReduction, prestige=excluded.prestige, eventsCompleted=excluded.eventsCompleted, prestigePoints=excluded.prestigePoints, shopVouchers=excluded.shopVouchers, shieldUntil=excluded.shieldUntil, shieldCooldownUntil=excluded.shieldCooldownUntil";

                // Each snapshot is bound and added to one batch, and the batch runs as a single
                // executeBatch call. An empty collection runs an empty batch and still proceeds to
                // the member steps.
                try (PreparedStatement ps = connection.prepareStatement(clanUpsertQuery)) {
                    for (ClanSaveSnapshot snapshot : snapshots) {
                        bindSnapshot(ps, snapshot);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                // The member upsert is keyed on uuid, so a player who moved between clans has one
                // row overwritten instead of gaining a second row.
                if (!changedMembers.isEmpty()) {
                    String memberQuery = plugin.getConfig().getBoolean("database.use-mysql", false)
                            ? "INSERT INTO vrx_members (uuid, clan_name, rank) VALUES (?,?,?) ON DUPLICATE KEY UPDATE clan_name=VALUES(clan_name), rank=VALUES(rank)"
                            : "INSERT INTO vrx_members (uuid, clan_name, rank) VALUES (?,?,?) ON CONFLICT(uuid) DO UPDATE SET clan_name=excluded.clan_name, rank=excluded.rank";
                    try (PreparedStatement ps = connection.prepareStatement(memberQuery)) {
                        for (Map.Entry<UUID, MemberState> entry : changedMembers) {
                            ps.setString(1, entry.getKey().toString());
                            ps.setString(2, entry.getValue().clanName());
                            ps.setString(3, entry.getValue().rank().name());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                // Rows are deleted by uuid only. A removed player's row goes away no matter which
                // clan it named.
                if (!removedMembers.isEmpty()) {
                    try (PreparedStatement ps = connection.prepareStatement("DELETE FROM vrx_members WHERE uuid = ?")) {
                        for (UUID uuid : removedMembers) {
                            ps.setString(1, uuid.toString());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }

                // The mirror is updated only after the commit succeeds. After a rollback it keeps
                // the old state, so the next save computes the same changes again and retries
                // them.
                connection.commit();
                synchronized (persistedMembers) {
                    persistedMembers.clear();
                    persistedMembers.putAll(currentMembers);
                }
            } catch (SQLException e) {
                // The rollback undoes any batches already executed, and the original exception is
                // rethrown for the caller to handle.
                connection.rollback();
                throw e;
            } finally {
                // Autocommit is restored whether the block succeeded or failed, so the connection
                // is handed back in its default mode when the try-with-resources closes it.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Deletes the clan row and every member row naming the clan in one transaction, then drops the
     * mirror entries for that clan. Rows in vrx_clan_logs and vrx_war_history that mention the
     * clan are left as they are. Deleting a name that does not exist affects no rows and still
     * commits.
     */
    public synchronized void deleteClan(String clanName) throws SQLException {
        try (Connection connection = databaseManager.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement clans = connection.prepareStatement("DELETE FROM vrx_clans WHERE name = ?");
                 PreparedStatement members = connection.prepareStatement("DELETE FROM vrx_members WHERE clan_name = ?")) {
                clans.setString(1, clanName);
                clans.executeUpdate();

                members.setString(1, clanName);
                members.executeUpdate();

                connection.commit();
                synchronized (persistedMembers) {
                    // Pruning the mirror here stops the next save from issuing DELETE statements
                    // for members that are already gone.
                    persistedMembers.entrySet().removeIf(entry -> entry.getValue().clanName().equals(clanName));
                }
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Copies one vrx_clans row into the Clan and returns the base location and homes as raw data.
     * Many columns are read inside try blocks that swallow SQLException, so a table lacking such a
     * column still loads, and that field keeps the Clan's value. Columns read outside a try (bank
     * through bSat, perms, bWorld, the base coordinates, vault, allies and rivals) must exist, or
     * the whole load fails. A SQL NULL in an int, long or double column reads as 0, and one in a
     * boolean column reads as false.
     */
    private DeferredWorldData hydrateClan(ResultSet rs, Clan clan) throws SQLException {
        clan.setBankBalance(rs.getDouble("bank"));
        clan.setLevel(rs.getInt("level"));
        clan.setXp(rs.getDouble("xp"));
        try {
            // When the rewardLevel column cannot be read, the clan's current level is used
            // instead, so the clan is treated as having already received the rewards up to that
            // level.
            clan.setLastRewardLevel(rs.getInt("rewardLevel"));
        } catch (SQLException ignored) {
            clan.setLastRewardLevel(clan.getLevel());
        }
        clan.setLastUpkeepTime(rs.getLong("lastUpkeep"));
        clan.setPurchasedRadiusBonus(rs.getInt("radBonus"));
        clan.setXpBooster(rs.getLong("xpBoost"));
        clan.setHasteBooster(rs.getLong("hasteBoost"));
        clan.setSpeedBooster(rs.getLong("speedBoost"));
        clan.setStrengthBooster(rs.getLong("strBoost"));
        clan.setQuestZombies(rs.getInt("qZombies"));
        clan.setQuestDiamonds(rs.getInt("qDiamonds"));
        clan.setQuestMoney(rs.getDouble("qMoney"));
        clan.setQuestZombiesDone(rs.getBoolean("qZDone"));
        clan.setQuestDiamondsDone(rs.getBoolean("qDDone"));
        clan.setQuestBankDone(rs.getBoolean("qMDone"));
        clan.setLastQuestReset(rs.getLong("qReset"));
        clan.setKills(rs.getInt("kills"));
        clan.setDeaths(rs.getInt("deaths"));
        clan.setActiveWar(rs.getString("warActive"));
        clan.setWarKills(rs.getInt("warKills"));
        clan.setWarWager(rs.getDouble("warWager"));
        clan.setBaseRegen(rs.getBoolean("bRegen"));
        clan.setBaseSaturation(rs.getBoolean("bSat"));
        try { clan.setTag(rs.getString("tag")); } catch (SQLException ignored) {}
        try { clan.setTagColor(rs.getString("tagColor")); } catch (SQLException ignored) {}
        // The homes string is not applied to the Clan here. It is passed out in DeferredWorldData,
        // with a NULL column becoming "".
        String serializedHomes = "";
        try { serializedHomes = Objects.toString(rs.getString("homes"), ""); } catch (SQLException ignored) {}
        try { clan.loadAchievements(rs.getString("achievements")); } catch (SQLException ignored) {}
        try { clan.setDescription(rs.getString("description")); } catch (SQLException ignored) {}
        try { clan.setIconMaterial(rs.getString("iconMaterial")); } catch (SQLException ignored) {}
        try { clan.setMotd(rs.getString("motd")); } catch (SQLException ignored) {}
        try { clan.loadMail(rs.getString("mail")); } catch (SQLException ignored) {}
        try { clan.setExtraMemberSlots(rs.getInt("extraMembers")); } catch (SQLException ignored) {}
        try { clan.setExtraHomeSlots(rs.getInt("extraHomes")); } catch (SQLException ignored) {}
        try { clan.setExtraVaultRows(rs.getInt("extraVaultRows")); } catch (SQLException ignored) {}
        try { clan.setExtraAllySlots(rs.getInt("extraAllies")); } catch (SQLException ignored) {}
        try { clan.setExtraRivalSlots(rs.getInt("extraRivals")); } catch (SQLException ignored) {}
        try { clan.setExtraClaimSlots(rs.getInt("extraClaims")); } catch (SQLException ignored) {}
        try { clan.setTeleportDelayReduction(rs.getInt("tpDelayReduction")); } catch (SQLException ignored) {}
        try { clan.setTeleportCostReductionPercent(rs.getDouble("tpCostReduction")); } catch (SQLException ignored) {}
        try { clan.setPrestige(rs.getInt("prestige")); } catch (SQLException ignored) {}
        try { clan.setEventsCompleted(rs.getInt("eventsCompleted")); } catch (SQLException ignored) {}
        try { clan.setPrestigePoints(rs.getInt("prestigePoints")); } catch (SQLException ignored) {}
        try { clan.setShopVouchers(rs.getInt("shopVouchers")); } catch (SQLException ignored) {}
        try { clan.setShieldUntil(rs.getLong("shieldUntil")); } catch (SQLException ignored) {}
        try { clan.setShieldCooldownUntil(rs.getLong("shieldCooldownUntil")); } catch (SQLException ignored) {}

        // A NULL or empty perms value leaves the Clan's permissions as constructed, and loadPerms
        // is not called.
        String perms = rs.getString("perms");
        if (perms != null && !perms.isEmpty()) {
            clan.loadPerms(perms);
        }
        try {
            String rankNames = rs.getString("rankNames");
            if (rankNames != null && !rankNames.isEmpty()) {
                clan.loadRankNames(rankNames);
            }
        } catch (SQLException ignored) {}

        // A NULL world name becomes "", the same value createSaveSnapshot writes when a clan has
        // no base. The coordinates are returned even when the world name is empty.
        String worldName = rs.getString("bWorld");
        DeferredWorldData deferred = new DeferredWorldData(
            worldName == null ? "" : worldName,
            rs.getDouble("bX"),
            rs.getDouble("bY"),
            rs.getDouble("bZ"),
            rs.getFloat("bYaw"),
            rs.getFloat("bPitch"),
            serializedHomes
        );

        // An empty or NULL vault column leaves the cached vault unset.
        String vaultData = rs.getString("vault");
        if (vaultData != null && !vaultData.isEmpty()) {
            clan.setCachedVaultBase64(vaultData);
        }

        // The empty check matters because "".split(",") yields one empty string, which would
        // otherwise be added as an ally named "". For example, "Red,Blue" adds Red and Blue.
        String allies = rs.getString("allies");
        if (allies != null && !allies.isEmpty()) {
            clan.getAllies().addAll(Arrays.asList(allies.split(",")));
        }
        String rivals = rs.getString("rivals");
        if (rivals != null && !rivals.isEmpty()) {
            clan.getRivals().addAll(Arrays.asList(rivals.split(",")));
        }

        return deferred;
    }

    /**
     * Binds the 58 placeholders of the clan upsert. The index order must match the column list in
     * saveAllSnapshots exactly, since a shifted index would write values into the wrong columns
     * without any error whenever the types are compatible. The snapshot's member map is not bound
     * here and is handled by the separate member diff.
     */
    private void bindSnapshot(PreparedStatement ps, ClanSaveSnapshot clan) throws SQLException {
        ps.setString(1, clan.name());
        ps.setDouble(2, clan.bankBalance());
        ps.setInt(3, clan.level());
        ps.setDouble(4, clan.xp());
        ps.setLong(5, clan.lastUpkeepTime());
        ps.setInt(6, clan.purchasedRadiusBonus());
        ps.setLong(7, clan.xpBooster());
        ps.setLong(8, clan.hasteBooster());
        ps.setLong(9, clan.speedBooster());
        ps.setLong(10, clan.strengthBooster());
        ps.setInt(11, clan.questZombies());
        ps.setInt(12, clan.questDiamonds());
        ps.setDouble(13, clan.questMoney());
        ps.setBoolean(14, clan.questZombiesDone());
        ps.setBoolean(15, clan.questDiamondsDone());
        ps.setBoolean(16, clan.questBankDone());
        ps.setLong(17, clan.lastQuestReset());
        ps.setInt(18, clan.kills());
        ps.setInt(19, clan.deaths());
        ps.setString(20, clan.activeWar());
        ps.setInt(21, clan.warKills());
        ps.setDouble(22, clan.warWager());
        ps.setString(23, clan.baseWorld());
        ps.setDouble(24, clan.baseX());
        ps.setDouble(25, clan.baseY());
        ps.setDouble(26, clan.baseZ());
        ps.setFloat(27, clan.baseYaw());
        ps.setFloat(28, clan.basePitch());
        ps.setString(29, clan.vault());
        ps.setString(30, clan.allies());
        ps.setString(31, clan.rivals());
        ps.setBoolean(32, clan.baseRegen());
        ps.setBoolean(33, clan.baseSaturation());
        ps.setString(34, clan.perms());
        ps.setString(35, clan.rankNames());
        ps.setInt(36, clan.rewardLevel());
        ps.setString(37, clan.tag());
        ps.setString(38, clan.tagColor());
        ps.setString(39, clan.homes());
        ps.setString(40, clan.achievements());
        ps.setString(41, clan.description());
        ps.setString(42, clan.iconMaterial());
        ps.setString(43, clan.motd());
        ps.setString(44, clan.mail());
        ps.setInt(45, clan.extraMembers());
        ps.setInt(46, clan.extraHomes());
        ps.setInt(47, clan.extraVaultRows());
        ps.setInt(48, clan.extraAllies());
        ps.setInt(49, clan.extraRivals());
        ps.setInt(50, clan.extraClaims());
        ps.setInt(51, clan.tpDelayReduction());
        ps.setDouble(52, clan.tpCostReduction());
        ps.setInt(53, clan.prestige());
        ps.setInt(54, clan.eventsCompleted());
        ps.setInt(55, clan.prestigePoints());
        ps.setInt(56, clan.shopVouchers());
        ps.setLong(57, clan.shieldUntil());
        ps.setLong(58, clan.shieldCooldownUntil());
    }
    /**
     * Changes a clan's name in all four tables in one transaction, then rewrites the mirror
     * entries that named the old name. Nothing here checks whether newName is already taken.
     */
    public synchronized void renameClan(String oldName, String newName) throws SQLException {
        try (Connection connection = databaseManager.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // The clan row is renamed first. Its member rows, logs and war history follow
                // inside the same transaction, so a failure at any step rolls back all of them.
                try (PreparedStatement ps = connection.prepareStatement("UPDATE vrx_clans SET name = ? WHERE name = ?")) {
                    ps.setString(1, newName);
                    ps.setString(2, oldName);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement("UPDATE vrx_members SET clan_name = ? WHERE clan_name = ?")) {
                    ps.setString(1, newName);
                    ps.setString(2, oldName);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement("UPDATE vrx_clan_logs SET clan_name = ? WHERE clan_name = ?")) {
                    ps.setString(1, newName);
                    ps.setString(2, oldName);
                    ps.executeUpdate();
                }
                // Each of the four name columns is rewritten on its own, and the WHERE clause
                // limits the update to rows that mention the old name at all. For example,
                // renaming Red to Crimson in a row with clan_a=Red, clan_b=Blue, winner=Red and
                // loser=Blue gives clan_a=Crimson and winner=Crimson, while the Blue columns are
                // unchanged.
                try (PreparedStatement ps = connection.prepareStatement("UPDATE vrx_war_history SET clan_a = CASE WHEN clan_a = ? THEN ? ELSE clan_a END, clan_b = CASE WHEN clan_b = ? THEN ? ELSE clan_b END, winner = CASE WHEN winner = ? THEN ? ELSE winner END, loser = CASE WHEN loser = ? THEN ? ELSE loser END WHERE clan_a = ? OR clan_b = ? OR winner = ? OR loser = ?")) {
                    // Placeholders 1 to 8 are old/new pairs for the four CASE expressions, and 9
                    // to 12 repeat the old name for the four WHERE tests.
                    ps.setString(1, oldName);
                    ps.setString(2, newName);
                    ps.setString(3, oldName);
                    ps.setString(4, newName);
                    ps.setString(5, oldName);
                    ps.setString(6, newName);
                    ps.setString(7, oldName);
                    ps.setString(8, newName);
                    ps.setString(9, oldName);
                    ps.setString(10, oldName);
                    ps.setString(11, oldName);
                    ps.setString(12, oldName);
                    ps.executeUpdate();
                }
                connection.commit();
                // replaceAll swaps in a new MemberState for each entry of the renamed clan and
                // keeps the rank, so the next save sees no change for these members and writes
                // nothing for them.
                synchronized (persistedMembers) {
                    persistedMembers.replaceAll((uuid, state) -> state.clanName().equals(oldName)
                            ? new MemberState(newName, state.rank())
                            : state);
                }
            } catch (SQLException ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Appends one log row on a new connection in autocommit mode. It does not take the repository
     * lock, so it can run while a save is in progress.
     */
    public void insertLog(ClanLogEntry entry) throws SQLException {
        String sql = "INSERT INTO vrx_clan_logs (timestamp, clan_name, type, actor, target, amount, message) VALUES (?,?,?,?,?,?,?)";
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, entry.timestamp());
            ps.setString(2, entry.clanName());
            // The type is stored by enum constant name, and loadLogs reads it back with valueOf.
            ps.setString(3, entry.type().name());
            ps.setString(4, entry.actor());
            ps.setString(5, entry.target());
            ps.setDouble(6, entry.amount());
            ps.setString(7, entry.message());
            ps.executeUpdate();
        }
    }

    /**
     * Returns the newest log rows for one clan, ordered by timestamp descending. Rows with equal
     * timestamps come back in whatever order the database chooses.
     */
    public List<ClanLogEntry> loadLogs(String clanName, int limit) throws SQLException {
        String sql = "SELECT timestamp, clan_name, type, actor, target, amount, message FROM vrx_clan_logs WHERE clan_name = ? ORDER BY timestamp DESC LIMIT ?";
        List<ClanLogEntry> result = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, clanName);
            // The limit is clamped to the range 1 to 100. For example, 0 becomes 1, 500 becomes
            // 100, and 25 stays 25.
            ps.setInt(2, Math.max(1, Math.min(limit, 100)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ClanLogEntry(
                            rs.getLong("timestamp"),
                            rs.getString("clan_name"),
                            ClanLogEntry.LogType.valueOf(rs.getString("type")),
                            rs.getString("actor"),
                            rs.getString("target"),
                            rs.getDouble("amount"),
                            rs.getString("message")
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Appends one war result in autocommit mode. Winner, loser and both participants are stored as
     * separate name columns, and renameClan later rewrites them.
     */
    public void insertWarHistory(WarHistoryEntry entry) throws SQLException {
        String sql = "INSERT INTO vrx_war_history (timestamp, winner, loser, clan_a, clan_b, winner_kills, loser_kills, pot, duration_millis) VALUES (?,?,?,?,?,?,?,?,?)";
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, entry.timestamp());
            ps.setString(2, entry.winner());
            ps.setString(3, entry.loser());
            ps.setString(4, entry.clanA());
            ps.setString(5, entry.clanB());
            ps.setInt(6, entry.winnerKills());
            ps.setInt(7, entry.loserKills());
            ps.setDouble(8, entry.pot());
            ps.setLong(9, entry.durationMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Matches on clan_a or clan_b only, so the winner and loser columns play no part in selecting
     * rows. The limit is clamped to 1 to 100, as in loadLogs.
     */
    public List<WarHistoryEntry> loadWarHistory(String clanName, int limit) throws SQLException {
        String sql = "SELECT timestamp, winner, loser, clan_a, clan_b, winner_kills, loser_kills, pot, duration_millis FROM vrx_war_history WHERE clan_a = ? OR clan_b = ? ORDER BY timestamp DESC LIMIT ?";
        List<WarHistoryEntry> result = new ArrayList<>();
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, clanName);
            ps.setString(2, clanName);
            ps.setInt(3, Math.max(1, Math.min(limit, 100)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new WarHistoryEntry(
                            rs.getLong("timestamp"),
                            rs.getString("winner"),
                            rs.getString("loser"),
                            rs.getString("clan_a"),
                            rs.getString("clan_b"),
                            rs.getInt("winner_kills"),
                            rs.getInt("loser_kills"),
                            rs.getDouble("pot"),
                            rs.getLong("duration_millis")
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Flat copy of one clan for saving. Except for the member map, each component binds to one
     * vrx_clans column in bindSnapshot order. Allies and rivals are comma-joined strings, and the
     * base fields hold "" and zeros when the clan has no base.
     */
    public record ClanSaveSnapshot(String name,
                                   double bankBalance,
                                   int level,
                                   double xp,
                                   long lastUpkeepTime,
                                   int purchasedRadiusBonus,
                                   long xpBooster,
                                   long hasteBooster,
                                   long speedBooster,
                                   long strengthBooster,
                                   int questZombies,
                                   int questDiamonds,
                                   double questMoney,
                                   boolean questZombiesDone,
                                   boolean questDiamondsDone,
                                   boolean questBankDone,
                                   long lastQuestReset,
                                   int kills,
                                   int deaths,
                                   String activeWar,
                                   int warKills,
                                   double warWager,
                                   String baseWorld,
                                   double baseX,
                                   double baseY,
                                   double baseZ,
                                   float baseYaw,
                                   float basePitch,
                                   String vault,
                                   String allies,
                                   String rivals,
                                   boolean baseRegen,
                                   boolean baseSaturation,
                                   String perms,
                                   String rankNames,
                                   int rewardLevel,
                                   String tag,
                                   String tagColor,
                                   String homes,
                                   String achievements,
                                   String description,
                                   String iconMaterial,
                                   String motd,
                                   String mail,
                                   int extraMembers,
                                   int extraHomes,
                                   int extraVaultRows,
                                   int extraAllies,
                                   int extraRivals,
                                   int extraClaims,
                                   int tpDelayReduction,
                                   double tpCostReduction,
                                   int prestige,
                                   int eventsCompleted,
                                   int prestigePoints,
                                   int shopVouchers,
                                   long shieldUntil,
                                   long shieldCooldownUntil,
                                   Map<UUID, Clan.ClanRank> members) {}

    /**
     * One player's persisted membership. Record equality on clan name and rank is what the save
     * diff relies on.
     */
    private record MemberState(String clanName, Clan.ClanRank rank) {}

    /**
     * Raw base location and serialized homes read from a clan row, returned to the caller
     * unresolved. baseWorld is "" when the column was NULL.
     */
    public record DeferredWorldData(String baseWorld, double baseX, double baseY, double baseZ, float baseYaw, float basePitch, String homes) {}

    /**
     * Result of loadAll. clans is keyed by clan name. playerClans maps each member UUID to the
     * same Clan instance held in clans. deferredWorldData is keyed by clan name and has one entry
     * per loaded clan.
     */
    public record ClanDataSnapshot(Map<String, Clan> clans, Map<UUID, Clan> playerClans, Map<String, DeferredWorldData> deferredWorldData) {}
}
