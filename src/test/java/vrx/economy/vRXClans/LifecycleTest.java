package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    @Test
    @DisplayName("J1 enable on SQLite writes the files, opens the database, loads and starts")
    void enablesOnSqlite() {
        t = new TestServer(dir).start();
        File data = t.dataFolder();
        for (String name : new String[] {"config.yml", "Languages/en_US.yml", "Languages/de_DE.yml", "gui_default.yml", "Clans/database.db"}) {
            assertTrue(new File(data, name).isFile(), name);
        }
        assertTrue(t.server.untilOutput("Database migration V7", 1));
        assertTrue(t.manager().isLoaded());
        assertNotNull(t.plugin.getCommand("clan").getExecutor());
        t.join("Alice");
        t.cmd("Alice", "clan list");
        assertFalse(t.gotMsg("Alice", "msg.still-loading"));
    }
}
