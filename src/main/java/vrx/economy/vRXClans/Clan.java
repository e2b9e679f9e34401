/*
 * Holds the full state of one clan: members and their ranks, bank money, relations, cosmetic text,
 * purchased upgrades, level and XP, a shared item vault, timed boosters, quest, kill and war
 * counters, and per-rank permission flags. Most collections are concurrent maps, sets or a
 * copy-on-write list, and the money, voucher, XP and counter updates are synchronized, so the
 * object can be shared between threads. Several kinds of state are saved as flat strings through
 * serializeX/loadX pairs that use "|" between records and Base64 for free text. The vault is built
 * lazily from a Base64 cache string and written back to that cache on request.
 */
package vrx.economy.vRXClans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class Clan {

    /**
     * Ranks in ascending order; the EnumMap of permissions iterates in this declaration order, so
     * serializePerms writes ranks from RECRUIT up to LEADER.
     */
    public enum ClanRank { RECRUIT, MEMBER, OFFICER, CO_LEADER, LEADER }

    private String name;
    private double bankBalance;
    /**
     * Maps each member's UUID to their rank; a UUID that is absent here is not a member, and
     * getRank returns null for it.
     */
    private Map<UUID, ClanRank> members;
    private Set<String> allies;
    private Set<String> rivals;
    private String tag;
    private String tagColor;
    private String description;
    private String iconMaterial;
    private String motd;
    private List<String> mailMessages;

    private int extraMemberSlots;
    private int extraHomeSlots;
    private int extraVaultRows;
    private int extraAllySlots;
    private int extraRivalSlots;
    private int extraClaimSlots;
    private int prestige;
    private int eventsCompleted;
    private int prestigePoints;
    private int shopVouchers;
    private long shieldUntil;
    private long shieldCooldownUntil;
    private int teleportDelayReduction;
    private double teleportCostReductionPercent;
    /**
     * Homes are keyed by lower-cased name, so getHome, setHome and removeHome treat "Base" and
     * "base" as the same home.
     */
    private Map<String, Location> homes;
    private Set<String> completedAchievements;

    /**
     * Starts at 1 and only rises through addXp or setLevel; getRequiredXp and getVault both scale
     * from it.
     */
    private int level; 
    private double xp;
    private int lastRewardLevel;
    
    /**
     * Built on the first getVault call that unlocks a size, then reused; it is replaced only when
     * the allowed size changes.
     */
    private Inventory vault;
    /**
     * Serialized vault contents, read once when the inventory is first built and rewritten by
     * updateVaultCache.
     */
    private String cachedVaultBase64 = "";
    /**
     * Set by markVaultDirty and cleared only after a successful updateVaultCache, so callers can
     * tell that the cache is behind the live inventory.
     */
    private boolean vaultDirty;
    
    private Location baseLocation;
    private int purchasedRadiusBonus;

    /**
     * Each booster field holds an expiry time in epoch milliseconds, compared with
     * System.currentTimeMillis; 0 means it is not active.
     */
    private long xpBooster;
    private long hasteBooster;
    private long speedBooster;
    private long strengthBooster;

    private long lastUpkeepTime;

    private int questZombies;
    private int questDiamonds;
    private double questMoney;
    private boolean questZombiesDone;
    private boolean questDiamondsDone;
    private boolean questBankDone;
    private long lastQuestReset;

    private int kills;
    private int deaths;
    
    private String activeWar; 
    private int warKills;
    private double warWager;

    private boolean baseRegen;
    private boolean baseSaturation;

    /**
     * Per-rank permission flags keyed by permission name; the constructor fills every rank, so
     * rankPerms.get(rank) is never null in this class.
     */
    private Map<ClanRank, Map<String, Boolean>> rankPerms;
    /**
     * Custom rank labels; every rank starts with its enum name, so a clan with no renames shows
     * "OFFICER" and so on.
     */
    private Map<ClanRank, String> rankDisplayNames;

    /**
     * Creates a clan with the given player as the only member, at rank LEADER, with level 1, empty
     * relations and the default permission table. The upkeep and quest-reset clocks start at
     * construction time.
     */
    public Clan(String name, UUID leader) {
        this.name = name; 
        this.bankBalance = 0.0;
        this.members = new ConcurrentHashMap<>(); 
        this.members.put(leader, ClanRank.LEADER);
        this.allies = ConcurrentHashMap.newKeySet(); 
        this.rivals = ConcurrentHashMap.newKeySet();
        this.tag = ""; 
        this.tagColor = "&b"; 
        this.description = ""; 
        this.iconMaterial = "SHIELD"; 
        this.motd = "";
        this.mailMessages = new CopyOnWriteArrayList<>();
        this.extraMemberSlots = 0; 
        this.extraHomeSlots = 0; 
        this.extraVaultRows = 0;
        this.extraAllySlots = 0; 
        this.extraRivalSlots = 0; 
        this.extraClaimSlots = 0; 
        this.prestige = 0;
        this.eventsCompleted = 0;
        this.prestigePoints = 0;
        this.shopVouchers = 0;
        this.shieldUntil = 0L;
        this.shieldCooldownUntil = 0L;
        this.teleportDelayReduction = 0;
        this.teleportCostReductionPercent = 0.0;
        this.homes = new ConcurrentHashMap<>();
        this.completedAchievements = ConcurrentHashMap.newKeySet();
        this.level = 1; 
        this.xp = 0.0; 
        this.lastRewardLevel = 1; 
        this.purchasedRadiusBonus = 0; 
        this.xpBooster = 0L; 
        this.hasteBooster = 0L; 
        this.speedBooster = 0L; 
        this.strengthBooster = 0L; 
        this.lastUpkeepTime = System.currentTimeMillis(); 
        this.lastQuestReset = System.currentTimeMillis(); 
        this.kills = 0; 
        this.deaths = 0; 
        this.activeWar = null; 
        this.warKills = 0; 
        this.warWager = 0.0; 
        this.baseRegen = false; 
        this.baseSaturation = false; 
        
        // Default table: OFFICER gets invite and vault, CO_LEADER and LEADER get everything,
        // MEMBER gets only vault, and RECRUIT gets nothing.
        this.rankPerms = new EnumMap<>(ClanRank.class);
        for (ClanRank r : ClanRank.values()) {
            Map<String, Boolean> p = new ConcurrentHashMap<>();
            p.put("invite", r == ClanRank.OFFICER || r == ClanRank.CO_LEADER || r == ClanRank.LEADER);
            p.put("bank", r == ClanRank.CO_LEADER || r == ClanRank.LEADER);
            p.put("vault", r != ClanRank.RECRUIT); 
            p.put("base", r == ClanRank.CO_LEADER || r == ClanRank.LEADER);
            p.put("shop", r == ClanRank.CO_LEADER || r == ClanRank.LEADER);
            p.put("war", r == ClanRank.CO_LEADER || r == ClanRank.LEADER);
            this.rankPerms.put(r, p);
        }

        // Fills every rank with its enum name, so getRankDisplayName has a value before any rename
        // or loadRankNames call.
        this.rankDisplayNames = new ConcurrentHashMap<>();
        for (ClanRank rank : ClanRank.values()) {
            rankDisplayNames.put(rank, rank.name());
        }
    }

    /**
     * Non-members are refused, and a LEADER passes every check whatever the map holds. Any other
     * rank uses its stored flag, and an unknown permission name counts as false.
     */
    public boolean hasPermission(UUID uuid, String perm) {
        ClanRank rank = getRank(uuid); if (rank == null) return false;
        if (rank == ClanRank.LEADER) return true; 
        return rankPerms.get(rank).getOrDefault(perm, false);
    }
    
    /**
     * Flips one flag for a rank; a permission name that was never stored is treated as false, so
     * the first toggle sets it true. LEADER is left unchanged because hasPermission never reads
     * its flags.
     */
    public void togglePermission(ClanRank rank, String perm) {
        if (rank == ClanRank.LEADER) return; 
        boolean current = rankPerms.get(rank).getOrDefault(perm, false);
        rankPerms.get(rank).put(perm, !current);
    }
    
    /**
     * Same rule as hasPermission but keyed by rank instead of player, for showing the flag table.
     */
    public boolean getRawPermission(ClanRank rank, String perm) {
        if (rank == ClanRank.LEADER) return true; 
        return rankPerms.get(rank).getOrDefault(perm, false);
    }
    
    /**
     * Writes each rank as "RANK=perm:value,perm:value,|", so a rank block ends with a trailing
     * comma before the bar. loadPerms skips the empty pieces this leaves.
     */
    public String serializePerms() {
        StringBuilder sb = new StringBuilder();
        for (Entry<ClanRank, Map<String, Boolean>> entry : rankPerms.entrySet()) {
            sb.append(entry.getKey().name()).append("=");
            for (Entry<String, Boolean> p : entry.getValue().entrySet()) sb.append(p.getKey()).append(":").append(p.getValue()).append(",");
            sb.append("|");
        }
        return sb.toString();
    }
    
    /**
     * Overlays stored flags onto the current table rather than clearing it, so permissions missing
     * from the data keep their constructor defaults. The first malformed block or unknown rank
     * stops parsing, and blocks applied before it stay in place.
     */
    public void loadPerms(String data) {
        if (data == null || data.isEmpty()) return;
        try {
            for (String rankData : data.split("\\|")) {
                if (rankData.isEmpty()) continue; String[] parts = rankData.split("="); ClanRank rank = ClanRank.valueOf(parts[0]);
                for (String pData : parts[1].split(",")) {
                    if (pData.isEmpty()) continue; String[] pParts = pData.split(":"); rankPerms.get(rank).put(pParts[0], Boolean.parseBoolean(pParts[1]));
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Falls back to the enum name if a rank has no stored label.
     */
    public String getRankDisplayName(ClanRank rank) {
        return rankDisplayNames.getOrDefault(rank, rank.name());
    }
    
    /**
     * Null, blank and LEADER renames are ignored. The name is trimmed and cut to 24 characters, so
     * a 30-character name keeps its first 24.
     */
    public void setRankDisplayName(ClanRank rank, String displayName) {
        if (rank == ClanRank.LEADER) return; 
        if (displayName == null) return;
        String clean = displayName.trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 24) clean = clean.substring(0, 24);
        rankDisplayNames.put(rank, clean);
    }
    
    /**
     * Labels are Base64-encoded so a name holding "|" or "=" cannot break the "RANK=encoded|"
     * record format.
     */
    public String serializeRankNames() {
        StringBuilder sb = new StringBuilder();
        for (ClanRank rank : ClanRank.values()) {
            sb.append(rank.name()).append("=")
              .append(Base64.getEncoder().encodeToString(getRankDisplayName(rank).getBytes(StandardCharsets.UTF_8)))
              .append("|");
        }
        return sb.toString();
    }
    
    /**
     * The split limit of 2 keeps Base64 padding "=" characters inside the encoded part instead of
     * cutting them off. Decoded labels that are blank are skipped, and any decode error ends
     * parsing, leaving the labels already read.
     */
    public void loadRankNames(String data) {
        if (data == null || data.isBlank()) return;
        try {
            for (String rankData : data.split("\\|")) {
                if (rankData.isBlank() || !rankData.contains("=")) continue;
                String[] parts = rankData.split("=", 2);
                ClanRank rank = ClanRank.valueOf(parts[0]);
                String decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                if (!decoded.isBlank()) rankDisplayNames.put(rank, decoded);
            }
        } catch (Exception ignored) {}
    }

    public String getName() { return name; } 
    public void setName(String newName) { this.name = newName; }
    public double getBankBalance() { return bankBalance; } 
    /**
     * Negative amounts are clamped to 0, so the balance is never set below zero here.
     */
    public void setBankBalance(double amount) { this.bankBalance = Math.max(0.0, amount); }
    public Map<UUID, ClanRank> getMembers() { return members; }
    
    /**
     * Ignores NaN, infinite, zero and negative amounts, so a deposit can only raise the balance.
     */
    public synchronized void deposit(double amount) { 
        if (!Double.isFinite(amount) || amount <= 0.0) return;
        this.bankBalance += amount; 
    }
    
    /**
     * All-or-nothing: with a balance of 100, withdraw(150) returns false and leaves 100, while
     * withdraw(100) empties it and returns true.
     */
    public synchronized boolean withdraw(double amount) { 
        if (!Double.isFinite(amount) || amount <= 0.0) return false;
        if (this.bankBalance >= amount) { this.bankBalance -= amount; return true; } 
        return false; 
    }
    
    /**
     * New members always start as RECRUIT, and calling this for an existing member demotes them to
     * RECRUIT.
     */
    public void addMember(UUID uuid) { this.members.put(uuid, ClanRank.RECRUIT); } 
    public void removeMember(UUID uuid) { this.members.remove(uuid); }
    public ClanRank getRank(UUID uuid) { return members.get(uuid); }
    public void setRank(UUID uuid, ClanRank rank) { this.members.put(uuid, rank); }
    public Set<String> getAllies() { return allies; }
    public Set<String> getRivals() { return rivals; }
    public String getTag() { return tag == null ? "" : tag; }
    public void setTag(String tag) { this.tag = tag == null ? "" : tag.trim(); }
    /**
     * A null or blank stored color reads back as the "&b" default.
     */
    public String getTagColor() { return tagColor == null || tagColor.isBlank() ? "&b" : tagColor; }
    public void setTagColor(String tagColor) { this.tagColor = tagColor == null || tagColor.isBlank() ? "&b" : tagColor.trim(); }
    public String getDescription() { return description == null ? "" : description; }
    /**
     * Text is trimmed and capped at 160 characters; null becomes an empty string.
     */
    public void setDescription(String description) { String value = description == null ? "" : description.trim(); this.description = value.length() > 160 ? value.substring(0, 160) : value; }
    public String getIconMaterial() { return iconMaterial == null || iconMaterial.isBlank() ? "SHIELD" : iconMaterial; }
    /**
     * Stored upper-cased in the root locale so it can be matched against enum-style material
     * names; blank falls back to "SHIELD".
     */
    public void setIconMaterial(String iconMaterial) { this.iconMaterial = iconMaterial == null || iconMaterial.isBlank() ? "SHIELD" : iconMaterial.trim().toUpperCase(Locale.ROOT); }
    public String getMotd() { return motd == null ? "" : motd; }
    public void setMotd(String motd) { String value = motd == null ? "" : motd.trim(); this.motd = value.length() > 160 ? value.substring(0, 160) : value; }
    public List<String> getMailMessages() { return mailMessages; }
    /**
     * Keeps at most 25 messages: after the 26th is added, the oldest one at index 0 is dropped.
     * Blank messages are ignored.
     */
    public void addMailMessage(String message) { if (message == null || message.isBlank()) return; mailMessages.add(message.trim()); while (mailMessages.size() > 25) mailMessages.remove(0); }
    public void clearMailMessages() { mailMessages.clear(); }
    public int getExtraMemberSlots() { return extraMemberSlots; }
    /**
     * Each extra-slot counter is clamped at zero, so adding -5 to 3 slots leaves 0 instead of -2.
     */
    public void addExtraMemberSlots(int amount) { this.extraMemberSlots = Math.max(0, this.extraMemberSlots + amount); }
    public void setExtraMemberSlots(int extraMemberSlots) { this.extraMemberSlots = Math.max(0, extraMemberSlots); }
    public int getExtraHomeSlots() { return extraHomeSlots; }
    public void addExtraHomeSlots(int amount) { this.extraHomeSlots = Math.max(0, this.extraHomeSlots + amount); }
    public void setExtraHomeSlots(int extraHomeSlots) { this.extraHomeSlots = Math.max(0, extraHomeSlots); }
    public int getExtraVaultRows() { return extraVaultRows; }
    public void addExtraVaultRows(int amount) { this.extraVaultRows = Math.max(0, this.extraVaultRows + amount); }
    public void setExtraVaultRows(int extraVaultRows) { this.extraVaultRows = Math.max(0, extraVaultRows); }
    public int getExtraAllySlots() { return extraAllySlots; }
    public void addExtraAllySlots(int amount) { this.extraAllySlots = Math.max(0, this.extraAllySlots + amount); }
    public void setExtraAllySlots(int extraAllySlots) { this.extraAllySlots = Math.max(0, extraAllySlots); }
    public int getExtraRivalSlots() { return extraRivalSlots; }
    public void addExtraRivalSlots(int amount) { this.extraRivalSlots = Math.max(0, this.extraRivalSlots + amount); }
    public void setExtraRivalSlots(int extraRivalSlots) { this.extraRivalSlots = Math.max(0, extraRivalSlots); }
    public int getTeleportDelayReduction() { return teleportDelayReduction; }
    public void addTeleportDelayReduction(int seconds) { this.teleportDelayReduction = Math.max(0, this.teleportDelayReduction + seconds); }
    public void setTeleportDelayReduction(int teleportDelayReduction) { this.teleportDelayReduction = Math.max(0, teleportDelayReduction); }
    public double getTeleportCostReductionPercent() { return teleportCostReductionPercent; }
    /**
     * Clamped to the 0–100 range: 90 plus 20 gives 100, and 10 minus 30 gives 0.
     */
    public void addTeleportCostReductionPercent(double percent) { this.teleportCostReductionPercent = Math.max(0.0, Math.min(100.0, this.teleportCostReductionPercent + percent)); }
    public void setTeleportCostReductionPercent(double percent) { this.teleportCostReductionPercent = Math.max(0.0, Math.min(100.0, percent)); }

    /**
     * Each message is Base64-encoded and followed by "|", so messages containing "|" survive the
     * round trip.
     */
    public String serializeMail() {
        StringBuilder sb = new StringBuilder();
        for (String mail : mailMessages) {
            sb.append(Base64.getEncoder().encodeToString(mail.getBytes(StandardCharsets.UTF_8))).append("|");
        }
        return sb.toString();
    }

    /**
     * Clears the list before reading, so loading null or blank data leaves no mail. A bad Base64
     * entry ends the loop, and messages decoded before it are kept; the 25-message cap is not
     * applied here.
     */
    public void loadMail(String data) {
        mailMessages.clear();
        if (data == null || data.isBlank()) return;
        try {
            for (String raw : data.split("\\|")) {
                if (raw.isBlank()) continue;
                mailMessages.add(new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    public Map<String, Location> getHomes() { return homes; }
    public Location getHome(String name) { if (name == null) return null; return homes.get(name.toLowerCase(Locale.ROOT)); }
    public void setHome(String name, Location location) { if (name == null || location == null) return; homes.put(name.toLowerCase(Locale.ROOT), location); }
    public boolean removeHome(String name) { if (name == null) return false; return homes.remove(name.toLowerCase(Locale.ROOT)) != null; }
    public Set<String> getCompletedAchievements() { return completedAchievements; }
    /**
     * Ids are compared in lower case, matching how addAchievement and loadAchievements store them.
     */
    public boolean hasAchievement(String id) { return completedAchievements.contains(id.toLowerCase(Locale.ROOT)); }
    public void addAchievement(String id) { if (id == null || id.isBlank()) return; completedAchievements.add(id.toLowerCase(Locale.ROOT)); }
    /**
     * Comma-joined with no escaping, so an id containing a comma is split into two ids when
     * loadAchievements reads it back.
     */
    public String serializeAchievements() { return String.join(",", completedAchievements); }
    public void loadAchievements(String data) { completedAchievements.clear(); if (data == null || data.isBlank()) return; for (String part : data.split(",")) if (!part.isBlank()) completedAchievements.add(part.toLowerCase(Locale.ROOT)); }

    /**
     * Each home becomes "base64name;world;x;y;z;yaw;pitch|". Homes whose location or world is null
     * are left out.
     */
    public String serializeHomes() {
        StringBuilder builder = new StringBuilder();
        for (Entry<String, Location> entry : homes.entrySet()) {
            Location loc = entry.getValue();
            if (loc == null || loc.getWorld() == null) continue;
            String encodedName = Base64.getEncoder().encodeToString(entry.getKey().getBytes(StandardCharsets.UTF_8));
            builder.append(encodedName).append(";")
                .append(loc.getWorld().getName()).append(";")
                .append(loc.getX()).append(";")
                .append(loc.getY()).append(";")
                .append(loc.getZ()).append(";")
                .append(loc.getYaw()).append(";")
                .append(loc.getPitch()).append("|");
        }
        return builder.toString();
    }

    /**
     * Each record is parsed on its own, so a record with fewer than seven fields, a world that is
     * not loaded, or a number that fails to parse drops only that home. The map is cleared first,
     * so any home that fails to load is lost from memory.
     */
    public void loadHomes(String data) {
        homes.clear();
        if (data == null || data.isBlank()) return;
        for (String rawHome : data.split("\\|")) {
            if (rawHome.isBlank()) continue;
            String[] parts = rawHome.split(";");
            if (parts.length < 7) continue;
            try {
                String name = new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8);
                World world = Bukkit.getWorld(parts[1]);
                if (world == null) continue;
                Location loc = new Location(world,
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    Double.parseDouble(parts[4]),
                    Float.parseFloat(parts[5]),
                    Float.parseFloat(parts[6]));
                homes.put(name.toLowerCase(Locale.ROOT), loc);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Relations are stored by clan name only; this object does not update the other clan's set.
     */
    public void addAlly(String clanName) { allies.add(clanName); } 
    public void removeAlly(String clanName) { allies.remove(clanName); } 
    public boolean isAlliedWith(String otherClan) { return allies.contains(otherClan); }
    public void addRival(String clanName) { rivals.add(clanName); } 
    public void removeRival(String clanName) { rivals.remove(clanName); } 
    public boolean isRivalWith(String otherClan) { return rivals.contains(otherClan); }
    public int getPrestige() { return prestige; }
    public void setPrestige(int prestige) { this.prestige = Math.max(0, prestige); }
    public void addPrestige(int amount) { this.prestige = Math.max(0, this.prestige + amount); }
    public int getEventsCompleted() { return eventsCompleted; }
    public void setEventsCompleted(int eventsCompleted) { this.eventsCompleted = Math.max(0, eventsCompleted); }
    /**
     * Unlike the setter, the increment has no lower clamp and no synchronization.
     */
    public void incrementEventsCompleted() { this.eventsCompleted++; }
    public int getPrestigePoints() { return prestigePoints; }
    public void setPrestigePoints(int value) { this.prestigePoints = Math.max(0, value); }
    public void addPrestigePoints(int amount) { this.prestigePoints = Math.max(0, this.prestigePoints + amount); }
    public int getShopVouchers() { return shopVouchers; }
    public void setShopVouchers(int value) { this.shopVouchers = Math.max(0, value); }
    public synchronized void addShopVouchers(int amount) { this.shopVouchers = Math.max(0, this.shopVouchers + amount); }
    /**
     * Returns false without changing anything when none are left; otherwise it uses one voucher
     * atomically with respect to addShopVouchers.
     */
    public synchronized boolean consumeShopVoucher() { if (shopVouchers <= 0) return false; shopVouchers--; return true; }
    public long getShieldUntil() { return shieldUntil; }
    public void setShieldUntil(long value) { this.shieldUntil = Math.max(0L, value); }
    public long getShieldCooldownUntil() { return shieldCooldownUntil; }
    public void setShieldCooldownUntil(long value) { this.shieldCooldownUntil = Math.max(0L, value); }
    
    public int getLevel() { return level; } 
    public void setLevel(int level) { this.level = level; }
    public double getXp() { return xp; } 
    public void setXp(double xp) { this.xp = xp; }
    public int getLastRewardLevel() { return lastRewardLevel; }
    /**
     * Never below 1, which matches the starting level.
     */
    public void setLastRewardLevel(int lastRewardLevel) { this.lastRewardLevel = Math.max(1, lastRewardLevel); }
    
    /**
     * Linear cost: with the default multiplier of 1000, level 3 needs 3000 XP to reach level 4.
     */
    public double getRequiredXp(VRXClans plugin) { return level * plugin.getConfig().getDouble("level-up-multiplier", 1000.0); }
    
    /**
     * Adds XP and levels up as many times as it covers, recomputing the cost after each level.
     * With a multiplier of 1000, level 1 plus 2500 XP goes to level 2 with 1500 left, because
     * level 2 needs 2000. Levelling stops at the configured max level, and a non-positive cost
     * also stops the loop. At the cap, leftover XP is set to 0. Returns true if at least one level
     * was gained.
     */
    public synchronized boolean addXp(double amount, VRXClans plugin) {
        if (!Double.isFinite(amount) || amount <= 0.0) return false;
        xp += amount; 
        boolean leveled = false; 
        double required = getRequiredXp(plugin);
        int maxLevel = Math.max(1, plugin.getConfig().getInt("prestige.max-level", 50));
        while (required > 0 && xp >= required && level < maxLevel) { 
            xp -= required; 
            level++; 
            leveled = true; 
            required = getRequiredXp(plugin); 
        }
        if (level >= maxLevel) xp = 0.0;
        return leveled;
    }
    
    /**
     * Size depends on level: 54 from the upgrade level, 27 from the unlock level, and no vault
     * below that, which returns null. Extra rows add 9 slots each but never go past 54. With
     * defaults, level 5 with 2 extra rows gives 27 + 18 = 45 slots.
     */
    public Inventory getVault(VRXClans plugin) {
        int unlockLevel = plugin.getConfig().getInt("vault-unlock-level", 3);
        int upgradeLevel = plugin.getConfig().getInt("vault-upgrade-level", 10);

        int size = 0;
        if (this.level >= upgradeLevel) {
            size = 54;
        } else if (this.level >= unlockLevel) {
            size = 27;
        }

        if (size > 0 && extraVaultRows > 0) {
            size = Math.min(54, size + (extraVaultRows * 9));
        }

        if (size == 0) return null;

        // The cache is read only when the inventory is first built; later calls reuse the live
        // inventory.
        if (vault == null) {
            vault = Bukkit.createInventory(
                null,
                size,
                ClanGUI.resolveMenuTitle(plugin, "menus.vault", "gui.title.vault"));
            loadVaultFromCache(vault);
        } else if (vault.getSize() != size) {
            Inventory newVault = Bukkit.createInventory(
                null,
                size,
                ClanGUI.resolveMenuTitle(plugin, "menus.vault", "gui.title.vault"));
            ItemStack[] oldContents = vault.getContents();
            for (int i = 0; i < Math.min(oldContents.length, newVault.getSize()); i++) {
                newVault.setItem(i, oldContents[i]);
            }
            vault = newVault;
        }
        return vault;
    }
    
    /**
     * Reads the length written by updateVaultCache, then that many objects. Objects past the
     * vault's size are still read but not placed, so a smaller vault takes the first slots. Decode
     * or stream errors are logged, and the vault keeps whatever was placed before the failure.
     */
    private void loadVaultFromCache(Inventory targetVault) {
        if (cachedVaultBase64 == null || cachedVaultBase64.isBlank()) return;
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(cachedVaultBase64));
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
            int length = dataInput.readInt();
            for (int i = 0; i < length; i++) {
                Object object = dataInput.readObject();
                if (i < targetVault.getSize() && object instanceof ItemStack item) {
                    targetVault.setItem(i, item);
                }
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Bukkit.getLogger().warning("[VRXClans] Could not load clan vault for " + name + " could not be loaded: " + e.getMessage());
        }
    }
    
    public void markVaultDirty() { vaultDirty = true; }
    public boolean isVaultDirty() { return vaultDirty; }
    public boolean isVaultInventory(Inventory inventory) { return vault != null && vault.equals(inventory); }
    /**
     * Writes the slot count and then every slot, nulls included, so loadVaultFromCache can restore
     * items to the same positions. The stream is closed before toByteArray so all buffered bytes
     * are included. On failure the old cache and the dirty flag stay unchanged.
     */
    public void updateVaultCache() {
        if (vault == null) return;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            ItemStack[] items = vault.getContents();
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) dataOutput.writeObject(item);
            dataOutput.close();
            cachedVaultBase64 = Base64.getEncoder().encodeToString(outputStream.toByteArray());
            vaultDirty = false;
        } catch (Exception e) {
            Bukkit.getLogger().warning("[VRXClans] Could not serialize clan vault for " + name + ": " + e.getMessage());
        }
    }
    public String getCachedVaultBase64() { return cachedVaultBase64; }
    public void setCachedVaultBase64(String base64) { this.cachedVaultBase64 = base64; }
    
    public Location getBaseLocation() { return baseLocation; } 
    public void setBaseLocation(Location location) { this.baseLocation = location; }
    public int getExtraClaimSlots() { return extraClaimSlots; }
    public void setExtraClaimSlots(int extraClaimSlots) { this.extraClaimSlots = Math.max(0, extraClaimSlots); }
    public void addExtraClaimSlots(int amount) { this.extraClaimSlots = Math.max(0, this.extraClaimSlots + amount); }
    public int getPurchasedRadiusBonus() { return purchasedRadiusBonus; } 
    public void addPurchasedRadiusBonus(int amount) { this.purchasedRadiusBonus += amount; }
    public void setPurchasedRadiusBonus(int amount) { this.purchasedRadiusBonus = amount; }
    
    /**
     * No base means radius 0. Otherwise it is config base + members × per-member bonus + purchased
     * bonus: with defaults, 3 members and 4 purchased gives 10 + 15 + 4 = 29.
     */
    public int getDynamicRadius(VRXClans plugin) { 
        if (baseLocation == null) return 0;
        int baseRadius = plugin.getConfig().getInt("base-base-radius", 10);
        int bonus = plugin.getConfig().getInt("base-bonus-per-member", 5);
        return baseRadius + (members.size() * bonus) + purchasedRadiusBonus; 
    }

    public boolean hasXpBooster() { return System.currentTimeMillis() < xpBooster; } 
    public boolean hasHasteBooster() { return System.currentTimeMillis() < hasteBooster; } 
    public boolean hasSpeedBooster() { return System.currentTimeMillis() < speedBooster; } 
    public boolean hasStrengthBooster() { return System.currentTimeMillis() < strengthBooster; }
    
    /**
     * Time is added from whichever is later, now or the current expiry. An expired booster gets a
     * fresh full duration, while one with 30 minutes left plus 1 hour runs for 1 hour 30 minutes.
     */
    public void addXpBooster(long millis) { xpBooster = Math.max(System.currentTimeMillis(), xpBooster) + millis; } 
    public void addHasteBooster(long millis) { hasteBooster = Math.max(System.currentTimeMillis(), hasteBooster) + millis; } 
    public void addSpeedBooster(long millis) { speedBooster = Math.max(System.currentTimeMillis(), speedBooster) + millis; } 
    public void addStrengthBooster(long millis) { strengthBooster = Math.max(System.currentTimeMillis(), strengthBooster) + millis; }
    
    /**
     * Whole hours and leftover minutes, with seconds dropped: 5430 seconds left shows h=1, m=30.
     * An expiry at or before now returns the inactive text.
     */
    public String getBoosterTimeLeft(long expiry, VRXClans plugin) {
        if (System.currentTimeMillis() >= expiry) return plugin.getLang().get("misc.booster-inactive");
        long seconds = (expiry - System.currentTimeMillis()) / 1000;
        long h = seconds / 3600; 
        long m = (seconds % 3600) / 60;
        return plugin.getLang().get(
            "misc.booster-active",
            "%h%",
            String.valueOf(h),
            "%m%",
            String.valueOf(m));
    }
    
    public long getXpBooster() { return xpBooster; } 
    public long getHasteBooster() { return hasteBooster; } 
    public long getSpeedBooster() { return speedBooster; } 
    public long getStrengthBooster() { return strengthBooster; }
    /**
     * Raw expiry setters used for loading; unlike the add methods, they do not measure from the
     * current time.
     */
    public void setXpBooster(long val) { this.xpBooster = val; } 
    public void setHasteBooster(long val) { this.hasteBooster = val; } 
    public void setSpeedBooster(long val) { this.speedBooster = val; } 
    public void setStrengthBooster(long val) { this.strengthBooster = val; }

    public long getLastUpkeepTime() { return lastUpkeepTime; }
    public void setLastUpkeepTime(long lastUpkeepTime) { this.lastUpkeepTime = lastUpkeepTime; }
    
    public int getQuestZombies() { return questZombies; } 
    public void setQuestZombies(int questZombies) { this.questZombies = questZombies; }
    /**
     * Returns the new count so the caller can compare it with a quest goal without a second,
     * unsynchronized read.
     */
    public synchronized int incrementQuestZombies() { return ++questZombies; }
    
    public int getQuestDiamonds() { return questDiamonds; } 
    public void setQuestDiamonds(int questDiamonds) { this.questDiamonds = questDiamonds; }
    public synchronized int incrementQuestDiamonds() { return ++questDiamonds; }
    
    public double getQuestMoney() { return questMoney; } 
    public void setQuestMoney(double questMoney) { this.questMoney = questMoney; }
    /**
     * Non-finite and non-positive amounts are ignored, but the current total is still returned.
     */
    public synchronized double addQuestMoney(double amount) { if (Double.isFinite(amount) && amount > 0) this.questMoney += amount; return this.questMoney; }
    
    public boolean isQuestZombiesDone() { return questZombiesDone; } 
    public void setQuestZombiesDone(boolean questZombiesDone) { this.questZombiesDone = questZombiesDone; }
    public boolean isQuestDiamondsDone() { return questDiamondsDone; } 
    public void setQuestDiamondsDone(boolean questDiamondsDone) { this.questDiamondsDone = questDiamondsDone; }
    public boolean isQuestBankDone() { return questBankDone; } 
    public void setQuestBankDone(boolean questBankDone) { this.questBankDone = questBankDone; }
    
    public long getLastQuestReset() { return lastQuestReset; } 
    public void setLastQuestReset(long lastQuestReset) { this.lastQuestReset = lastQuestReset; }

    public int getKills() { return kills; } 
    public void setKills(int kills) { this.kills = kills; }
    public synchronized int incrementKills() { return ++this.kills; }
    public int getDeaths() { return deaths; } 
    public void setDeaths(int deaths) { this.deaths = deaths; }
    public synchronized int incrementDeaths() { return ++this.deaths; }
    /**
     * With no deaths the plain kill count is returned, for example "7". Otherwise it uses two
     * decimals in the default locale, so 7 kills and 2 deaths give "3.50".
     */
    public String getKDR() { 
        if (deaths == 0) return String.valueOf(kills);
        double kdr = (double) kills / deaths; 
        return String.format("%.2f", kdr);
    }
    
    public String getActiveWar() { return activeWar; } 
    public void setActiveWar(String activeWar) { this.activeWar = activeWar; }
    public int getWarKills() { return warKills; } 
    public void setWarKills(int warKills) { this.warKills = warKills; }
    public synchronized int incrementWarKills() { return ++this.warKills; }
    public double getWarWager() { return warWager; } 
    public void setWarWager(double warWager) { this.warWager = warWager; }
    /**
     * Clears the opponent, kill count and wager together so no war stats carry over into the next
     * war.
     */
    public void resetWar() { this.activeWar = null; this.warKills = 0; this.warWager = 0.0; }

    public boolean isBaseRegen() { return baseRegen; } 
    public void setBaseRegen(boolean baseRegen) { this.baseRegen = baseRegen; }
    public boolean isBaseSaturation() { return baseSaturation; } 
    public void setBaseSaturation(boolean baseSaturation) { this.baseSaturation = baseSaturation; }
}
