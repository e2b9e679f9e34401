/*
 * Brings the clan database schema up to date by running numbered migrations once each. migrate
 * opens one connection, makes sure vrx_schema_migrations exists, then walks the migrations in
 * ascending version order and skips versions already recorded there. Each pending migration runs
 * with auto-commit off and inserts its version row before the commit. A failure rolls back and
 * stops the run with an exception that names the version. The migrations use addColumnIfMissing
 * and CREATE TABLE IF NOT EXISTS, so rerunning one against a partly changed schema does not fail
 * on objects that already exist.
 */
package vrx.economy.vRXClans;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Führt die Schema-Evolution versioniert aus.
 *
 * <p>Bereits vorhandene Spalten werden nicht zurückgesetzt. Jede Migration wird nach erfolgreicher
 * Ausführung in vrx_schema_migrations abgelegt und danach nicht erneut ausgeführt.</p>
 */
public final class DatabaseMigrationService {
    private final VRXClans plugin;
    private final DatabaseManager databaseManager;

    public DatabaseMigrationService(VRXClans plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    /**
     * This must run before code reads the newer columns. When it throws, the later versions were
     * not attempted and are tried again at the next call.
     */
    public void migrate() throws SQLException {
        try (Connection connection = databaseManager.getConnection()) {
            createMigrationTable(connection);
            for (Map.Entry<Integer, Migration> entry : migrations().entrySet()) {
                int version = entry.getKey();
                if (isApplied(connection, version)) continue;
                // The previous auto-commit mode is saved so that the finally block can restore it
                // whether the migration commits or fails.
                boolean previousAutoCommit = connection.getAutoCommit();
                try {
                    connection.setAutoCommit(false);
                    entry.getValue().apply(connection);
                    // The version is recorded inside the same transaction, so a rolled-back
                    // migration leaves no row and is retried later, while a committed one is
                    // skipped on later runs.
                    markApplied(connection, version, entry.getValue());
                    connection.commit();
                    plugin.getLogger().info("Database migration V" + version + " successfully applied: " + entry.getValue().description());
                } catch (SQLException ex) {
                    // A failed rollback is attached as a suppressed exception, so the original
                    // cause stays the main error.
                    try { connection.rollback(); } catch (SQLException rollback) { ex.addSuppressed(rollback); }
                    throw new SQLException("Database migration V" + version + " failed: " + entry.getValue().description(), ex);
                } finally {
                    connection.setAutoCommit(previousAutoCommit);
                }
            }
        }
    }

    /**
     * Insertion order in the LinkedHashMap is the execution order, so a new migration goes at the
     * end with the next number. Editing a version that is already recorded changes nothing on
     * existing databases, because recorded versions are skipped.
     */
    private Map<Integer, Migration> migrations() {
        Map<Integer, Migration> migrations = new LinkedHashMap<>();
        migrations.put(1, new Migration("Clan-Rollennamen und Clan-Logs", connection -> {
            addColumnIfMissing(connection, "vrx_clans", "rankNames", "TEXT");
            // The id syntax differs per backend: MySQL uses AUTO_INCREMENT, while the other branch
            // uses the SQLite form INTEGER PRIMARY KEY AUTOINCREMENT.
            String idColumn = plugin.getConfig().getBoolean("database.use-mysql", false)
                    ? "id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    : "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS vrx_clan_logs (" + idColumn + "timestamp BIGINT NOT NULL, clan_name VARCHAR(32) NOT NULL, type VARCHAR(32) NOT NULL, actor VARCHAR(64), target VARCHAR(64), amount DOUBLE, message TEXT)");
            }
        }));
        migrations.put(2, new Migration("Clan-Level-Rewards Status", connection -> {
            // Added without a default, so existing rows read NULL and are filled below. With
            // DEFAULT 1 they would read 1 and old clans would be paid their level rewards again.
            addColumnIfMissing(connection, "vrx_clans", "rewardLevel", "INT");
            try (Statement statement = connection.createStatement()) {
                // Sets rewardLevel to the clan's current level on rows that have none.
                statement.executeUpdate("UPDATE vrx_clans SET rewardLevel = level WHERE rewardLevel IS NULL OR rewardLevel < 1");
            }
        }));
        migrations.put(3, new Migration("Clan-Tags, Homes, Achievements und War-History", connection -> {
            addColumnIfMissing(connection, "vrx_clans", "tag", "VARCHAR(12)");
            addColumnIfMissing(connection, "vrx_clans", "tagColor", "VARCHAR(8)");
            addColumnIfMissing(connection, "vrx_clans", "homes", "TEXT");
            addColumnIfMissing(connection, "vrx_clans", "achievements", "TEXT");
            String idColumn = plugin.getConfig().getBoolean("database.use-mysql", false)
                    ? "id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    : "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS vrx_war_history (" + idColumn + "timestamp BIGINT NOT NULL, winner VARCHAR(32) NOT NULL, loser VARCHAR(32) NOT NULL, clan_a VARCHAR(32) NOT NULL, clan_b VARCHAR(32) NOT NULL, winner_kills INT, loser_kills INT, pot DOUBLE, duration_millis BIGINT)");
            }
        }));
        migrations.put(4, new Migration("Clan-Profil, Mail/MOTD und Shop-Upgrades", connection -> {
            addColumnIfMissing(connection, "vrx_clans", "description", "TEXT");
            addColumnIfMissing(connection, "vrx_clans", "iconMaterial", "VARCHAR(64)");
            addColumnIfMissing(connection, "vrx_clans", "motd", "TEXT");
            addColumnIfMissing(connection, "vrx_clans", "mail", "TEXT");
            // DEFAULT 0 makes existing clans read zero for every purchased extra, so rows from
            // before this version show no upgrades.
            addColumnIfMissing(connection, "vrx_clans", "extraMembers", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "extraHomes", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "extraVaultRows", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "extraAllies", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "extraRivals", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "tpDelayReduction", "INT DEFAULT 0");
            addColumnIfMissing(connection, "vrx_clans", "tpCostReduction", "DOUBLE DEFAULT 0");
        }));

migrations.put(5, new Migration("Clan Territory System and item payments", connection -> {
    addColumnIfMissing(connection, "vrx_clans", "extraClaims", "INT DEFAULT 0");
    try (Statement statement = connection.createStatement()) {
        // The composite primary key allows one row per chunk of a world, so a chunk belongs to at
        // most one clan, and a second insert for the same chunk fails.
        statement.execute("CREATE TABLE IF NOT EXISTS vrx_territory_claims ("
                + "world VARCHAR(64) NOT NULL, "
                + "chunk_x INT NOT NULL, "
                + "chunk_z INT NOT NULL, "
                + "clan_name VARCHAR(32) NOT NULL, "
                + "PRIMARY KEY (world, chunk_x, chunk_z))");
    }
}));

migrations.put(6, new Migration("Clan Prestige and Clan Events", connection -> {
    addColumnIfMissing(connection, "vrx_clans", "prestige", "INT DEFAULT 0");
    addColumnIfMissing(connection, "vrx_clans", "eventsCompleted", "INT DEFAULT 0");
    try (Statement statement = connection.createStatement()) {
        // The id column has no auto-increment, so whoever inserts an event must supply a unique
        // id.
        statement.execute("CREATE TABLE IF NOT EXISTS vrx_clan_events ("
                + "id BIGINT PRIMARY KEY, "
                + "clan_name VARCHAR(32) NOT NULL, "
                + "event_name VARCHAR(64) NOT NULL, "
                + "creator_uuid VARCHAR(36) NOT NULL, "
                + "created_at BIGINT NOT NULL, "
                + "participants TEXT)");
    }
}));

migrations.put(7, new Migration("Clan Contracts and Shield System", connection -> {
    addColumnIfMissing(connection, "vrx_clans", "prestigePoints", "INT DEFAULT 0");
    addColumnIfMissing(connection, "vrx_clans", "shopVouchers", "INT DEFAULT 0");
    // The shield columns hold epoch milliseconds. Their default of 0 lies in the past, so existing
    // clans start with no shield and no cooldown.
    addColumnIfMissing(connection, "vrx_clans", "shieldUntil", "BIGINT DEFAULT 0");
    addColumnIfMissing(connection, "vrx_clans", "shieldCooldownUntil", "BIGINT DEFAULT 0");
    try (Statement statement = connection.createStatement()) {
        // clan_name is the primary key, so each clan has at most one contract row.
        statement.execute("CREATE TABLE IF NOT EXISTS vrx_clan_contracts ("
                + "clan_name VARCHAR(32) PRIMARY KEY, "
                + "contract_id VARCHAR(64) NOT NULL, "
                + "progress DOUBLE NOT NULL, "
                + "started_at BIGINT NOT NULL)");
    }
}));
        return migrations;
    }

    /**
     * version is the primary key, so recording the same version twice fails.
     */
    private void createMigrationTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS vrx_schema_migrations (version INT PRIMARY KEY, description VARCHAR(128) NOT NULL, applied_at BIGINT NOT NULL)");
        }
    }

    /**
     * A version counts as applied as soon as a row for it exists; its description and time are not
     * compared.
     */
    private boolean isApplied(Connection connection, int version) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT version FROM vrx_schema_migrations WHERE version = ?")) {
            ps.setInt(1, version);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    private void markApplied(Connection connection, int version, Migration migration) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO vrx_schema_migrations (version, description, applied_at) VALUES (?,?,?)")) {
            ps.setInt(1, version);
            ps.setString(2, migration.description());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Prüft über DatabaseMetaData, ob die Spalte fehlt, und fügt sie dann per ALTER TABLE hinzu.
     * Schlägt das ALTER TABLE fehl, wird erneut geprüft, damit eine bereits vorhandene Spalte
     * die Migration nicht abbricht.
     */
    private void addColumnIfMissing(Connection connection, String table, String column, String type) throws SQLException {
        // This check is what keeps reruns from failing, since ADD COLUMN on an existing column
        // raises an error.
        if (columnExists(connection, table, column)) return;
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (SQLException ex) {
            if (columnExists(connection, table, column)) {
                plugin.getLogger().fine("Column " + table + "." + column + " already exists after migration re-check.");
                return;
            }
            // Any other failure aborts the current migration, which migrate then rolls back.
            throw new SQLException("Failed to add column " + table + "." + column + " (" + type + ")", ex);
        }
    }

    /**
     * Databases store identifier case differently, so the lookup tries the name as given, then all
     * upper case, then all lower case, before the wider scan below.
     */
    private boolean columnExists(Connection connection, String table, String column) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String catalog = connection.getCatalog();
        if (columnExists(metaData, catalog, table, column)) return true;
        if (columnExists(metaData, catalog, table.toUpperCase(), column.toUpperCase())) return true;
        if (columnExists(metaData, catalog, table.toLowerCase(), column.toLowerCase())) return true;
        // Fallback: alle Spalten des Katalogs durchsuchen und Namen ohne Groß-/Kleinschreibung vergleichen.
        try (ResultSet rs = metaData.getColumns(catalog, null, null, null)) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                if (table.equalsIgnoreCase(tableName) && column.equalsIgnoreCase(columnName)) return true;
            }
        }
        return false;
    }

    /**
     * Passing null as the schema pattern matches columns in any schema of the catalog, and any
     * returned row counts as a match. Table and column are JDBC name patterns, so an underscore
     * also matches any single character.
     */
    private boolean columnExists(DatabaseMetaData metaData, String catalog, String table, String column) throws SQLException {
        try (ResultSet rs = metaData.getColumns(catalog, null, table, column)) {
            return rs.next();
        }
    }

    /**
     * Pairs the description stored in vrx_schema_migrations with the change itself; apply only
     * passes the call on to the lambda.
     */
    private record Migration(String description, SqlMigration migration) {
        void apply(Connection connection) throws SQLException { migration.apply(connection); }
    }

    /**
     * A separate interface is needed instead of Consumer because the migration lambdas throw the
     * checked SQLException.
     */
    @FunctionalInterface
    private interface SqlMigration {
        void apply(Connection connection) throws SQLException;
    }
}
