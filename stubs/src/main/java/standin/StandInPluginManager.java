// Stand-in Minecraft server host for VRXClans (standin.StandInPluginManager): plugins, listeners, services and commands; not a real server.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded plugins in load order, their @EventHandler methods, registered services and plugin.yml commands. */
final class StandInPluginManager implements PluginManager, ServicesManager {
    private record Loaded(Plugin plugin, PluginLoading.Init init, boolean builtin) {}

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final Map<String, Loaded> loaded = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Plugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = Collections.synchronizedMap(new LinkedHashMap<>());

    StandInPluginManager(StandInServer server) { this.server = server; }

    /** Constructs the plugin's main class, registers its plugin.yml commands and calls onLoad. */
    Plugin load(PluginDescriptionFile description, ClassLoader loader, boolean builtin) throws ReflectiveOperationException {
        String name = description.getName();
        if (loaded.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException("A plugin named " + name + " is already loaded");
        File dataFolder = new File(server.getServerDir(), "plugins/" + name);
        PluginLoading.Init init = new PluginLoading.Init(server, description, dataFolder, loader, server.newLogger(name), new AtomicBoolean());
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        JavaPlugin plugin = PluginLoading.construct(init, main);
        loaded.put(name.toLowerCase(Locale.ROOT), new Loaded(plugin, init, builtin));
        description.getCommands().forEach((commandName, entries) -> registerCommand(plugin, commandName, entries));
        if (!builtin) server.log(Level.INFO, "Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while loading " + description.getFullName(), t);
        }
        return plugin;
    }

    private void registerCommand(Plugin plugin, String name, Map<String, Object> entries) {
        PluginCommand command = new PluginCommand(name, plugin);
        // Only usage, permission and aliases are read from plugin.yml here, and the aliases only
        // become extra labels; Bukkit also applies the description and permission-message and sets
        // the aliases on the command itself.
        command.setUsage(entries.get("usage") == null ? "" : String.valueOf(entries.get("usage")));
        if (entries.get("permission") != null) command.setPermission(String.valueOf(entries.get("permission")));
        Object aliases = entries.get("aliases");
        List<String> aliasList = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                : aliases == null ? List.of() : List.of(String.valueOf(aliases));
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        commands.put(prefix + name.toLowerCase(Locale.ROOT), command);
        for (String alias : aliasList) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            commands.put(prefix + alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** The command for a label or alias; null when unknown, or when enabledOnly and its plugin is not enabled. */
    PluginCommand command(String label, boolean enabledOnly) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        return command == null || (enabledOnly && !command.getPlugin().isEnabled()) ? null : command;
    }

    /** Labels of the enabled plugins' commands. */
    List<String> labels() {
        synchronized (commands) {
            return commands.entrySet().stream().filter(e -> e.getValue().getPlugin().isEnabled()).map(Map.Entry::getKey).toList();
        }
    }

    /** The plugin.yml permission definitions of all loaded plugins, by lower-cased node. */
    Map<String, Map<String, Object>> permissionDefinitions() {
        Map<String, Map<String, Object>> defs = new LinkedHashMap<>();
        for (Loaded l : loadedList()) {
            l.plugin.getDescription().getPermissions().forEach((node, entries) -> defs.putIfAbsent(node.toLowerCase(Locale.ROOT), entries));
        }
        return defs;
    }

    private List<Loaded> loadedList() {
        synchronized (loaded) { return new ArrayList<>(loaded.values()); }
    }

    /** Built-in plugins first, then the others with their dependencies before them; a missing depend leaves a plugin off. */
    void enableAll() {
        List<Loaded> pending = new ArrayList<>();
        for (Loaded l : loadedList()) {
            if (l.builtin) enable(l); else pending.add(l);
        }
        while (!pending.isEmpty()) {
            Set<String> waiting = new HashSet<>();
            for (Loaded l : pending) waiting.add(l.plugin.getName().toLowerCase(Locale.ROOT));
            Loaded next = pending.get(0);
            for (Loaded l : pending) {
                Set<String> needs = new LinkedHashSet<>(l.plugin.getDescription().getDepend());
                needs.addAll(l.plugin.getDescription().getSoftDepend());
                if (needs.stream().noneMatch(n -> waiting.contains(n.toLowerCase(Locale.ROOT)))) { next = l; break; }
            }
            pending.remove(next);
            enable(next);
        }
    }

    private void enable(Loaded l) {
        if (l.init.enabled().get()) return;
        PluginDescriptionFile d = l.plugin.getDescription();
        for (String dependency : d.getDepend()) {
            Plugin p = getPlugin(dependency);
            if (p == null || !p.isEnabled()) {
                server.log(Level.SEVERE, "Could not enable " + d.getFullName() + ": missing dependency " + dependency);
                return;
            }
        }
        if (!l.builtin) server.log(Level.INFO, "Enabling " + d.getFullName());
        l.init.enabled().set(true);
        enabledOrder.add(l.plugin);
        try {
            // Neither PluginEnableEvent nor, in disablePlugin, PluginDisableEvent is fired by this
            // stub, unlike Bukkit, which calls them when a plugin is enabled and disabled.
            l.plugin.onEnable();
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while enabling " + d.getFullName(), t);
            disablePlugin(l.plugin);
        }
    }

    void disableAll() {
        List<Plugin> order = new ArrayList<>(enabledOrder);
        Collections.reverse(order);
        for (Plugin p : order) disablePlugin(p);
    }

    /** onDisable, then its tasks are cancelled and its listeners, services and command executors dropped. */
    @Override
    public void disablePlugin(Plugin plugin) {
        Loaded l = loaded.get(plugin.getName().toLowerCase(Locale.ROOT));
        if (l == null || l.plugin != plugin || !l.init.enabled().getAndSet(false)) return;
        boolean builtin = l.builtin;
        if (!builtin) server.log(Level.INFO, "Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.scheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        services.removeIf(s -> s.getPlugin() == plugin);
        synchronized (commands) {
            for (PluginCommand c : commands.values()) {
                if (c.getPlugin() == plugin) { c.setExecutor(null); c.setTabCompleter(null); }
            }
        }
        enabledOrder.remove(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        // Lookup ignores case here; Bukkit's getPlugin matches the plugin name exactly.
        Loaded l = loaded.get(name.toLowerCase(Locale.ROOT));
        return l == null ? null : l.plugin;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws a plain
        // IllegalStateException, so a catch for the Bukkit type will not see it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Every handler whose parameter type fits the event, LOWEST to MONITOR, in registration order within a priority. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made here; Bukkit throws IllegalStateException when a synchronous
        // event is called off the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.log(Level.SEVERE, "Could not call " + h.method, e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit fires ServiceRegisterEvent on each registration, and ServiceUnregisterEvent when
        // services are dropped; this stub fires neither.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        }
        return (RegisteredServiceProvider<T>) best;
    }
}
