/*
 * Stores each player's PlayerData as a JSON string in one SQL table row keyed by UUID, through a
 * HikariCP connection pool. init picks MySQL, PostgreSQL or, for any other configured type, an
 * embedded H2 database, then opens the pool and creates the table. It must run before any load or
 * save, because those borrow connections from the pool it builds. Each call borrows its own
 * connection and closes it when done, so no state is kept between calls beyond the pool.
 */
package com.dalnoria.storage;

import com.google.gson.Gson;
import com.dalnoria.data.DalnoRiaConfig;
import com.dalnoria.data.PlayerData;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SqlStorageProvider implements IStorageProvider {
    private final DalnoRiaConfig.StorageConfig config;
    private final Gson gson;
    private HikariDataSource dataSource;
    private boolean available = false;
    private final String table;

    public SqlStorageProvider(DalnoRiaConfig.StorageConfig config, Gson gson) {
        this.config = config;
        this.gson = gson;
        // The prefix is prepended as is, so a prefix of "dr_" names the table "dr_players"; every
        // statement below uses this name.
        this.table = config.getTablePrefix() + "players";
    }

    @Override
    public void init() throws Exception {
        HikariConfig hikari = new HikariConfig();
        // The type is upper-cased, so "mysql" and "MySQL" both select MySQL; any type that is
        // neither MySQL nor PostgreSQL gets H2.
        String type = config.getType().toUpperCase();
        String driverClass;
        String jdbcUrl;

        if ("MYSQL".equals(type)) {
            driverClass = "com.mysql.cj.jdbc.Driver";
            jdbcUrl = "jdbc:mysql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase();
        } else if ("POSTGRESQL".equals(type)) {
            driverClass = "org.postgresql.Driver";
            jdbcUrl = "jdbc:postgresql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase();
        } else {
            driverClass = "org.h2.Driver";
            // A host of "mem" selects an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open
            // after the last connection closes, so its data lasts only as long as the process.
            // Otherwise the file lives under skills_data relative to the working directory.
            // MODE=MySQL lets H2 accept the LONGTEXT column and ON DUPLICATE KEY UPDATE used
            // below.
            if ("mem".equals(config.getHost())) {
                jdbcUrl = "jdbc:h2:mem:" + config.getDatabase() + ";DB_CLOSE_DELAY=-1;MODE=MySQL";
            } else {
                jdbcUrl = "jdbc:h2:./skills_data/" + config.getDatabase() + ";MODE=MySQL";
            }
        }

        hikari.setDriverClassName(driverClass);
        hikari.setJdbcUrl(jdbcUrl);
        hikari.setUsername(config.getUsername());
        hikari.setPassword(config.getPassword());
        hikari.setMaximumPoolSize(10);
        hikari.setMinimumIdle(2);
        hikari.setConnectionTimeout(30000L);

        this.dataSource = new HikariDataSource(hikari);
        // The table is created before available is set, so if creation throws, the provider still
        // reports unavailable and init's caller gets the exception.
        createTable();
        this.available = true;
    }

    private void createTable() throws java.sql.SQLException {
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement()) {
            String type = config.getType().toUpperCase();
            String sql;
            // PostgreSQL has no LONGTEXT, so it gets TEXT. IF NOT EXISTS makes a repeated init
            // leave existing rows alone.
            if ("POSTGRESQL".equals(type)) {
                sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "player_name VARCHAR(64), " +
                        "data TEXT, " +
                        "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
            } else {
                sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "player_name VARCHAR(64), " +
                        "data LONGTEXT, " +
                        "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
            }
            stmt.execute(sql);
        }
    }

    @Override
    public void shutdown() throws Exception {
        if (dataSource != null) {
            dataSource.close();
        }
        this.available = false;
    }

    @Override
    public PlayerData loadPlayer(UUID uuid) {
        String sql = "SELECT data FROM " + table + " WHERE uuid = ?";
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // Null is returned both for a missing row and for a row whose data is null or
                // empty; callers see either as a player with no record.
                if (rs.next()) {
                    String json = rs.getString("data");
                    if (json != null && !json.isEmpty()) {
                        return gson.fromJson(json, PlayerData.class);
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            // A failed query is thrown, so callers do not take it for a new player and later
            // overwrite the saved row with fresh data.
            e.printStackTrace();
            throw new IllegalStateException("Could not load player " + uuid, e);
        }
        return null;
    }

    @Override
    public void savePlayer(UUID uuid, PlayerData data) {
        String json = gson.toJson(data);
        String name = data.getPlayerName();
        // load reads only the data column, so player_name just mirrors the name, and "Unknown"
        // fills it when the record has none.
        if (name == null) name = "Unknown";
        
        String type = config.getType().toUpperCase();
        String sql;
        if ("POSTGRESQL".equals(type)) {
            // Both dialects upsert: a row with the same uuid has its name, data and timestamp
            // replaced instead of raising a duplicate-key error. The update clause has its own
            // placeholders, so name and JSON are bound twice.
            sql = "INSERT INTO " + table + " (uuid, player_name, data, last_updated) VALUES (?, ?, ?, NOW()) " +
                    "ON CONFLICT (uuid) DO UPDATE SET player_name = ?, data = ?, last_updated = NOW()";
        } else {
            sql = "INSERT INTO " + table + " (uuid, player_name, data, last_updated) VALUES (?, ?, ?, NOW()) " +
                    "ON DUPLICATE KEY UPDATE player_name = ?, data = ?, last_updated = NOW()";
        }

        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, json);
            ps.setString(4, name); // for update
            ps.setString(5, json); // for update
            ps.executeUpdate();
        } catch (java.sql.SQLException e) {
            // Thrown, so the caller is not left believing the player was saved.
            e.printStackTrace();
            throw new IllegalStateException("Could not save player " + uuid, e);
        }
    }

    @Override
    public List<UUID> getAllPlayerIds() {
        List<UUID> uuids = new ArrayList<>();
        String sql = "SELECT uuid FROM " + table;
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery(sql)) {
            // Rows whose uuid text does not parse are skipped. A failed query is printed, not
            // thrown, so the list may be empty or hold only the ids read before the failure.
            while (rs.next()) {
                try {
                    uuids.add(UUID.fromString(rs.getString("uuid")));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return uuids;
    }

    @Override
    public boolean isAvailable() {
        // The pool must also exist and be open, so this is false before init and after shutdown.
        return available && dataSource != null && !dataSource.isClosed();
    }
}
