package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * Test helper: the stand-in server in a temporary folder with VRXClans loaded from the test class
 * path, started the way the server starts it, and a few short-hands for the verbs the tests use.
 */
final class TestServer implements AutoCloseable {
    final Path dir;
    final YamlConfiguration config;
    private final Set<String> without = new HashSet<>();
    private boolean folia;
    private boolean fresh;
    StandInServer server;
    VRXClans plugin;

    TestServer(Path dir) {
        this.dir = dir;
        File file = configFile();
        if (file.exists()) {
            config = YamlConfiguration.loadConfiguration(file);
        } else {
            config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        }
    }

    File dataFolder() { return dir.resolve("plugins/VRXClans").toFile(); }
    private File configFile() { return new File(dataFolder(), "config.yml"); }

    /** Sets a config.yml value before the start. */
    TestServer set(String path, Object value) { config.set(path, value); return this; }
    TestServer folia() { folia = true; return this; }
    /** Starts as a fresh install: no config.yml is written before the start. */
    TestServer fresh() { fresh = true; return this; }
    TestServer without(String plugin) { without.add(plugin); return this; }

    /** A started server with config.yml values given as path, value pairs. */
    static TestServer started(Path dir, Object... settings) {
        TestServer server = new TestServer(dir);
        for (int i = 0; i < settings.length; i += 2) server.set((String) settings[i], settings[i + 1]);
        return server.start();
    }

    /** Starts the server and waits until the plugin says it is ready. */
    TestServer start() {
        boot();
        assertTrue(server.untilOutput("VRX Clans fully initialized and ready.", 600), "the plugin did not finish enabling");
        return this;
    }

    /** Starts the server without waiting for the plugin. */
    TestServer boot() {
        try {
            if (!fresh) config.save(configFile());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server = new StandInServer(dir.toFile(), folia, without);
        org.bukkit.plugin.Plugin loaded = server.loadClasspathPlugin();
        server.enablePlugins();
        plugin = folia ? null : (VRXClans) loaded;
        return this;
    }

    /** Stops the server (a final save is flushed) and starts it again in the same folder. */
    TestServer restart() {
        server.stop();
        TestServer next = new TestServer(dir);
        next.folia = folia;
        next.without.addAll(without);
        return next.start();
    }

    @Override
    public void close() {
        if (server != null) server.stop();
    }

    ClanManager manager() { return plugin.getClanManager(); }
    Clan clan(String name) { return manager().getClanByName(name); }

    Player join(String name) {
        Player player = server.join(name);
        ticks(2);
        return player;
    }

    /** A player types /line; the tasks it schedules get a few ticks to run. */
    void cmd(String name, String line) {
        server.cmd(name, line);
        ticks(3);
    }

    void console(String line) {
        server.console(line);
        ticks(3);
    }

    /** Runs ticks without pacing: scheduled tasks run, wall-clock time hardly passes. */
    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Ticks (paced) until the condition holds. */
    boolean until(java.util.function.BooleanSupplier condition) {
        return server.until(condition, 200);
    }

    /** The language text of a key as a player sees it, colour codes removed. */
    String text(String key, String... replacements) {
        return ChatColor.stripColor(plugin.getLang().get(key, replacements));
    }

    /** Whether the player has received a line containing the text. */
    boolean got(String name, String text) {
        String prefix = "[" + name + "] ";
        return server.output().stream().anyMatch(l -> l.startsWith(prefix) && l.contains(text));
    }

    /** Whether the player has received the language message. */
    boolean gotMsg(String name, String key, String... replacements) {
        return got(name, text(key, replacements).trim());
    }

    void assertGot(String name, String key, String... replacements) {
        assertTrue(gotMsg(name, key, replacements), () -> name + " did not get " + key + ": " + text(key, replacements)
                + "\n" + String.join("\n", tail(40)));
    }

    List<String> tail(int lines) {
        List<String> out = server.output();
        return out.subList(Math.max(0, out.size() - lines), out.size());
    }

    void clearOutput() { server.clearOutput(); }

    /** Gives money and creates a clan led by the player. */
    Clan createClan(String player, String clanName) {
        if (server.getPlayerExact(player) == null) join(player);
        server.money(player, 1_000_000);
        cmd(player, "clan create " + clanName);
        Clan clan = clan(clanName);
        assertTrue(clan != null, () -> "clan " + clanName + " was not created\n" + String.join("\n", tail(20)));
        return clan;
    }

    /** Saves everything through the write queue and waits for it. */
    void save() { manager().saveClansSync(); }
}
