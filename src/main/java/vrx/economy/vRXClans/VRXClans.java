/*
 * Main plugin class. On enable it writes the default config and language files, loads the GUI
 * theme, requires a Vault economy provider and registers commands, then connects to the database
 * off the server thread with retries. Once connected, a ClanManager loads clans asynchronously,
 * and only after that does startRuntime wire the optional integrations, the event listener and the
 * repeating timers for boosters, upkeep, quest resets, top cache and auto-save. The static
 * instance and economy, and the managers held in fields, reach the rest of the plugin through
 * getters; clanManager and hologramManager stay null until startup reaches them. On disable a
 * final save is queued and the database write queue is flushed within a timeout.
 */
package vrx.economy.vRXClans;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VRXClans extends JavaPlugin {

    /**
     * Set at the very start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static VRXClans instance;
    /**
     * Stays null when setupEconomy fails, and in that case the plugin disables itself before
     * creating any other manager.
     */
    private static Economy econ = null;
    private ClanManager clanManager;
    private FileConfiguration guiConfig;
    private LanguageManager languageManager;

    private DatabaseManager databaseManager;
    private HologramManager hologramManager;
    private SchedulerAdapter scheduler;

    @Override
    public void onEnable() {
        instance = this;
        scheduler = new SchedulerAdapter(this);
        getLogger().info("VRX Clans startet...");

        // Written before the first getConfig(), so a fresh install loads the new config.yml. Existing
        // files are kept; the addDefault values still answer for keys missing from config.yml.
        saveDefaultConfig();
        getConfig().addDefault("auto-save-interval", 10);
        getConfig().addDefault("season-reward", 50000.0);

        // Sprachdateien generieren
        saveResource("Languages/en_US.yml", false);
        saveResource("Languages/de_DE.yml", false);
        // Both language files are copied with replace set to false, so copies already on disk,
        // edited or not, are kept across restarts.
        this.languageManager = new LanguageManager(this);

        // Runs after the config is set up because the theme name comes from the gui-theme key.
        loadGuiTheme();

        // Returning here leaves databaseManager null, so onDisable skips the final save and the
        // flush.
        if (!setupEconomy()) {
            getLogger().severe("Vault economy not found! Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Only constructed here; the connection is opened later in initializeDatabaseAttempt, and
        // getClanManager returns null until that succeeds.
        this.databaseManager = new DatabaseManager(this);

        // Register commands before the asynchronous database startup finishes.
        new CloudCommandBootstrap(this).register();

        // Keep the server thread free while connecting to the database.
        initializeDatabaseAsync();
    }

    private void initializeDatabaseAsync() {
        // At least one attempt. The delay is converted to ticks at 20 per second with a floor of
        // 20: the default 5 seconds gives 100 ticks, and 0 seconds is raised to 20.
        final int maxAttempts = Math.max(1, getConfig().getInt("database.startup-retry-attempts", 3));
        final long retryDelayTicks = Math.max(20L, getConfig().getLong("database.startup-retry-delay-seconds", 5L) * 20L);

        getLogger().info("Initializing database asynchronously...");
        initializeDatabaseAttempt(1, maxAttempts, retryDelayTicks);
    }

    /**
     * Each attempt calls connect on an async thread. Success hops to the global thread, while
     * failure either schedules the next attempt after retryDelayTicks or disables the plugin. With
     * 3 attempts, failures on attempts 1 and 2 reschedule and a failure on attempt 3 disables.
     */
    private void initializeDatabaseAttempt(int attempt, int maxAttempts, long retryDelayTicks) {
        // Ends the retry chain when the plugin was disabled or shut down while a delayed attempt
        // was waiting.
        if (!isEnabled() || databaseManager == null || databaseManager.isShuttingDown()) {
            return;
        }

        scheduler.runAsync(() -> {
            try {
                databaseManager.connect();

                // Bukkit may run async tasks even during plugin disable. Re-check the lifecycle
                // on the next Bukkit/global tick before creating any dependent managers or timers.
                scheduler.runGlobal(() -> {
                    if (!isEnabled() || databaseManager.isShuttingDown()) {
                        return;
                    }

                    getLogger().info("Database initialized successfully" + (attempt > 1 ? " after " + attempt + " attempts." : "."));
                    // The manager is created on the global thread only after the lifecycle
                    // re-check, so no clan state exists if the plugin stopped meanwhile.
                    this.clanManager = new ClanManager(this, databaseManager);
                    getLogger().info("Loading clan data from the database...");

                    // startRuntime runs only after a successful load; a failed load disables the
                    // plugin instead of running without clan data.
                    clanManager.loadClansAsync(this::startRuntime, () -> {
                        getLogger().severe("Clan data could not be loaded safely. Disabling VRX Clans to prevent data loss.");
                        if (isEnabled()) {
                            getServer().getPluginManager().disablePlugin(this);
                        }
                    });
                });
            } catch (Exception e) {
                // A failure caused by shutdown is dropped with no retry and no log.
                if (!isEnabled() || databaseManager.isShuttingDown()) {
                    return;
                }

                if (attempt < maxAttempts) {
                    getLogger().warning("Database initialization attempt " + attempt + "/" + maxAttempts + " failed: " + e.getMessage());
                    // Converts ticks back to seconds for the log, so 100 ticks prints 5.
                    getLogger().warning("Retrying database initialization in " + (retryDelayTicks / 20L) + " seconds without blocking the server thread.");
                    scheduler.runGlobalDelayed(() -> initializeDatabaseAttempt(attempt + 1, maxAttempts, retryDelayTicks), retryDelayTicks);
                } else {
                    getLogger().severe("Could not initialize the database after " + maxAttempts + " attempt(s). Disabling VRX Clans.");
                    getLogger().severe("Last database error: " + e.getMessage());
                    // This catch runs on the async thread, so disablePlugin is handed to the
                    // global thread.
                    scheduler.runGlobal(() -> {
                        if (isEnabled()) {
                            getServer().getPluginManager().disablePlugin(this);
                        }
                    });
                }
            }
        });
    }

    private void startRuntime() {
        // Guards against a late callback after disable or a failed load, since this method starts
        // timers that use clanManager.
        if (!isEnabled() || clanManager == null || !clanManager.isLoaded()) {
            return;
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ClanExpansion(this).register();
            getLogger().info("PlaceholderAPI found! Placeholders have been enabled.");
        }

        // The hologram timer first runs after 200 ticks and then every 6000 ticks; on Folia the
        // manager is never created and getHologramManager stays null.
        if (Bukkit.getPluginManager().getPlugin("DecentHolograms") != null && !scheduler.isFolia()) {
            this.hologramManager = new HologramManager(this);
            scheduler.runGlobalTimer(() -> hologramManager.updateHolograms(), 200L, 6000L);
            getLogger().info("DecentHolograms found! Leaderboards enabled.");
        } else if (Bukkit.getPluginManager().getPlugin("DecentHolograms") != null) {
            getLogger().warning("DecentHolograms integration is disabled on Folia because the configured DecentHolograms dependency is not guaranteed to be region-thread safe.");
        } else {
            getLogger().info("DecentHolograms not found. Leaderboards disabled.");
        }

        // The listener is registered only once clans are loaded.
        getServer().getPluginManager().registerEvents(new ClanListener(this), this);

        // Booster- und Basis-Effekte
        scheduler.runGlobalTimer(() -> {
            // Every 60 ticks, each online player's work moves onto that player's entity scheduler.
            // Effects last 100 ticks, longer than the 60-tick period, so they are renewed before
            // they run out. Amplifier 1 is level II and 0 is level I.
            for(Player p : Bukkit.getOnlinePlayers()) {
                scheduler.runEntity(p, () -> {
                // The player may have left between the global loop and the entity task.
                if (!p.isOnline()) return;
                Clan clan = clanManager.getClanByPlayer(p);
                if (clan == null) return;

                if (clan.hasHasteBooster()) p.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, 100, 1, false, false));
                if (clan.hasSpeedBooster()) p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1, false, false));
                if (clan.hasStrengthBooster()) p.addPotionEffect(new PotionEffect(PotionEffectType.INCREASE_DAMAGE, 100, 0, false, false));

                Location base = clan.getBaseLocation();
                // The world is compared first because Location.distanceSquared throws when the two
                // locations are in different worlds.
                if (base != null && base.getWorld() != null && base.getWorld().equals(p.getWorld())) {
                    double distSq = base.distanceSquared(p.getLocation());
                    int radius = clan.getDynamicRadius(this);
                    // Compares squared values to avoid a square root. A radius of 20 accepts any
                    // squared distance up to 400.
                    if (distSq <= (radius * radius)) {
                        if (clan.isBaseRegen()) p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0, false, false));
                        if (clan.isBaseSaturation()) p.addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, 100, 0, false, false));
                    }
                }
                });
            }
        }, 20L, 60L);

        // Upkeep & Quest-Reset
        scheduler.runGlobalTimer(() -> {
            // This timer first runs after 1200 ticks and then every 12000. Config values are
            // reread on each run, so a reload takes effect without a restart. 24 hours becomes 24
            // × 3600 × 1000 = 86,400,000 ms.
            long current = System.currentTimeMillis();
            double upkeepCost = getConfig().getDouble("upkeep-cost", 500.0);
            long upkeepInterval = getConfig().getLong("upkeep-interval-hours", 24) * 3600L * 1000L;
            boolean dropLevel = getConfig().getBoolean("upkeep-penalty-level-drop", true);
            long questInterval = getConfig().getLong("quests.reset-interval-hours", 24) * 3600L * 1000L;

            for (Clan clan : clanManager.getClans().values()) {
                // Upkeep is skipped entirely when the cost or the interval is 0 or less. The
                // timestamp is set before the withdrawal, so an unpaid period is not charged again
                // on the next run.
                if (upkeepCost > 0 && upkeepInterval > 0 && (current - clan.getLastUpkeepTime() >= upkeepInterval)) {
                    clan.setLastUpkeepTime(current);
                    if (clan.withdraw(upkeepCost)) {
                        clanBroadcast(clan, languageManager.get("audit.upkeep-paid", "%amount%", String.valueOf(upkeepCost)));
                    } else {
                        // Withdrawal failed: the bank is emptied, and the level drops by one only
                        // when the penalty is on and the level is above 1. A level-1 clan just
                        // gets the bank-empty message.
                        clan.setBankBalance(0);
                        if (dropLevel && clan.getLevel() > 1) {
                            clan.setLevel(clan.getLevel() - 1);
                            clanBroadcast(clan, languageManager.get("audit.upkeep-level-penalty", "%level%", String.valueOf(clan.getLevel())));
                        } else {
                            clanBroadcast(clan, languageManager.get("audit.upkeep-bank-empty"));
                        }
                    }
                }
                if (current - clan.getLastQuestReset() >= questInterval) {
                    // Progress counters and done flags for all three quests are reset together and
                    // stamped with the same time.
                    clan.setLastQuestReset(current);
                    clan.setQuestZombies(0); clan.setQuestDiamonds(0); clan.setQuestMoney(0);
                    clan.setQuestZombiesDone(false); clan.setQuestDiamondsDone(false); clan.setQuestBankDone(false);
                    clanBroadcast(clan, languageManager.get("msg.quests-reset"));
                }
            }
        }, 1200L, 12000L);


        // Top-Cache wird regelmäßig aktualisiert.
        long topRefreshTicks = Math.max(20L, getConfig().getLong("top-cache-refresh-seconds", 60L) * 20L);
        // The refresh period has a floor of 20 ticks; the default 60 seconds gives 1200 ticks, and
        // the first run comes after 100 ticks.
        scheduler.runGlobalTimer(() -> {
            if (clanManager != null) clanManager.refreshTopCache();
        }, 100L, topRefreshTicks);

        // A value of 0 or less turns auto-save off. 10 minutes gives 10 × 60 × 20 = 12000 ticks,
        // used as both the first delay and the period.
        int autoSaveMinutes = getConfig().getInt("auto-save-interval", 10);
        if (autoSaveMinutes > 0) {
            long autoSaveTicks = autoSaveMinutes * 60L * 20L;
            scheduler.runGlobalTimer(() -> {
                if (clanManager != null && clanManager.isLoaded()) {
                    clanManager.saveClansAsync();
                    getLogger().info("Auto-save: Clan snapshot queued for background persistence.");
                }
            }, autoSaveTicks, autoSaveTicks);
        }

        getLogger().info("Scheduler mode: " + (scheduler.isFolia() ? "Folia regionized" : "Bukkit/Spigot/Paper legacy"));
        getLogger().info("VRX Clans fully initialized and ready.");
    }

    @Override
    public void onDisable() {
        // Nothing is queued when clan data never finished loading.
        if (clanManager != null && clanManager.isLoaded() && databaseManager != null) {
            // Queue a final save; the write queue is flushed below with the configured timeout.
            clanManager.queueFinalSave();
        }

        if (databaseManager != null) {
            // The timeout is at least one second; the default 15 gives 15000 ms.
            long timeoutMillis = Math.max(1L, getConfig().getLong("database.shutdown-flush-timeout-seconds", 15L)) * 1000L;
            databaseManager.shutdownWriteQueue(timeoutMillis);
        }

        getLogger().info("VRX Clans stopped. Pending database writes were flushed before shutdown.");
    }

    // --- WORLDGUARD INTEGRATION (DYNAMISCH) ---
    public boolean isLocationInWorldGuardRegion(Location loc) {
        // Returns false without calling into WorldGuard when that plugin is absent.
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) return false;
        return checkWorldGuardInternal(loc);
    }

    /**
     * True when the location lies in any region at all, whatever it is. A NoClassDefFoundError or
     * any exception also yields false.
     */
    private boolean checkWorldGuardInternal(Location loc) {
        try {
            com.sk89q.worldguard.protection.regions.RegionContainer container = com.sk89q.worldguard.WorldGuard.getInstance().getPlatform().getRegionContainer();
            com.sk89q.worldguard.protection.regions.RegionQuery query = container.createQuery();
            com.sk89q.worldguard.protection.ApplicableRegionSet set = query.getApplicableRegions(com.sk89q.worldedit.bukkit.BukkitAdapter.adapt(loc));
            return !set.getRegions().isEmpty();
        } catch (Exception | NoClassDefFoundError e) { return false; }
    }

    // --- DISCORD WEBHOOK ---
    public void sendDiscordWebhook(String eventType, String... replacements) {
        // The URL is read on every call, so a config reload changes or disables the webhook.
        String url = getConfig().getString("discord.webhook-url");
        if (url == null || url.isEmpty() || url.equals("YOUR_WEBHOOK_URL_HERE")) return;

        // WICHTIG: Asynchron ausführen, damit der Server nicht lagt!
        scheduler.runAsync(() -> {
            try {
                // Titel und Text aus der Sprachdatei laden
                String title = ChatColor.stripColor(languageManager.get("discord." + eventType + "-title", replacements)).replace("\\", "\\\\").replace("\"", "\\\"");
                String desc = ChatColor.stripColor(languageManager.get("discord." + eventType + "-desc", replacements)).replace("\\", "\\\\").replace("\"", "\\\"");

                // JSON für den Embed erstellen
                int colorCode = 0;
                if (eventType.equals("creation")) colorCode = 5814783;
                else if (eventType.equals("levelup")) colorCode = 0xFFD700;
                else if (eventType.equals("war")) colorCode = 0xFF0000;

                String json = "{\"embeds\":[{\"title\":\"" + title + "\",\"description\":\"" + desc + "\",\"color\":" + colorCode + "}]}";
                // Control characters can only come from title and desc; JSON needs them escaped.
                json = Pattern.compile("\\p{Cntrl}").matcher(json).replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("User-Agent", "VRXClans");
                connection.setDoOutput(true);

                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // Reading the response code completes the exchange; its value is not used.
                connection.getResponseCode();
            } catch (Exception e) {
                getLogger().warning("Discord Webhook Error: " + e.getMessage());
            }
        });
    }

    // --- LEVEL-UP SYSTEM ---
    public void handleClanLevelUps(Clan clan) {
        // Rewards every level from lastRewardLevel + 1 up to the current level. With a
        // lastRewardLevel of 2 and level 5, levels 3, 4 and 5 are announced and rewarded; a second
        // call then finds 6 > 5 and returns.
        if (clan == null) return;

        int from = Math.max(1, clan.getLastRewardLevel() + 1);
        int to = clan.getLevel();
        if (from > to) return;

        for (int level = from; level <= to; level++) {
            announceLevelUp(clan, level);
            applyLevelReward(clan, level);
        }

        // Stored after the loop, so repeated calls never reward a level twice; achievements are
        // evaluated once after all levels.
        clan.setLastRewardLevel(to);
        clanManager.evaluateAchievements(clan);
    }

    private void announceLevelUp(Clan clan, int level) {
        // The vault messages are sent only when the announced level equals these values exactly.
        int unlockLvl = getConfig().getInt("vault-unlock-level", 3);
        int upgradeLvl = getConfig().getInt("vault-upgrade-level", 10);

        for (Player p : Bukkit.getOnlinePlayers()) {
            Clan pClan = clanManager.getClanByPlayer(p);
            // Clans are matched by name.
            if (pClan != null && pClan.getName().equals(clan.getName())) {
                scheduler.runEntity(p, () -> {
                    if (!p.isOnline()) return;
                    p.sendTitle(languageManager.get("msg.level-up-title"), languageManager.get("msg.level-up-sub", "%level%", String.valueOf(level)), 10, 70, 20);
                    p.sendMessage(languageManager.get("msg.level-up-chat", "%level%", String.valueOf(level)));
                    if (level == unlockLvl) p.sendMessage(languageManager.get("msg.level-vault-unlock"));
                    if (level == upgradeLvl) p.sendMessage(languageManager.get("msg.level-vault-upgrade"));
                });
            }
        }

        // One webhook per level, so a jump of three levels sends three.
        if (getConfig().getBoolean("discord.enable-levelup", true)) {
            sendDiscordWebhook("levelup", "%clan%", clan.getName(), "%level%", String.valueOf(level));
        }
    }

    private void applyLevelReward(Clan clan, int level) {
        // Rewards are read from level-rewards.<level>; a level without that section gets none, but
        // its announcement has already been sent.
        String base = "level-rewards." + level;
        if (!getConfig().isConfigurationSection(base)) return;

        // Deposited and logged only when positive.
        double bankReward = getConfig().getDouble(base + ".bank", 0.0D);
        if (bankReward > 0.0D) {
            clan.deposit(bankReward);
            clanManager.logClanEvent(clan, ClanLogEntry.LogType.LEVEL_REWARD, "System", "ClanBank", bankReward, "Level " + level + " Belohnung");
        }

        String message = getConfig().getString(base + ".message", "");
        // Placeholders are replaced before the & color codes are translated; %bank% shows the
        // double as written, such as 5000.0.
        if (message != null && !message.isBlank()) {
            clanBroadcast(clan, ChatColor.translateAlternateColorCodes('&', message
                    .replace("%clan%", clan.getName())
                    .replace("%level%", String.valueOf(level))
                    .replace("%bank%", String.valueOf(bankReward))));
        }

        // Each command runs as the console on the global thread, with placeholders filled in
        // first.
        for (String command : getConfig().getStringList(base + ".commands")) {
            String parsed = command
                    .replace("%clan%", clan.getName())
                    .replace("%level%", String.valueOf(level))
                    .replace("%bank%", String.valueOf(bankReward));
            scheduler.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed));
        }
    }

    public void reloadPluginConfigs() {
        // The config is reloaded first so that loadGuiTheme reads the new gui-theme value.
        reloadConfig();
        loadGuiTheme();
        languageManager.reload();
    }

    /**
     * The default theme is copied from the jar. Other themes start as an empty file. Bundled
     * gui_default.yml values fill any missing keys as a fallback and are not written into the
     * theme's file.
     */
    private void loadGuiTheme() {
        String theme = getConfig().getString("gui-theme", "default");
        // The theme name maps to gui_<theme>.yml in the data folder; the theme dark gives
        // gui_dark.yml.
        File guiFile = new File(getDataFolder(), "gui_" + theme + ".yml");

        if (!guiFile.exists()) {
            if (theme.equalsIgnoreCase("default")) {
                saveResource("gui_default.yml", false);
            } else {
                // For themed overrides, create an empty YAML file. Defaults are loaded below.
                guiFile.getParentFile().mkdirs();
                try {
                    // createNewFile returns false when the file already exists, so the warning
                    // appears only if the file is still missing.
                    if (!guiFile.createNewFile() && !guiFile.exists()) {
                        getLogger().warning("Could not create GUI theme file: " + guiFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    getLogger().warning("Could not create GUI theme file " + guiFile.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        }

        guiConfig = YamlConfiguration.loadConfiguration(guiFile);

        // The bundled defaults are attached even to the default theme, so keys added to the
        // bundled file reach existing installs.
        try (InputStreamReader reader = new InputStreamReader(getResource("gui_default.yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            guiConfig.setDefaults(defaults);
            guiConfig.options().copyDefaults(false);
            // Getters given a fallback (getInt(path, -1)) skip the defaults, so missing keys are
            // also filled in memory. The theme file itself is left as it is.
            for (String key : defaults.getKeys(true)) {
                // Only leaf keys are copied, since each leaf of a section is copied on its own.
                // Passing null as the fallback skips the defaults, so only values absent from the
                // theme itself are filled.
                if (!defaults.isConfigurationSection(key) && guiConfig.get(key, null) == null) guiConfig.set(key, defaults.get(key));
            }
        } catch (Exception e) {
            getLogger().warning("Could not load bundled GUI defaults: " + e.getMessage());
        }
    }

    public void clanBroadcast(Clan clan, String message) {
        // Members are looked up by UUID and offline ones are skipped; each message is sent on that
        // player's entity scheduler.
        for (UUID uuid : clan.getMembers().keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                scheduler.runEntity(p, () -> {
                    if (p.isOnline()) p.sendMessage(message);
                });
            }
        }
    }

    public void runForPlayer(Player player, Runnable task) {
        // A null player or task is ignored.
        if (player == null || task == null) return;
        scheduler.runEntity(player, task);
    }

    public void broadcast(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> {
                if (player.isOnline()) player.sendMessage(message);
            });
        }
    }

    public FileConfiguration getGuiConfig() { return guiConfig; }
    public LanguageManager getLang() { return languageManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public HologramManager getHologramManager() { return hologramManager; }

    // --- VAULT ECONOMY ---
    private boolean setupEconomy() {
        // False when Vault is missing or no economy provider is registered.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        econ = rsp.getProvider();
        return econ != null;
    }

    public SchedulerAdapter getSchedulerAdapter() { return scheduler; }
    public ClanManager getClanManager() { return clanManager; }
    public static VRXClans getInstance() { return instance; }
    public static Economy getEconomy() { return econ; }
}
