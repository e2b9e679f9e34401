/*
 * Opens and owns the plugin's database pool, which is either MySQL or a single-connection SQLite
 * file, depending on database.use-mysql. Writes are queued on one background thread. connect()
 * builds the HikariCP pool under connectionLock, then creates the base tables and runs
 * DatabaseMigrationService. getConnection() serves callers only while connected is true and no
 * shutdown has started. shutdownWriteQueue() (also reached through disconnect()) works in a fixed
 * order: it stops taking new writes, lets queued writes drain with a timeout, and only then closes
 * the pool. That order lets pending writes still get connections.
 */
package vrx.economy.vRXClans;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

public class DatabaseManager {
    @FunctionalInterface
    public interface SqlWriteOperation {
        void run() throws Exception;
    }

    private final VRXClans plugin;
    private HikariDataSource dataSource;

    /**
     * A single thread, so submitted writes run one at a time, in the order they were submitted. It
     * is a daemon thread, so it never keeps the JVM alive on its own.
     */
    private final ExecutorService writeExecutor;
    /**
     * Gate checked by submitWrite. It is flipped once to false by shutdownWriteQueue and never set
     * back, so this manager cannot accept writes again after a shutdown.
     */
    private final AtomicBoolean acceptingWrites = new AtomicBoolean(true);
    private volatile boolean shuttingDown;
    /**
     * Serializes connect() calls. shutdownWriteQueue does not take this lock, which is why connect
     * re-checks shuttingDown after each slow step.
     */
    private final Object connectionLock = new Object();
    private volatile boolean connected;

    public DatabaseManager(VRXClans plugin) {
        this.plugin = plugin;
        this.writeExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "VRXClans-DB-Writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void connect() throws SQLException {
        synchronized (connectionLock) {
            if (shuttingDown) {
                throw new SQLException("Database manager is shutting down");
            }
            // Repeated calls are no-ops while a live, open pool exists. A pool that was closed or
            // never finished is rebuilt.
            if (connected && dataSource != null && !dataSource.isClosed()) {
                return;
            }

            HikariConfig config = new HikariConfig();
            config.setPoolName("VRXClansPool");
            config.setMaximumPoolSize(plugin.getConfig().getInt("database.pool.maximum-pool-size", 10));
            config.setMinimumIdle(plugin.getConfig().getInt("database.pool.minimum-idle", 2));
            config.setConnectionTimeout(plugin.getConfig().getLong("database.pool.connection-timeout", 10_000));
            config.setValidationTimeout(plugin.getConfig().getLong("database.pool.validation-timeout", 5_000));
            // A threshold of 0 turns HikariCP leak detection off unless the config sets a value.
            config.setLeakDetectionThreshold(plugin.getConfig().getLong("database.pool.leak-detection-threshold", 0));
            // With a positive value such as the default 1 ms, HikariCP tries to get a first
            // connection while the pool is being built. If that fails, the constructor below
            // throws, so a bad database is reported from connect() and not on first use.
            config.setInitializationFailTimeout(plugin.getConfig().getLong("database.pool.initialization-fail-timeout", 1));

            boolean useMysql = plugin.getConfig().getBoolean("database.use-mysql", false);
            if (useMysql) {
                String host = plugin.getConfig().getString("database.host", "localhost");
                int port = plugin.getConfig().getInt("database.port", 3306);
                String dbName = plugin.getConfig().getString("database.database", "minecraft");
                String user = plugin.getConfig().getString("database.username", "root");
                String pass = plugin.getConfig().getString("database.password", "");
                // TLS with a verified certificate and host name unless database.ssl-mode says
                // otherwise. Only a plain-text connection fetches the server's key for the password.
                String sslMode = plugin.getConfig().getString("database.ssl-mode", "VERIFY_IDENTITY");
                String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + dbName
                        + "?sslMode=" + sslMode + ("DISABLED".equalsIgnoreCase(sslMode) ? "&allowPublicKeyRetrieval=true" : "") + "&serverTimezone=UTC"
                        + "&cachePrepStmts=true&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048"
                        + "&useUnicode=true&characterEncoding=utf8";
                config.setJdbcUrl(jdbcUrl);
                config.setUsername(user);
                config.setPassword(pass);
                config.addDataSourceProperty("cachePrepStmts", "true");
                config.addDataSourceProperty("prepStmtCacheSize", "250");
                config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
                plugin.getLogger().info("Using MySQL with HikariCP connection pool.");
            } else {
                // A failure to create the folder is only logged. Any resulting problem shows up
                // when the pool tries to open the file.
                File clansDir = new File(plugin.getDataFolder(), "Clans");
                if (!clansDir.exists() && !clansDir.mkdirs()) {
                    plugin.getLogger().warning("Could not create database folder: " + clansDir.getAbsolutePath());
                }
                File dbFile = new File(clansDir, "database.db");
                config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                // These override the configured pool sizes, so SQLite always runs with exactly one
                // pooled connection.
                config.setMaximumPoolSize(1);
                config.setMinimumIdle(1);
                config.setConnectionTestQuery("SELECT 1");
                plugin.getLogger().info("Using SQLite with HikariCP (Clans/database.db).");
            }

            HikariDataSource newDataSource = null;
            try {
                newDataSource = new HikariDataSource(config);
                // Shutdown can run at the same time without connectionLock, so the flag is checked
                // again once the pool exists.
                if (shuttingDown) {
                    newDataSource.close();
                    throw new SQLException("Database manager was shut down during initialization");
                }
                dataSource = newDataSource;
                // Must be set before createTables, because createTables gets its connection
                // through getConnection(), which refuses while connected is false.
                connected = true;
                createTables();
                // A shutdown that started during table creation or migration discards the pool
                // here instead of leaving it open.
                if (shuttingDown) {
                    dataSource.close();
                    dataSource = null;
                    throw new SQLException("Database manager was shut down during schema initialization");
                }
                connected = true;
            } catch (Exception e) {
                connected = false;
                if (newDataSource != null && !newDataSource.isClosed()) {
                    newDataSource.close();
                }
                // Clears the field only if it holds the pool that just failed. If the constructor
                // threw, newDataSource is null and an older field value stays as it is.
                if (dataSource == newDataSource) {
                    dataSource = null;
                }
                // SQLExceptions, including the shutdown ones thrown above, pass through unchanged.
                // Any other failure is wrapped with the original as its cause.
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException("Could not initialize HikariCP/database schema", e);
            }
        }
    }

    public void disconnect() {
        shutdownWriteQueue(15_000);
    }

    /**
     * Returns a future that completes when the operation has run on the writer thread. It fails
     * with IllegalStateException after shutdown begins, with RejectedExecutionException if the
     * executor refuses the task, or with whatever the operation threw. The source label only goes
     * into the log line.
     */
    public CompletableFuture<Void> submitWrite(String source, SqlWriteOperation operation) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (!acceptingWrites.get()) {
            future.completeExceptionally(new IllegalStateException("Database write queue is shutting down"));
            return future;
        }
        try {
            writeExecutor.execute(() -> {
                try {
                    operation.run();
                    future.complete(null);
                } catch (Throwable throwable) {
                    plugin.getLogger().severe("Database write failed (" + source + "): " + throwable.getMessage());
                    future.completeExceptionally(throwable);
                }
            });
        } catch (RejectedExecutionException rejected) {
            future.completeExceptionally(rejected);
        }
        return future;
    }

    public void shutdownWriteQueue(long timeoutMillis) {
        // Returns early only when intake was already closed and a previous call has already
        // reached the finally block. On the first call, getAndSet returns true, so the shutdown
        // proceeds.
        if (!acceptingWrites.getAndSet(false) && shuttingDown) {
            return;
        }
        writeExecutor.shutdown();
        try {
            // The wait is clamped to at least 1 ms, so a timeout of 0 or a negative value waits 1
            // ms. Writes still running when it expires are interrupted by shutdownNow.
            if (!writeExecutor.awaitTermination(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                plugin.getLogger().severe("Database write queue did not flush within " + timeoutMillis + "ms; forcing shutdown.");
                writeExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            writeExecutor.shutdownNow();
        } finally {
            // Runs even after an interrupt, so the pool is always released. The field is nulled
            // before close so getConnection stops handing out the closing pool. Queued writes
            // still got connections while the queue drained above.
            shuttingDown = true;
            connected = false;
            HikariDataSource closingDataSource = dataSource;
            dataSource = null;
            if (closingDataSource != null && !closingDataSource.isClosed()) {
                closingDataSource.close();
            }
        }
    }

    public Connection getConnection() throws SQLException {
        // The field is read once into a local, so a concurrent shutdown that nulls it between the
        // checks and the call cannot cause a NullPointerException.
        HikariDataSource localDataSource = dataSource;
        if (shuttingDown) {
            throw new SQLException("Database is shutting down");
        }
        if (!connected || localDataSource == null || localDataSource.isClosed()) {
            throw new SQLException("Database has not finished initializing");
        }
        return localDataSource.getConnection();
    }

    public boolean isConnected() {
        HikariDataSource localDataSource = dataSource;
        return connected && localDataSource != null && !localDataSource.isClosed();
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Returns null before connect() succeeds and after a shutdown.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    private void createTables() throws SQLException {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_clans (" +
                    "name VARCHAR(32) PRIMARY KEY, bank DOUBLE, level INT, xp DOUBLE, " +
                    "lastUpkeep BIGINT, radBonus INT, xpBoost BIGINT, hasteBoost BIGINT, " +
                    "speedBoost BIGINT, strBoost BIGINT, " +
                    "qZombies INT, qDiamonds INT, qMoney DOUBLE, " +
                    "qZDone BOOLEAN, qDDone BOOLEAN, qMDone BOOLEAN, qReset BIGINT, " +
                    "kills INT, deaths INT, warActive VARCHAR(32), warKills INT, warWager DOUBLE, " +
                    // BY is a reserved word in MySQL/MariaDB, so bY is quoted; SQLite accepts backticks too.
                    "bWorld VARCHAR(64), bX DOUBLE, `bY` DOUBLE, bZ DOUBLE, bYaw FLOAT, bPitch FLOAT, " +
                    "vault TEXT, allies TEXT, rivals TEXT, bRegen BOOLEAN, bSat BOOLEAN, perms TEXT, rankNames TEXT, " +
                    "rewardLevel INT DEFAULT 1, tag VARCHAR(12), tagColor VARCHAR(8), " +
                    "homes TEXT, achievements TEXT, description TEXT, " +
                    "iconMaterial VARCHAR(64), motd TEXT, mail TEXT, " +
                    "extraMembers INT DEFAULT 0, extraHomes INT DEFAULT 0, extraVaultRows INT DEFAULT 0, " +
                    "extraAllies INT DEFAULT 0, extraRivals INT DEFAULT 0, " +
                    "extraClaims INT DEFAULT 0, " +
                    "tpDelayReduction INT DEFAULT 0, tpCostReduction DOUBLE DEFAULT 0, " +
                    "prestige INT DEFAULT 0, eventsCompleted INT DEFAULT 0, " +
                    "prestigePoints INT DEFAULT 0, shopVouchers INT DEFAULT 0, " +
                    "shieldUntil BIGINT DEFAULT 0, shieldCooldownUntil BIGINT DEFAULT 0" +
                    ")");
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_members (uuid VARCHAR(36) PRIMARY KEY, clan_name VARCHAR(32), rank VARCHAR(16))");
            // The id column needs different syntax on each backend. MySQL uses AUTO_INCREMENT,
            // while SQLite only auto-increments an INTEGER PRIMARY KEY.
            String idDef = plugin.getConfig().getBoolean("database.use-mysql", false) ? "id BIGINT AUTO_INCREMENT PRIMARY KEY, " : "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_clan_logs (" + idDef + "timestamp BIGINT NOT NULL, clan_name VARCHAR(32) NOT NULL, type VARCHAR(32) NOT NULL, actor VARCHAR(64), target VARCHAR(64), amount DOUBLE, message TEXT)");
            // The composite key allows at most one row per world and chunk, so each chunk has at
            // most one claiming clan.
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_territory_claims (world VARCHAR(64) NOT NULL, chunk_x INT NOT NULL, chunk_z INT NOT NULL, clan_name VARCHAR(32) NOT NULL, PRIMARY KEY (world, chunk_x, chunk_z))");
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_clan_events (id BIGINT PRIMARY KEY, clan_name VARCHAR(32) NOT NULL, event_name VARCHAR(64) NOT NULL, creator_uuid VARCHAR(36) NOT NULL, created_at BIGINT NOT NULL, participants TEXT)");
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_clan_contracts (clan_name VARCHAR(32) PRIMARY KEY, contract_id VARCHAR(64) NOT NULL, progress DOUBLE NOT NULL, started_at BIGINT NOT NULL)");
            stmt.execute("CREATE TABLE IF NOT EXISTS vrx_war_history (" + idDef + "timestamp BIGINT NOT NULL, winner VARCHAR(32) NOT NULL, loser VARCHAR(32) NOT NULL, clan_a VARCHAR(32) NOT NULL, clan_b VARCHAR(32) NOT NULL, winner_kills INT, loser_kills INT, pot DOUBLE, duration_millis BIGINT)");
        }
        // Runs after the base tables exist and after the statement's connection is closed, so the
        // migration can take the single SQLite connection itself.
        new DatabaseMigrationService(plugin, this).migrate();
    }
}
