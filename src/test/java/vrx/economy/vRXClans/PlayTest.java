/*
 * End-to-end scenarios run against a TestServer started in a fresh temporary folder: each test
 * starts the plugin with its own config pairs and drives players through commands, chat, block,
 * combat and inventory events. It advances ticks so timers can run, then checks player messages,
 * clan state, holograms, potion effects, placeholders or HTTP bodies. The server and the optional
 * local HTTP server are kept in fields so the shared teardown can close both after every test,
 * even a failed one. A restart replaces the field, so later calls reach the new instance.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class PlayTest {
    /**
     * JUnit gives each test a fresh folder, so database and config files never carry over between
     * scenarios.
     */
    @TempDir Path dir;
    TestServer t;
    /**
     * Only the Discord test sets this; it stays null elsewhere, so teardown skips it.
     */
    HttpServer http;

    @AfterEach
    void stop() {
        if (t != null) t.close();
        // A zero delay stops the HTTP server at once, without waiting for open exchanges.
        if (http != null) http.stop(0);
    }

    /** Starts with config pairs: path, value, path, value... */
    private TestServer start(Object... config) {
        t = new TestServer(dir);
        // Pairs are read only while a value follows a path, so an odd trailing element is ignored;
        // a path that is not a String fails the cast.
        for (int i = 0; i + 1 < config.length; i += 2) t.set((String) config[i], config[i + 1]);
        return t.start();
    }

    private void joinClan(String player, String clan) {
        t.join(player);
        // Creating a clan needs a leader, so the console forcejoin puts an extra player into an
        // existing clan; the repository and placeholder tests show such players start as RECRUIT.
        t.console("clanadmin forcejoin " + clan + " " + player);
    }

    /**
     * The lines are joined into one string so a single contains check can match a line anywhere in
     * the list.
     */
    private String holograms() { return String.join("\n", t.server.holograms()); }

    private String effects(String name) { return String.join("\n", t.server.effects(name)); }

    @Test
    @DisplayName("J35 clanadmin spy: clan chat of another clan reaches the spy until it is switched off")
    void spy() {
        start();
        t.createClan("Alice", "Red");
        t.createClan("Bob", "Blue");
        t.server.op("Bob");
        // The same command toggles: this first call turns spying on, and the second call below
        // turns it off.
        t.cmd("Bob", "clanadmin spy");
        t.assertGot("Bob", "admin.spy-on");
        // The "@c" prefix routes the rest of the message to Alice's clan chat; Bob is in Blue, so
        // he can only see it as a spy.
        t.server.chat("Alice", "@c first secret");
        t.ticks(3);
        assertTrue(t.got("Bob", "[Spy] [Red] Alice » first secret"));
        t.cmd("Bob", "clanadmin spy");
        t.server.chat("Alice", "@c second secret");
        t.ticks(3);
        assertFalse(t.got("Bob", "second secret"));
    }

    @Test
    @DisplayName("J36 setholo kills|level|bank: holograms refreshed by timer, restored after a restart")
    void leaderboards() {
        start();
        Clan red = t.createClan("Alice", "Red");
        t.server.op("Alice");
        t.server.tp("Alice", "world", 10, 70, 20);
        t.cmd("Alice", "clanadmin setholo kills");
        t.assertGot("Alice", "runtime.msg-080", "%v1%", "kills");
        // The setholo command accepts kills and bank, but hearts is not a board type and is
        // answered with msg-079.
        t.cmd("Alice", "clanadmin setholo bank");
        t.cmd("Alice", "clanadmin setholo hearts");
        t.assertGot("Alice", "runtime.msg-079");
        // A hologram entry holds its name followed by the caller's world and position as doubles.
        assertTrue(holograms().contains("vrxclans_kills world 10.0 70.0 20.0"));
        assertTrue(holograms().contains("#1 Red » 0 Kills"));
        // Clan values change only after the first 250 ticks, and then 6000 more ticks pass, so the
        // repeating refresh must pick up 7 kills and 250.0 in the bank.
        t.ticks(250);
        red.setKills(7);
        red.deposit(250);
        t.ticks(6000);
        assertTrue(holograms().contains("#1 Red » 7 Kills"));
        assertTrue(holograms().contains("#1 Red » 250.0$"));
        // restart returns a new TestServer; reassigning the field keeps teardown and later calls
        // on the running instance.
        t = t.restart();
        // Straight after the restart the saved boards are not yet spawned; they return within 201
        // ticks, and the level board, which was never set, stays absent.
        assertFalse(holograms().contains("vrxclans_kills"));
        t.ticks(201);
        assertTrue(holograms().contains("vrxclans_kills world 10.0 70.0 20.0"));
        assertTrue(holograms().contains("#1 Red » 7 Kills"));
        assertFalse(holograms().contains("vrxclans_level"));
    }

    @Test
    @DisplayName("J39 setlevel and addxp: level-up titles and messages, level rewards (bank, message, console command)")
    void levelUps() {
        // The level-2 rewards are 100.0 to the bank, a templated message, and a console command
        // that adds 7 more, so the bank ends at 107.0.
        start("level-rewards.2.bank", 100.0, "level-rewards.2.message", "&a%clan% got %bank% at %level%",
                "level-rewards.2.commands", List.of("clanadmin eco %clan% add 7"));
        Clan red = t.createClan("Alice", "Red");
        t.console("clanadmin setlevel Red 2");
        t.ticks(3);
        // "(title)" marks a recorded title, with the title and subtitle separated by "|".
        assertTrue(t.got("Alice", "(title) LEVEL UP! | Your clan is now level 2"));
        t.assertGot("Alice", "msg.level-up-chat", "%level%", "2");
        assertTrue(t.got("Alice", "Red got 100.0 at 2"));
        assertEquals(107.0, red.getBankBalance());
        // Adding 3500 XP at level 2 ends on level 3 with 1500 left over, so the step to level 3
        // used 2000.
        t.console("clanadmin addxp Red 3500");
        t.ticks(3);
        assertEquals(3, red.getLevel());
        assertEquals(1500.0, red.getXp());
        t.assertGot("Alice", "msg.level-vault-unlock");
        // Dropping to level 1 and rising to 2 again must not pay the level-2 rewards a second
        // time, so the bank stays at 107.0.
        t.console("clanadmin setlevel Red 1");
        t.console("clanadmin setlevel Red 2");
        assertEquals(107.0, red.getBankBalance());
    }

    @Test
    @DisplayName("J45 join shows the clan MOTD and the mail count")
    void joinMessages() {
        start();
        t.createClan("Alice", "Red");
        t.cmd("Alice", "clan motd set Meet at spawn");
        t.cmd("Alice", "clan mail send Bring iron");
        t.cmd("Alice", "clan mail send Bring gold");
        t.server.quit("Alice");
        // Earlier output is cleared so the asserts below can only match what the rejoin sent.
        t.clearOutput();
        t.join("Alice");
        // The MOTD and the mail count of 2 (from two sends) arrive after the join, within 20
        // ticks.
        t.ticks(20);
        t.assertGot("Alice", "runtime.msg-098", "%v1%", "Meet at spawn");
        t.assertGot("Alice", "runtime.msg-099", "%v1%", "2");
    }

    @Test
    @DisplayName("J46 base protection: place, break and use in another clan's base radius are refused; bypass passes")
    void baseProtection() {
        start();
        t.createClan("Alice", "Red");
        t.cmd("Alice", "clan setbase");
        t.createClan("Bob", "Blue");
        // place, breakBlock and use return true when the event was cancelled; 5,64,5 lies inside
        // Red's base radius and 40,64,40 lies outside it.
        assertTrue(t.server.place("Bob", "STONE", 5, 64, 5));
        t.assertGot("Bob", "msg.base-protected", "%clan%", "Red");
        assertTrue(t.server.breakBlock("Bob", 5, 64, 5, "STONE"));
        assertTrue(t.server.use("Bob", 5, 64, 5));
        assertFalse(t.server.place("Bob", "STONE", 40, 64, 40));
        // A member of the owning clan may build inside its own base.
        assertFalse(t.server.place("Alice", "STONE", 5, 64, 6));
        // With the bypass permission, the same break that was refused above goes through.
        t.server.perm("Bob", "vrxclans.admin.bypass", true);
        assertFalse(t.server.breakBlock("Bob", 5, 64, 5, "STONE"));
    }

    @Test
    @DisplayName("J47 breaking blocks gives XP (doubled by the booster, none for placed diamond ore), diamond quest, MINE contract")
    void mining() {
        start("quests.diamonds.target", 2, "quests.diamonds.reward-xp", 50.0, "contracts.definitions.diamond-miners.target", 2);
        Clan red = t.createClan("Alice", "Red");
        // Stone gives 1 XP; with the booster the next stone gives 2, so the total reaches 3.0.
        t.server.breakBlock("Alice", 1, 60, 1, "STONE");
        assertEquals(1.0, red.getXp());
        red.addXpBooster(60_000);
        t.server.breakBlock("Alice", 1, 60, 1, "STONE");
        assertEquals(3.0, red.getXp());
        // Diamond ore that a player placed gives neither XP nor quest progress when it is broken.
        t.server.place("Alice", "DIAMOND_ORE", 2, 60, 2);
        t.server.breakBlock("Alice", 2, 60, 2);
        assertEquals(3.0, red.getXp());
        assertEquals(0, red.getQuestDiamonds());
        t.cmd("Alice", "clan contract start diamond-miners");
        // Two naturally generated ores meet both the quest target and the contract target of 2:
        // the quest is done, the contract is cleared, and the bank reaches 5000.0.
        t.server.breakBlock("Alice", 3, 60, 3, "DIAMOND_ORE");
        t.server.breakBlock("Alice", 3, 60, 3, "DIAMOND_ORE");
        t.ticks(3);
        assertTrue(red.isQuestDiamondsDone());
        t.assertGot("Alice", "msg.quest-completed", "%quest%", t.text("quests.name-diamonds"), "%reward%", "50.0");
        assertNull(t.manager().getContractService().getActive(red));
        assertEquals(5000.0, red.getBankBalance());
    }

    @Test
    @DisplayName("J48 kills: player kills count kills, deaths and XP; monster kills give XP, zombie quest and KILL contract")
    void kills() {
        start("quests.zombies.target", 2, "contracts.definitions.zombie-hunters.target", 2);
        Clan red = t.createClan("Alice", "Red");
        Clan blue = t.createClan("Bob", "Blue");
        // A player kill counts a kill for Red, a death for Blue and 10 XP; a skeleton adds 5 XP,
        // and a cow adds nothing.
        t.server.kill("Alice", "Bob");
        assertEquals(1, red.getKills());
        assertEquals(1, blue.getDeaths());
        assertEquals(10.0, red.getXp());
        t.server.kill("Alice", "SKELETON");
        assertEquals(15.0, red.getXp());
        t.server.kill("Alice", "COW");
        assertEquals(15.0, red.getXp());
        t.cmd("Alice", "clan contract start zombie-hunters");
        // Zombies count for both the quest and the zombie-hunters contract, each with a target of
        // 2; the second zombie ends both, and Red is then left with an XP booster.
        t.server.kill("Alice", "ZOMBIE");
        assertEquals(1, red.getQuestZombies());
        t.server.kill("Alice", "ZOMBIE");
        t.ticks(3);
        assertTrue(red.isQuestZombiesDone());
        assertNull(t.manager().getContractService().getActive(red));
        assertTrue(red.hasXpBooster());
    }

    @Test
    @DisplayName("J49 disable-friendly-fire and disable-ally-fire cancel PvP inside the clan and with allies")
    void friendlyFire() {
        // The new-clan shield is turned off so it cannot cancel the attacks; the two fire toggles
        // are then read live from the config on each hit.
        start("shield.new-clan.enabled", false);
        Clan red = t.createClan("Alice", "Red");
        joinClan("Carol", "Red");
        t.createClan("Bob", "Blue");
        t.createClan("Dave", "Green");
        red.addAlly("Blue");
        // attack returns true when the hit was cancelled; with both toggles off, clan mates and
        // allies can still be hit.
        assertFalse(t.server.attack("Alice", "Carol"));
        assertFalse(t.server.attack("Alice", "Bob"));
        t.plugin.getConfig().set("disable-friendly-fire", true);
        t.plugin.getConfig().set("disable-ally-fire", true);
        assertTrue(t.server.attack("Alice", "Carol"));
        t.assertGot("Alice", "msg.ff-friendly");
        assertTrue(t.server.attack("Alice", "Bob"));
        t.assertGot("Alice", "msg.ff-ally");
        // Dave's clan Green is neither a clan mate nor an ally, so even with both toggles on the
        // hit goes through.
        assertFalse(t.server.attack("Alice", "Dave"));
    }

    @Test
    @DisplayName("J50 chat \"@c text\" goes to the clan only; other chat is public")
    void clanChat() {
        start();
        t.createClan("Alice", "Red");
        joinClan("Carol", "Red");
        t.createClan("Bob", "Blue");
        // Clan chat reaches every Red member, including the sender, but not Bob and not the output
        // recorded as "Chat"; plain chat below reaches everyone.
        t.server.chat("Alice", "@c hidden plan");
        t.ticks(3);
        assertTrue(t.got("Carol", "[Red] Alice » hidden plan"));
        assertTrue(t.got("Alice", "[Red] Alice » hidden plan"));
        assertFalse(t.got("Bob", "hidden plan"));
        assertFalse(t.got("Chat", "hidden plan"));
        t.server.chat("Alice", "hello all");
        assertTrue(t.got("Bob", "hello all"));
    }

    @Test
    @DisplayName("J51 boosters give haste, speed and strength; base regeneration and saturation only near the base")
    void effectsTimer() {
        start();
        Clan red = t.createClan("Alice", "Red");
        t.cmd("Alice", "clan setbase");
        red.addHasteBooster(60_000);
        red.addSpeedBooster(60_000);
        red.addStrengthBooster(60_000);
        red.setBaseRegen(true);
        red.setBaseSaturation(true);
        // After 61 ticks, the effect timer must have applied all five effects while Alice stands
        // at her base.
        t.ticks(61);
        String near = effects("Alice");
        for (String e : new String[] {"FAST_DIGGING level 2", "SPEED level 2", "INCREASE_DAMAGE level 1", "REGENERATION level 1", "SATURATION level 1"}) {
            assertTrue(near.contains(e), e);
        }
        // At 500,500 Alice is out of base range: the boosters still apply, but base regeneration
        // does not.
        t.server.tp("Alice", "world", 500, 64, 500);
        t.ticks(120);
        String far = effects("Alice");
        assertTrue(far.contains("SPEED level 2"));
        assertFalse(far.contains("REGENERATION"));
    }

    @Test
    @DisplayName("J52 upkeep every upkeep-interval-hours: paid from the bank, level drop when it cannot pay; quests reset")
    void upkeep() {
        // With a one-hour interval, and both clans marked as last paid two hours ago, the first
        // upkeep run is already overdue.
        start("upkeep-interval-hours", 1);
        Clan red = t.createClan("Alice", "Red");
        Clan blue = t.createClan("Bob", "Blue");
        long past = System.currentTimeMillis() - 2 * 3600_000L;
        // Level 3 with only 200 in the bank cannot pay, so the level drops to 2 and the bank
        // empties; Blue pays 500 from 800, leaving 300.
        red.setLevel(3);
        red.setLastRewardLevel(3);
        red.setLastUpkeepTime(past);
        red.setBankBalance(200);
        red.setQuestZombies(4);
        // A last quest reset of 0 forces a quest reset on the same pass, which sets the zombie
        // count back to 0.
        red.setLastQuestReset(0);
        blue.setLastUpkeepTime(past);
        blue.setBankBalance(800);
        // 1201 ticks give the upkeep timer time to run once.
        t.ticks(1201);
        assertEquals(2, red.getLevel());
        assertEquals(0.0, red.getBankBalance());
        t.assertGot("Alice", "audit.upkeep-level-penalty", "%level%", "2");
        assertEquals(300.0, blue.getBankBalance());
        t.assertGot("Bob", "audit.upkeep-paid", "%amount%", "500.0");
        assertEquals(0, red.getQuestZombies());
        t.assertGot("Alice", "msg.quests-reset");
        // Another 12000 ticks, well short of the one-hour interval, must not charge again, because
        // the last upkeep time was renewed.
        t.ticks(12000);
        assertEquals(300.0, blue.getBankBalance());
    }

    @Test
    @DisplayName("J54 PlaceholderAPI placeholders of the vrxclans expansion")
    void placeholders() {
        start();
        Clan red = t.createClan("Alice", "Red");
        joinClan("Carol", "Red");
        t.cmd("Alice", "clan tag RDX");
        t.cmd("Alice", "clan sethome");
        t.cmd("Alice", "clan setbase");
        red.deposit(250);
        // All placeholders go into one string separated by "|", so a single comparison checks them
        // all.
        String all = "%vrxclans_has_clan%|%vrxclans_name%|%vrxclans_level%|%vrxclans_rank%|%vrxclans_tag%|%vrxclans_tag_color%|"
                + "%vrxclans_homes%|%vrxclans_achievements%|%vrxclans_members%|%vrxclans_bank%|%vrxclans_radius%";
        // Ja and Nein are the has_clan values; homes reads 1 after sethome, members reads 2 after
        // the forcejoin, and radius reads 20.
        assertEquals("Ja|Red|1|LEADER|RDX|&b|1|0|2|250.0|20", t.server.papi("Alice", all));
        assertEquals("RECRUIT", t.server.papi("Carol", "%vrxclans_rank%"));
        t.join("Nobody");
        // A player with no clan gets Nein, and "-" for the clan name.
        assertEquals("Nein -", t.server.papi("Nobody", "%vrxclans_has_clan% %vrxclans_name%"));
    }

    @Test
    @DisplayName("J55 Discord webhook: creation, level-up and war win are POSTed as JSON")
    void discord() throws Exception {
        Queue<String> bodies = new ConcurrentLinkedQueue<>();
        // Port 0 binds a free port; the webhook URL below is built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", ex -> {
            // Each request is stored as method, Content-Type and body on one line, so the asserts
            // check all three at once.
            bodies.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with a length of -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        start("discord.webhook-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook",
                "shield.new-clan.enabled", false, "war-kill-target", 1);
        Clan red = t.createClan("Alice", "Red");
        Clan blue = t.createClan("Bob", "Blue");
        red.deposit(1000);
        blue.deposit(1000);
        t.console("clanadmin setlevel Red 2");
        t.cmd("Alice", "clan war Blue 1000");
        t.cmd("Bob", "clan war accept");
        t.server.kill("Alice", "Bob");
        // Four posts are awaited: two clan foundings, the level up and the war win. The concurrent
        // queue and the polling wait allow the handler to record them off the test thread.
        assertTrue(t.until(() -> bodies.size() >= 4), bodies::toString);
        String all = String.join("\n", bodies);
        assertTrue(all.contains("POST application/json {\"embeds\":[{\"title\":\"New clan founded\",\"description\":\"The clan Red was founded by Alice.\",\"color\":5814783}]}"), all);
        assertTrue(all.contains("{\"title\":\"Clan level up\",\"description\":\"The clan Red reached level 2!\",\"color\":16766720}"), all);
        assertTrue(all.contains("{\"title\":\"War won\",\"description\":\"Red won against Blue and receives 2000.0$.\",\"color\":16711680}"), all);
    }

    @Test
    @DisplayName("J56 Folia: regionized scheduler, hologram timer off, commands, delayed base teleport and booster effects")
    void folia() {
        // base-teleport-delay 1 delays the base teleport, and folia() starts the plugin under the
        // regionized scheduler, where the hologram integration is off.
        t = new TestServer(dir).set("base-teleport-delay", 1).folia().start();
        assertTrue(t.server.untilOutput("Scheduler mode: Folia regionized", 1));
        assertTrue(t.server.untilOutput("DecentHolograms integration is disabled on Folia", 1));
        t.join("Alice");
        t.server.money("Alice", 100_000);
        t.server.op("Alice");
        t.cmd("Alice", "clan create Red");
        t.cmd("Alice", "clan setbase");
        t.cmd("Alice", "clan deposit 20000");
        t.cmd("Alice", "clanadmin setholo kills");
        assertTrue(t.got("Alice", "Holograms are not available"));
        // From 300,300 the delayed teleport lands Alice on the base at block 0,0 within 40 ticks.
        t.server.tp("Alice", "world", 300, 64, 300);
        t.cmd("Alice", "clan base");
        t.ticks(40);
        Location at = t.server.player("Alice").getLocation();
        assertEquals(0, at.getBlockX());
        assertEquals(0, at.getBlockZ());
        // Moving cancels the pending teleport through the Folia task handle.
        t.server.tp("Alice", "world", 300, 64, 300);
        t.cmd("Alice", "clan base");
        t.server.move("Alice", 301, 64, 300);
        t.ticks(40);
        assertEquals(301, t.server.player("Alice").getLocation().getBlockX());
        t.cmd("Alice", "clan shop");
        // Clicking shop slot 12 buys the haste booster, and within 61 ticks the effect timer gives
        // FAST_DIGGING level 2 on Folia too.
        t.server.click("Alice", 12, "LEFT");
        t.ticks(61);
        assertTrue(effects("Alice").contains("FAST_DIGGING level 2"));
    }
}
