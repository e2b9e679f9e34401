// Stand-in Minecraft server host for VRXClans (standin.StandInServer): the server and its console verbs; not a real server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import eu.decentsoftware.holograms.api.holograms.Hologram;

/**
 * The stand-in server. Everything a player receives is printed as "[Name] text" without colour codes, log lines as
 * "[Plugin] LEVEL message"; all printed lines are also kept for output(). The public verbs are the console's lines
 * as methods; call them and tick() from one thread, which is then the main thread.
 */
public final class StandInServer implements Server {
    private static final Set<EntityType> HOSTILE = EnumSet.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIE_VILLAGER, EntityType.SKELETON, EntityType.STRAY, EntityType.WITHER_SKELETON, EntityType.CREEPER,
            EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.ENDERMAN, EntityType.WITCH, EntityType.BLAZE, EntityType.SILVERFISH,
            EntityType.ENDERMITE, EntityType.GUARDIAN, EntityType.ELDER_GUARDIAN, EntityType.PILLAGER, EntityType.VINDICATOR,
            EntityType.EVOKER, EntityType.VEX, EntityType.RAVAGER, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.ZOGLIN, EntityType.WARDEN, EntityType.WITHER);

    private final File dir;
    private final boolean folia;
    private final Set<String> without = new LinkedHashSet<>();
    private final List<String> output = new ArrayList<>();
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager plugins;
    private final Map<String, StandInWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    /** Names of every player who ever joined this server folder, kept in usercache.txt as "uuid name" lines. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final StandInScheduler.AsyncScheduler asyncScheduler;
    private final StandInScheduler.GlobalRegionScheduler globalScheduler;
    private final StandInScheduler.RegionScheduler regionScheduler;

    /** A server in serverDir (plugins/ below it); without names built-in plugins to leave out. */
    public StandInServer(File serverDir, boolean folia, Set<String> without) {
        this.dir = serverDir.getAbsoluteFile();
        this.folia = folia;
        for (String name : without) this.without.add(name.toLowerCase(Locale.ROOT));
        this.logger = newLogger("Server");
        this.scheduler = new StandInScheduler(this);
        this.plugins = new StandInPluginManager(this);
        this.asyncScheduler = scheduler.new AsyncScheduler();
        this.globalScheduler = scheduler.new GlobalRegionScheduler();
        this.regionScheduler = scheduler.new RegionScheduler();
        Bukkit.setServer(this);
        loadUserCache();
        world("world");
        world("world_nether");
        if (folia) log(Level.INFO, "Folia mode");
        builtin("Vault", BuiltinPlugins.Vault.class);
        builtin("PlaceholderAPI", BuiltinPlugins.PlaceholderApi.class);
        builtin("DecentHolograms", BuiltinPlugins.DecentHolograms.class);
        builtin("WorldGuard", BuiltinPlugins.WorldGuardPlugin.class);
    }

    private void builtin(String name, Class<? extends Plugin> type) {
        if (without.contains(name.toLowerCase(Locale.ROOT))) return;
        try {
            plugins.load(new PluginDescriptionFile(name, "stand-in", type.getName()), StandInServer.class.getClassLoader(), true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadUserCache() {
        File file = new File(dir, "usercache.txt");
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ", 2);
                if (parts.length == 2) names.put(UUID.fromString(parts[0]), parts[1]);
            }
        } catch (IOException | IllegalArgumentException e) {
            log(Level.WARNING, "Could not read usercache.txt: " + e);
        }
    }

    private void remember(StandInPlayer p) {
        if (p.getName().equals(names.put(p.getUniqueId(), p.getName()))) return;
        try {
            Files.writeString(new File(dir, "usercache.txt").toPath(), p.getUniqueId() + " " + p.getName() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log(Level.WARNING, "Could not write usercache.txt: " + e);
        }
    }

    File getServerDir() { return dir; }
    StandInScheduler scheduler() { return scheduler; }
    public boolean isFolia() { return folia; }

    // ---- output

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) { return new ArrayList<>(output); }
    }

    public void clearOutput() {
        synchronized (output) { output.clear(); }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    static String strip(String text) { return text == null ? "null" : text.replaceAll("(?s)\u00A7.", ""); }

    /** A message a player (or the console) receives: one "[Name] text" line per line of text. */
    void deliver(String name, String message) {
        for (String line : strip(message).split("\n", -1)) print("[" + name + "] " + line);
    }

    void log(Level level, String message) { logger.log(level, message); }
    void log(Level level, String message, Throwable thrown) { logger.log(level, message, thrown); }

    /** A logger printing "[name] LEVEL message", with the stack trace of a thrown exception. */
    Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + name + "] " + r.getLevel().getName() + " " + strip(formatter.formatMessage(r)));
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) print(line);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ---- ticks

    /** Runs one tick on the calling thread. */
    public void tick() { scheduler.tick(); }

    public long currentTick() { return scheduler.currentTick(); }

    /** Runs n ticks, 50 ms apart. */
    public void waitTicks(int n) {
        for (int i = 0; i < n; i++) paced();
    }

    /** Ticks 50 ms apart until cond holds, at most maxTicks; answers cond. */
    public boolean until(BooleanSupplier cond, int maxTicks) {
        for (int i = 0; i < maxTicks && !cond.getAsBoolean(); i++) paced();
        return cond.getAsBoolean();
    }

    /** Ticks until a printed line contains text. */
    public boolean untilOutput(String text, int maxTicks) {
        return until(() -> output().stream().anyMatch(l -> l.contains(text)), maxTicks);
    }

    private void paced() {
        long start = System.nanoTime();
        tick();
        long left = 50_000_000L - (System.nanoTime() - start);
        if (left > 0) LockSupport.parkNanos(left);
    }

    // ---- plugins

    /** Loads every jar in plugins/ by its plugin.yml. */
    public void loadPlugins() {
        File folder = new File(dir, "plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (JarFile file = new JarFile(jar)) {
                    ZipEntry entry = file.getEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException("the jar has no plugin.yml");
                    try (InputStream in = file.getInputStream(entry)) { description = new PluginDescriptionFile(in); }
                }
                URL url = jar.toURI().toURL();
                plugins.load(description, new PluginLoading.PluginClassLoader(url, StandInServer.class.getClassLoader(), folia, false), false);
            } catch (Exception | LinkageError e) {
                log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", e);
            }
        }
    }

    /**
     * For tests: loads the plugin whose plugin.yml is on the thread's context class loader. Without Folia its
     * classes come from that loader (so the test can cast it); with Folia from a child-first loader over the
     * folder or jar holding that plugin.yml.
     */
    public Plugin loadClasspathPlugin() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = context.getResource("plugin.yml");
        if (url == null) throw new IllegalStateException("No plugin.yml on the class path");
        try (InputStream in = url.openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            ClassLoader loader = context;
            if (folia) {
                String s = url.toString();
                URL root = s.startsWith("jar:") ? new URL(s.substring(4, s.indexOf("!/"))) : Path.of(url.toURI()).getParent().toUri().toURL();
                loader = new PluginLoading.PluginClassLoader(root, context, true, true);
            }
            return plugins.load(description, loader, false);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugin from " + url, e);
        }
    }

    /** Enables the built-in plugins, then the loaded ones (dependencies first). */
    public void enablePlugins() { plugins.enableAll(); }

    /** Disables the plugins in reverse order and shuts the task pool down. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        log(Level.INFO, "Stopping the server");
        plugins.disableAll();
        scheduler.shutdown();
        System.out.flush();
    }

    // ---- Server

    @Override
    public BukkitScheduler getScheduler() {
        if (folia) throw new UnsupportedOperationException("Folia");
        return scheduler;
    }

    /** Folia: the asynchronous scheduler. */
    public StandInScheduler.AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    /** Folia: the global region scheduler. */
    public StandInScheduler.GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    /** Folia: the region scheduler. */
    public StandInScheduler.RegionScheduler getRegionScheduler() { return regionScheduler; }

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    /**
     * A snapshot copy is returned, so players who join or quit later do not show up in it, unlike
     * a real server, whose collection is a live unmodifiable view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }
    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    private record Offline(Server server, UUID id, String name) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    }

    /** The player when online; otherwise an offline player, with a name when the player ever joined this server folder. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(this, id, names.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> seen : names.entrySet()) if (seen.getValue().equalsIgnoreCase(name)) return new Offline(this, seen.getKey(), seen.getValue());
        // A name that never joined gets its id from StandInPlayer.offlineId with no profile
        // lookup, whereas a real server in online mode may look the name up to find the account's
        // id.
        return new Offline(this, StandInPlayer.offlineId(name), name);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }

    @Override
    public PluginCommand getPluginCommand(String name) { return plugins.command(name, false); }

    /** Runs a command line for the sender: the executor of the command or alias, or "Unknown command". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts.length == 0 ? "" : parts[0];
        String[] args = parts.length == 0 ? new String[0] : Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = plugins.command(label, true);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }
        try {
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, args)) && !command.getUsage().isEmpty()) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
            }
        } catch (Throwable t) {
            log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { deliver("Console", message); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * Every node is granted to the console here, whereas a real console is an operator that
         * still goes through permission defaults, so it is refused nodes whose plugin.yml default
         * is false.
         */
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // ---- permissions

    /** Console grants, then plugin.yml defaults (with children); an undefined node is granted to operators only. */
    boolean hasPermission(StandInPlayer p, String node) {
        Map<String, Map<String, Object>> defs = plugins.permissionDefinitions();
        Map<String, Boolean> effective = new HashMap<>();
        boolean op = p.isOp();
        defs.forEach((n, entries) -> { if (defaultApplies(entries.get("default"), op)) grant(effective, defs, n, true, 0); });
        synchronized (p.grants) { p.grants.forEach((n, v) -> grant(effective, defs, n.toLowerCase(Locale.ROOT), v, 0)); }
        String n = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(n);
        if (value != null) return value;
        Map<String, Object> def = defs.get(n);
        return def != null ? defaultApplies(def.get("default"), op) : op;
    }

    private static boolean defaultApplies(Object d, boolean op) {
        String s = d == null ? "op" : String.valueOf(d).toLowerCase(Locale.ROOT);
        return switch (s) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "!operator" -> !op;
            default -> op;
        };
    }

    /** Sets a node and its children: a child keeps its own value under a granted parent, the inverse under a denied one. */
    private static void grant(Map<String, Boolean> effective, Map<String, Map<String, Object>> defs, String node, boolean value, int depth) {
        effective.put(node, value);
        Map<String, Object> def = defs.get(node);
        if (def == null || depth > 16) return;
        Object children = def.get("children");
        if (children instanceof Map<?, ?> m) {
            m.forEach((c, v) -> grant(effective, defs, String.valueOf(c).toLowerCase(Locale.ROOT), value == !"false".equalsIgnoreCase(String.valueOf(v)), depth + 1));
        } else if (children instanceof List<?> l) {
            l.forEach(c -> grant(effective, defs, String.valueOf(c).toLowerCase(Locale.ROOT), value, depth + 1));
        }
    }

    // ---- verbs

    /** An online player, or IllegalArgumentException. */
    public StandInPlayer player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return (StandInPlayer) p;
    }

    /** A player ever seen, or a new offline one. */
    private StandInPlayer known(String name) {
        for (StandInPlayer p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return players.computeIfAbsent(StandInPlayer.offlineId(name), id -> new StandInPlayer(this, name, new Location(world("world"), 0, 64, 0)));
    }

    /** The world of that name, created if missing. */
    public World world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInWorld(name));
    }

    private World existingWorld(String name) {
        World w = getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world " + name);
        return w;
    }

    private boolean cancelled(Cancellable event) {
        if (event.isCancelled()) print("[Event] " + ((Event) event).getEventName() + " cancelled");
        return event.isCancelled();
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("No material " + name);
        return m;
    }

    /** The player joins at world 0 64 0 the first time (PlayerJoinEvent). */
    public Player join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer p = known(name);
        p.setOnline(true);
        online.add(p);
        remember(p);
        log(Level.INFO, p.getName() + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        StandInPlayer p = player(name);
        p.closeInventory();
        online.remove(p);
        p.setOnline(false);
        log(Level.INFO, p.getName() + " left the game");
    }

    public void op(String name) { known(name).setOp(true); }
    public void deop(String name) { known(name).setOp(false); }

    /** Grants (true) or denies (false) a node; its plugin.yml children follow. */
    public void perm(String name, String node, boolean value) {
        StandInPlayer p = known(name);
        synchronized (p.grants) {
            p.grants.remove(node);
            p.grants.put(node, value);
        }
    }

    /** The player types /line. */
    public void cmd(String name, String line) {
        StandInPlayer p = player(name);
        log(Level.INFO, p.getName() + " issued server command: /" + (line.startsWith("/") ? line.substring(1) : line));
        p.performCommand(line);
    }

    /** The console types line. */
    public void console(String line) { dispatchCommand(console, line); }

    /** Completions for the last word of /line, printed as "[Name] (tab) a, b". */
    public List<String> tab(String name, String line) {
        StandInPlayer p = player(name);
        List<String> result = completions(p, line.startsWith("/") ? line.substring(1) : line);
        deliver(p.getName(), "(tab) " + String.join(", ", result));
        return result;
    }

    private List<String> completions(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            String start = line.toLowerCase(Locale.ROOT);
            return plugins.labels().stream().filter(l -> !l.contains(":") && l.startsWith(start)).sorted().toList();
        }
        String label = line.substring(0, space);
        String[] args = line.substring(space + 1).split(" ", -1);
        PluginCommand command = plugins.command(label, true);
        if (command == null || (command.getPermission() != null && !sender.hasPermission(command.getPermission()))) return List.of();
        List<String> result = null;
        if (command.getTabCompleter() != null) {
            try {
                result = command.getTabCompleter().onTabComplete(sender, command, label, args);
            } catch (Throwable t) {
                log(Level.SEVERE, "Exception while tab completing '" + line + "'", t);
                return List.of();
            }
        }
        if (result == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            result = online.stream().map(StandInPlayer::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        return new ArrayList<>(result);
    }

    /** The player chats: a line starting with / is a command; otherwise AsyncPlayerChatEvent, then its format. */
    public void chat(String name, String text) { chat(player(name), text); }

    void chat(StandInPlayer p, String text) {
        if (text.startsWith("/")) {
            cmd(p.getName(), text.substring(1));
            return;
        }
        // The event is marked asynchronous but is fired on the calling thread, which is the
        // ticking main thread; a real server fires player chat from a separate thread, so
        // listeners here never run off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(online));
        plugins.callEvent(event);
        if (cancelled(event)) return;
        String line;
        try {
            line = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
        } catch (IllegalFormatException e) {
            log(Level.WARNING, "Bad chat format: " + event.getFormat(), e);
            return;
        }
        print("[Chat] " + strip(line));
        for (Player r : event.getRecipients()) r.sendMessage(line);
    }

    /** InventoryClickEvent on the open view at a raw slot; unless cancelled a plain pickup, place, swap or shift-move. Answers whether it was cancelled. */
    public boolean click(String name, int rawSlot, String clickType) {
        StandInPlayer p = player(name);
        ClickType type = ClickType.valueOf(clickType.toUpperCase(Locale.ROOT));
        InventoryView view = p.getOpenInventory();
        if (view.getInventory(rawSlot) == null) throw new IllegalArgumentException("Slot " + rawSlot + " is outside the open view");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, p.cursor);
        plugins.callEvent(event);
        if (cancelled(event)) return true;
        applyClick(p, view, rawSlot, type);
        return false;
    }

    /**
     * Only shift clicks and plain left and right clicks move items; any other click type, such as
     * number keys, drop or double click, fires the event but leaves the slots and the cursor
     * unchanged, unlike a real server.
     */
    private static void applyClick(StandInPlayer p, InventoryView view, int rawSlot, ClickType type) {
        Inventory inv = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = p.cursor;
        if (type.isShiftClick()) {
            if (current == null) return;
            Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current.clone());
            inv.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else if (type == ClickType.LEFT || type == ClickType.RIGHT) {
            boolean right = type == ClickType.RIGHT;
            if (cursor == null) {
                if (current == null) return;
                int take = right ? (current.getAmount() + 1) / 2 : current.getAmount();
                ItemStack taken = current.clone();
                taken.setAmount(take);
                p.cursor = taken;
                if (take >= current.getAmount()) inv.setItem(slot, null); else current.setAmount(current.getAmount() - take);
            } else if (current == null || current.isSimilar(cursor)) {
                int have = current == null ? 0 : current.getAmount();
                int move = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                if (move <= 0) return;
                ItemStack placed = cursor.clone();
                placed.setAmount(have + move);
                inv.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - move);
                if (cursor.getAmount() <= 0) p.cursor = null;
            } else {
                inv.setItem(slot, cursor);
                p.cursor = current;
            }
        }
    }

    /** Puts an item in a slot of the open view as a left click with it on the cursor would. Answers whether the click was cancelled. */
    public boolean put(String name, int rawSlot, String material, int amount) {
        StandInPlayer p = player(name);
        ItemStack previous = p.cursor;
        p.cursor = new ItemStack(material(material), amount);
        try {
            boolean cancelled = click(name, rawSlot, "LEFT");
            if (!cancelled && p.cursor != null) p.getInventory().addItem(p.cursor);
            return cancelled;
        } finally {
            p.cursor = previous;
        }
    }

    /** InventoryDragEvent over one raw slot with what is on the cursor; unless cancelled the cursor is placed there. */
    public boolean drag(String name, int rawSlot) {
        StandInPlayer p = player(name);
        InventoryView view = p.getOpenInventory();
        if (view.getInventory(rawSlot) == null) throw new IllegalArgumentException("Slot " + rawSlot + " is outside the open view");
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        newItems.put(rawSlot, p.cursor == null ? null : p.cursor.clone());
        InventoryDragEvent event = new InventoryDragEvent(view, newItems);
        plugins.callEvent(event);
        if (cancelled(event)) return true;
        if (p.cursor != null) applyClick(p, view, rawSlot, ClickType.LEFT);
        return false;
    }

    /** Drags an item that is first put on the cursor; what stays on the cursor goes into the player's inventory. */
    public boolean drag(String name, int rawSlot, String material, int amount) {
        StandInPlayer p = player(name);
        ItemStack previous = p.cursor;
        p.cursor = new ItemStack(material(material), amount);
        try {
            boolean cancelled = drag(name, rawSlot);
            if (!cancelled && p.cursor != null) p.getInventory().addItem(p.cursor);
            return cancelled;
        } finally {
            p.cursor = previous;
        }
    }

    /** Closes the open menu (InventoryCloseEvent). */
    public void close(String name) { player(name).closeInventory(); }

    /** Prints and answers the open view's top inventory: a title line, then "slot MATERIAL xAMOUNT "name" lore: ...". */
    public List<String> inv(String name) {
        StandInPlayer p = player(name);
        InventoryView view = p.getOpenInventory();
        List<String> lines = new ArrayList<>();
        lines.add("[" + p.getName() + "] (inv) " + strip(view.getTitle()) + " (" + view.getTopInventory().getSize() + " slots"
                + (p.hasMenuOpen() ? ")" : ", no menu open)"));
        lines.addAll(describe(view.getTopInventory()));
        lines.forEach(this::print);
        return lines;
    }

    /** Prints and answers the player's own 36 slots and the cursor. */
    public List<String> items(String name) {
        StandInPlayer p = player(name);
        List<String> lines = new ArrayList<>();
        lines.add("[" + p.getName() + "] (items)");
        lines.addAll(describe(p.getInventory()));
        if (p.cursor != null) lines.add("  cursor " + describe(p.cursor));
        lines.forEach(this::print);
        return lines;
    }

    private static List<String> describe(Inventory inv) {
        List<String> lines = new ArrayList<>();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) lines.add("  " + i + " " + describe(contents[i]));
        return lines;
    }

    private static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) s.append(" \"").append(strip(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) s.append(" lore: ").append(strip(String.join(" | ", meta.getLore())));
        return s.toString();
    }

    /** Puts items into the player's inventory; a display name may use & colour codes. */
    public void give(String name, String material, int amount, String displayName) {
        StandInPlayer p = player(name);
        ItemStack item = new ItemStack(material(material), amount);
        if (displayName != null && !displayName.isBlank()) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            item.setItemMeta(meta);
        }
        if (!p.getInventory().addItem(item).isEmpty()) log(Level.WARNING, p.getName() + "'s inventory is full");
    }

    private BuiltinPlugins.Vault vault() {
        if (plugins.getPlugin("Vault") instanceof BuiltinPlugins.Vault v && v.isEnabled()) return v;
        throw new IllegalStateException("Vault is not present");
    }

    /** Prints and answers the player's balance. */
    public double money(String name) {
        StandInPlayer p = known(name);
        double balance = vault().economy().getBalance(p);
        print("[Vault] " + p.getName() + " has " + balance);
        return balance;
    }

    public void money(String name, double amount) {
        StandInPlayer p = known(name);
        vault().setBalance(p.getUniqueId(), amount);
        print("[Vault] " + p.getName() + " now has " + amount);
    }

    public void tp(String name, String world, double x, double y, double z) {
        StandInPlayer p = player(name);
        Location from = p.getLocation();
        p.teleport(new Location(existingWorld(world), x, y, z, from.getYaw(), from.getPitch()));
    }

    /** PlayerMoveEvent to x y z in the same world; applied unless cancelled. Answers whether it was cancelled. */
    public boolean move(String name, double x, double y, double z) {
        StandInPlayer p = player(name);
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        plugins.callEvent(event);
        if (cancelled(event)) return true;
        p.teleport(event.getTo());
        return false;
    }

    /** The block is set, then BlockPlaceEvent; a cancelled placement is undone. Answers whether it was cancelled. */
    public boolean place(String name, String material, int x, int y, int z) {
        StandInPlayer p = player(name);
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material before = block.getType();
        block.setType(material(material));
        if (cancelled(callAndReturn(new BlockPlaceEvent(block, p)))) {
            block.setType(before);
            return true;
        }
        return false;
    }

    /** BlockBreakEvent; the block becomes AIR unless cancelled. Answers whether it was cancelled. */
    public boolean breakBlock(String name, int x, int y, int z) { return breakBlock(name, x, y, z, null); }

    /** As breakBlock, with the block first set to a natural one (no metadata added) when natural is given. */
    public boolean breakBlock(String name, int x, int y, int z, String natural) {
        StandInPlayer p = player(name);
        Block block = p.getWorld().getBlockAt(x, y, z);
        if (natural != null) block.setType(material(natural));
        if (cancelled(callAndReturn(new BlockBreakEvent(block, p)))) return true;
        block.setType(Material.AIR);
        return false;
    }

    /** PlayerInteractEvent on the block. Answers whether it was cancelled. */
    public boolean use(String name, int x, int y, int z) {
        StandInPlayer p = player(name);
        return cancelled(callAndReturn(new PlayerInteractEvent(p, p.getWorld().getBlockAt(x, y, z))));
    }

    private <E extends Event> E callAndReturn(E event) {
        plugins.callEvent(event);
        return event;
    }

    private Entity victim(StandInPlayer near, String victim) {
        Player p = getPlayerExact(victim);
        return p != null ? p : spawn(EntityType.valueOf(victim.toUpperCase(Locale.ROOT)), near.getLocation());
    }

    private StandInEntity spawn(EntityType type, Location at) {
        return HOSTILE.contains(type) ? new StandInEntity.Hostile(this, UUID.randomUUID(), type, at) : new StandInEntity(this, UUID.randomUUID(), type, at);
    }

    /** EntityDamageByEntityEvent from the player to an online player or a new entity of a type. Answers whether it was cancelled. */
    public boolean attack(String name, String victim) {
        StandInPlayer p = player(name);
        return cancelled(callAndReturn(new EntityDamageByEntityEvent(p, victim(p, victim))));
    }

    /** EntityDamageEvent on the player. Answers whether it was cancelled. */
    public boolean damage(String name) {
        return cancelled(callAndReturn(new EntityDamageEvent(player(name))));
    }

    /** EntityDeathEvent of an online player or of a new entity of a type, with the player as killer. */
    public void kill(String name, String victim) {
        StandInPlayer killer = player(name);
        Entity target = victim(killer, victim);
        if (target instanceof StandInEntity e) e.killer = killer;
        plugins.callEvent(new EntityDeathEvent((StandInEntity) target));
        if (!(target instanceof Player)) ((StandInEntity) target).valid = false;
        log(Level.INFO, target.getName() + " was slain by " + killer.getName());
    }

    /** Prints and answers the player's potion effects: "TYPE level N, T ticks". */
    public List<String> effects(String name) {
        StandInPlayer p = player(name);
        List<String> lines = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) {
            lines.add("[" + p.getName() + "] (effect) " + e.getType().getName() + " level " + (e.getAmplifier() + 1) + ", " + e.getDuration() + " ticks");
        }
        if (lines.isEmpty()) lines.add("[" + p.getName() + "] (effect) none");
        lines.forEach(this::print);
        return lines;
    }

    /** Prints and answers the online players with their tab-list names. */
    public List<String> list() {
        List<String> lines = new ArrayList<>();
        lines.add("[Server] " + online.size() + " online");
        for (StandInPlayer p : online) lines.add("  " + p.getName() + " | " + strip(p.getPlayerListName()));
        lines.forEach(this::print);
        return lines;
    }

    /** Replaces %identifier_params% through the registered expansions; prints and answers the text. */
    public String papi(String name, String text) {
        if (!(plugins.getPlugin("PlaceholderAPI") instanceof BuiltinPlugins.PlaceholderApi papi) || !papi.isEnabled()) throw new IllegalStateException("PlaceholderAPI is not present");
        String result = papi.setPlaceholders(getPlayerExact(name), text);
        print("[PlaceholderAPI] " + strip(result));
        return result;
    }

    /** Prints and answers the holograms: "id world x y z", then their lines. */
    public List<String> holograms() {
        if (!(plugins.getPlugin("DecentHolograms") instanceof BuiltinPlugins.DecentHolograms dh)) throw new IllegalStateException("DecentHolograms is not present");
        List<String> lines = new ArrayList<>();
        lines.add("[DecentHolograms] " + dh.holograms().size() + " holograms");
        for (Hologram h : dh.holograms().values()) {
            Location l = h.getLocation();
            lines.add("  " + h.getName() + " " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
            for (String line : h.getLines()) lines.add("    " + strip(line));
        }
        lines.forEach(this::print);
        return lines;
    }

    /** A WorldGuard cuboid region over the full height. */
    public void region(String id, String world, int x1, int z1, int x2, int z2) {
        if (!(plugins.getPlugin("WorldGuard") instanceof BuiltinPlugins.WorldGuardPlugin wg)) throw new IllegalStateException("WorldGuard is not present");
        ProtectedRegion region = new ProtectedRegion(id, existingWorld(world).getName(), x1, z1, x2, z2);
        wg.regions().add(region);
        print("[WorldGuard] region " + region);
    }

    // ---- console lines

    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    /** Handles one console line (see STANDIN.md); "wait N" runs N ticks here, "stop" stops the server. */
    public void runLine(String line) {
        String t = line.strip();
        if (t.isEmpty() || t.startsWith("#")) return;
        String[] w = t.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "op" -> op(w[1]);
                case "deop" -> deop(w[1]);
                case "perm" -> perm(w[1], w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                case "cmd" -> cmd(w[1], rest(t, 2));
                case "console" -> console(rest(t, 1));
                case "tab" -> tab(w[1], rest(line, 2));
                case "chat" -> chat(w[1], rest(t, 2));
                case "click" -> click(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : "LEFT");
                case "drag" -> {
                    if (w.length > 3) drag(w[1], Integer.parseInt(w[2]), w[3], w.length > 4 ? Integer.parseInt(w[4]) : 1);
                    else drag(w[1], Integer.parseInt(w[2]));
                }
                case "close" -> close(w[1]);
                case "put" -> put(w[1], Integer.parseInt(w[2]), w[3], w.length > 4 ? Integer.parseInt(w[4]) : 1);
                case "inv" -> inv(w[1]);
                case "items" -> items(w[1]);
                case "give" -> {
                    boolean counted = w.length > 3 && w[3].matches("\\d+");
                    give(w[1], w[2], counted ? Integer.parseInt(w[3]) : 1, rest(t, counted ? 4 : 3));
                }
                case "money" -> {
                    if (w.length > 2) money(w[1], Double.parseDouble(w[2])); else money(w[1]);
                }
                case "tp" -> tp(w[1], w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                case "move" -> move(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "place" -> place(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                case "break" -> breakBlock(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), w.length > 5 ? w[5] : null);
                case "use" -> use(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                case "attack" -> attack(w[1], w[2]);
                case "damage" -> damage(w[1]);
                case "kill" -> kill(w[1], w[2]);
                case "effects" -> effects(w[1]);
                case "list" -> list();
                case "papi" -> papi(w[1], rest(t, 2));
                case "holograms" -> holograms();
                case "region" -> region(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]));
                case "world" -> world(w[1]);
                case "wait" -> waitTicks(Integer.parseInt(w[1]));
                case "stop" -> stop();
                default -> log(Level.WARNING, "Unknown console line: " + t);
            }
        } catch (RuntimeException e) {
            log(Level.WARNING, "Console line failed: " + t + " (" + e + ")");
        }
    }
}
