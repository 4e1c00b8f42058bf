/*
 * Checks player storage from end to end: a test switches backend by rewriting the storage section
 * of config.json during a restart, plays or migrates through console lines, then inspects the JSON
 * files or queries the tables over JDBC. Connection settings come from environment variables with
 * local defaults. Each SQL test uses its own table prefix and drops that table first, so reruns
 * and other tests never share its rows. The rule tests build JsonStorageProvider and
 * SqlStorageProvider directly, on temp folders or an in-memory H2 database.
 */
package com.dalnoria;

import com.dalnoria.data.DalnoRiaConfig;
import com.dalnoria.data.PlayerData;
import com.dalnoria.storage.JsonStorageProvider;
import com.dalnoria.storage.SqlStorageProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.ConsoleServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player storage in JSON, H2, MySQL (the local MariaDB) and PostgreSQL, the fallback to JSON, and
 * migration. The SQL tests need the local servers (see README) and fail when they are absent.
 */
class StorageTest extends ServerTestBase {
    /**
     * Each setting is read once per class load; an unset or empty variable falls back to the local
     * default.
     */
    static final String HOST = env("DALNORIA_DB_HOST", "127.0.0.1");
    static final int MYSQL_PORT = Integer.parseInt(env("DALNORIA_MYSQL_PORT", "3306"));
    static final int PG_PORT = Integer.parseInt(env("DALNORIA_PG_PORT", "5432"));
    static final String DB = env("DALNORIA_DB_NAME", "dalnoria_test");
    static final String USER = env("DALNORIA_DB_USER", "dalnoria");
    static final String PASSWORD = env("DALNORIA_DB_PASSWORD", "dalnoria");
    /**
     * Text form of the id Steve gets on join; it names his JSON file and keys his SQL row.
     */
    static final String STEVE = ConsoleServer.uuidOf("Steve").toString();
    static final String ALEX = ConsoleServer.uuidOf("Alex").toString();

    // --- jobs

    @Test
    void jsonKeepsXpAndSettingsOverRestart() throws Exception {
        playRestartAndPlay();
        // With the default JSON storage the player file is named by the uuid.
        assertTrue(Files.exists(DATA.resolve(STEVE + ".json")));
    }

    @Test
    void h2FileKeepsPlayersInPrefixedTable() throws Exception {
        // H2 uses no port; the database is expected as a file under DATA named after the database,
        // stor_h2.mv.db.
        useStorage("H2", "localhost", 0, "stor_h2", "stor_h2_");
        playRestartAndPlay();
        // Stopping releases the server's connection to the H2 file before this test opens the same
        // file.
        server.stop();
        assertTrue(Files.exists(DATA.resolve("stor_h2.mv.db")));
        // No JSON file for Steve shows that the saves went to H2 and not to the JSON folder.
        assertFalse(Files.exists(DATA.resolve(STEVE + ".json")));
        try (Connection c = DriverManager.getConnection("jdbc:h2:./skills_data/stor_h2;MODE=MySQL", USER, PASSWORD)) {
            assertOneSteveRow(c, "stor_h2_");
        }
    }

    @Test
    void h2MemHostKeepsNoFile() throws Exception {
        // Host mem is expected to select an in-memory H2 database, so no .mv.db file may appear.
        useStorage("H2", "mem", 0, "stor_mem", "stor_mem_");
        run("join Steve", "Steve /skillstoggle", "wait 0.3");
        server.stop();
        assertFalse(Files.exists(DATA.resolve("stor_mem.mv.db")));
        // The row is still found after the server stops, because the in-memory database named
        // stor_mem is opened again inside the same JVM.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:stor_mem", USER, PASSWORD)) {
            assertOneSteveRow(c, "stor_mem_");
        }
    }

    @Test
    void mysqlOnMariaDbKeepsXpAndSettingsOverRestart() throws Exception {
        // Dropping first means any row found later was written by this run.
        drop("MYSQL", "stor_my_");
        useStorage("MYSQL", HOST, MYSQL_PORT, DB, "stor_my_");
        playRestartAndPlay();
        try (Connection c = connect("MYSQL")) {
            assertOneSteveRow(c, "stor_my_");
        }
    }

    @Test
    void postgresqlKeepsXpAndSettingsOverRestart() throws Exception {
        drop("POSTGRESQL", "stor_pg_");
        useStorage("POSTGRESQL", HOST, PG_PORT, DB, "stor_pg_");
        playRestartAndPlay();
        try (Connection c = connect("POSTGRESQL")) {
            assertOneSteveRow(c, "stor_pg_");
        }
    }

    @Test
    void refusedConnectionFallsBackToJson() throws Exception {
        // Capture starts before the restart so the lines printed during startup, where the
        // fallback message appears, are kept.
        Console.startCapture();
        // Port 1 on the local host is expected to refuse the connection, which forces the
        // fallback.
        useStorage("MYSQL", "127.0.0.1", 1, DB, "stor_fb_");
        // Copied into a new list because the lines from the next run are appended to it.
        List<String> out = new ArrayList<>(Console.captured());
        out.addAll(run("join Steve", "Steve /skillstoggle", "wait 0.3"));
        assertPrinted(out, "Failed to initialize storage MYSQL. Falling back to JSON.");
        assertPrinted(out, "[Steve] chat: XP Notifications: ON");
        // A saved JSON file proves that the fallback storage really stores players.
        assertTrue(playerFile("Steve").get("showXpNotifications").getAsBoolean());
    }

    @Test
    void migrateToPostgresqlCopiesCachedAndStoredPlayersIntoPrefixedTable() throws Exception {
        drop("POSTGRESQL", "stor_mig_");
        // Alex is saved as JSON and is not online after the next restart, so he exists only in
        // storage, while Steve stays online; the migration must copy both.
        run("join Alex", "Alex /skillstoggle", "wait 0.3");
        // Still JSON, with PostgreSQL's connection settings and a custom prefix for the target.
        useStorage("JSON", HOST, PG_PORT, DB, "stor_mig_");
        // The admin permission is granted before the migrate command, which is expected to need
        // it.
        run("join Steve", "perm Steve dalnoria.admin", "Steve /skillstoggle", "wait 0.3", "Steve /skillsadmin migrate postgresql");
        List<String> out = waitFor("[Steve] chat: Migration task finished.");
        // Two players: Alex from storage and Steve from the online cache.
        assertPrinted(out, "Migration complete. Transferred 2 players.");
        try (Connection c = connect("POSTGRESQL")) {
            // names sorts by player_name, so the list order is stable.
            assertEquals(List.of("Alex", "Steve"), names(c, "stor_mig_"));
        }
        // After the switch the server reads the migrated players.
        useStorage("POSTGRESQL", HOST, PG_PORT, DB, "stor_mig_");
        // With Steve's JSON file gone, the state read on join can come only from the PostgreSQL
        // row.
        Files.delete(DATA.resolve(STEVE + ".json"));
        // He was saved with notifications on, so the toggle now prints OFF; that proves the
        // migrated row was read.
        assertPrinted(run("join Steve", "Steve /skillstoggle"), "[Steve] chat: XP Notifications: OFF");
    }

    @Test
    void migrateRefusesCurrentAndUnknownTargets() {
        run("join Steve", "perm Steve dalnoria.admin", "Steve /skillsadmin migrate JSON");
        // Migrating to the current type is refused inside the task, so its message arrives with
        // the task's finish line.
        assertPrinted(waitFor("[Steve] chat: Migration task finished."), "Already using JSON");
        // An unknown target is rejected at once, so the plain run output holds the message and no
        // wait is needed.
        assertPrinted(run("Steve /skillsadmin migrate MONGO"), "[Steve] chat: Invalid target. Use: JSON, H2, MYSQL, POSTGRESQL");
    }

    // --- rules

    @Test
    void jsonListsOnlyFilesNamedByUuid(@TempDir Path dir) throws Exception {
        // Only Steve's file is both a .json file and named by a uuid; config, skills, notes and
        // Alex's .txt file must all be skipped.
        for (String name : List.of(STEVE + ".json", "config.json", "skills.json", "notes.json", ALEX + ".txt")) {
            Files.writeString(dir.resolve(name), "{}");
        }
        JsonStorageProvider json = new JsonStorageProvider(dir, new Gson());
        assertEquals(List.of(UUID.fromString(STEVE)), json.getAllPlayerIds());
        // A folder that does not exist gives an empty list instead of an exception.
        assertEquals(List.of(), new JsonStorageProvider(dir.resolve("missing"), new Gson()).getAllPlayerIds());
    }

    @Test
    void rowsWithEmptyDataStartFreshAndTheUpsertReplacesThem() throws Exception {
        drop("POSTGRESQL", "stor_rows_");
        useStorage("POSTGRESQL", HOST, PG_PORT, DB, "stor_rows_");
        String bob = ConsoleServer.uuidOf("Bob").toString();
        try (Connection c = connect("POSTGRESQL");
             PreparedStatement ps = c.prepareStatement("INSERT INTO stor_rows_players (uuid, player_name, data) VALUES (?, ?, ?)")) {
            // Four rows: valid JSON for Alex, an empty string for Steve, SQL NULL for Bob, and an
            // id that is not a uuid.
            String[][] rows = {{ALEX, "Alex", "{\"playerName\":\"Alex\",\"showXpNotifications\":true}"},
                    {STEVE, "Steve", ""}, {bob, "Bob", null}, {"not-a-uuid", "Nobody", "{}"}};
            for (String[] row : rows) {
                ps.setString(1, row[0]);
                ps.setString(2, row[1]);
                ps.setString(3, row[2]);
                ps.executeUpdate();
            }
        }
        // Steve's empty row reads as no data: he starts with notifications off, and the save replaces the row.
        run("join Steve", "perm Steve dalnoria.admin");
        // The pause lets the save that follows the toggle reach the table before it is queried.
        assertPrinted(run("Steve /skillstoggle", "wait 0.3"), "[Steve] chat: XP Notifications: ON");
        try (Connection c = connect("POSTGRESQL")) {
            // assertOneSteveRow also checks that there is exactly one row, so the save replaced
            // Steve's empty row rather than adding one.
            assertOneSteveRow(c, "stor_rows_");
        }
        // Listed from rows: the bad uuid is skipped and Bob's null data is not copied.
        run("Steve /skillsadmin migrate JSON");
        // Two players: Alex from his row and Steve from the online cache; the bad id and Bob's
        // null row add none.
        assertPrinted(waitFor("[Steve] chat: Migration task finished."), "Migration complete. Transferred 2 players.");
        assertTrue(playerFile("Alex").get("showXpNotifications").getAsBoolean());
        assertFalse(Files.exists(DATA.resolve(bob + ".json")));
    }

    @Test
    void readAndWriteFailuresAreThrownAndKeepTheSavedRecord(@TempDir Path dir) throws Exception {
        UUID steve = UUID.fromString(STEVE);
        PlayerData saved = new PlayerData();
        saved.setPlayerName("Steve");
        JsonStorageProvider json = new JsonStorageProvider(dir, new Gson());
        json.savePlayer(steve, saved);
        // A write that fails part way leaves the last record whole, and the caller is told.
        PlayerData broken = new PlayerData();
        // Default Gson refuses to write NaN, so this save is expected to throw before the stored
        // record is replaced.
        broken.setCustomStat("strength", Double.NaN);
        assertThrows(RuntimeException.class, () -> json.savePlayer(steve, broken));
        assertEquals("Steve", json.loadPlayer(steve).getPlayerName());
        // A file that cannot be read is not taken for a new player.
        Files.createDirectory(dir.resolve(ALEX + ".json"));
        assertThrows(UncheckedIOException.class, () -> json.loadPlayer(UUID.fromString(ALEX)));
        // Nor is a database that cannot be reached, and a save to it fails aloud.
        DalnoRiaConfig.StorageConfig config = new DalnoRiaConfig.StorageConfig();
        config.setType("H2");
        config.setHost("mem");
        config.setDatabase("stor_fail");
        SqlStorageProvider sql = new SqlStorageProvider(config, new Gson());
        sql.init();
        sql.savePlayer(steve, saved);
        // After shutdown, both load and save are expected to throw IllegalStateException rather
        // than act on a closed database.
        sql.shutdown();
        assertThrows(IllegalStateException.class, () -> sql.loadPlayer(steve));
        assertThrows(IllegalStateException.class, () -> sql.savePlayer(steve, saved));
    }

    // --- helpers

    /** Gains 25 Woodcutting XP and turns notifications on, restarts, and gains 25 more: level 2, announced. */
    private void playRestartAndPlay() throws Exception {
        // A crude hatchet on an oak trunk gives 25 Woodcutting XP; the wait lets the save after
        // the toggle finish before the restart.
        run("join Steve", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk", "Steve /skillstoggle", "wait 0.3");
        restart();
        List<String> out = run("join Steve", "Steve hold Tool_Hatchet_Crude", "Steve break Wood_Oak_Trunk");
        // The chat line after the restart shows that the notification setting survived the
        // restart.
        assertPrinted(out, "[Steve] chat: +25 Woodcutting XP");
        // Reaching level 2 only on this second 25 shows that the first 25 XP survived the restart.
        assertPrinted(out, "Level Up! Woodcutting 2");
    }

    /** Restarts the server with these storage settings in config.json. */
    private void useStorage(String type, String host, int port, String database, String prefix) throws Exception {
        // Config edits happen while the server is stopped, so the new start reads the new storage
        // settings.
        restart(() -> {
            try {
                JsonObject config = JsonParser.parseString(Files.readString(DATA.resolve("config.json"))).getAsJsonObject();
                JsonObject storage = config.getAsJsonObject("storage");
                storage.addProperty("type", type);
                storage.addProperty("host", host);
                storage.addProperty("port", port);
                storage.addProperty("database", database);
                // Credentials always come from the class settings, even for H2 and the fallback
                // tests.
                storage.addProperty("username", USER);
                storage.addProperty("password", PASSWORD);
                storage.addProperty("tablePrefix", prefix);
                Files.writeString(DATA.resolve("config.json"), config.toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Lines printed since the last run, once one contains the text (the migration runs on its own thread). */
    private static List<String> waitFor(String text) {
        // Polls up to 200 times at 50 ms, about ten seconds; the final assertPrinted fails with
        // the captured lines if the text never came.
        for (int i = 0; i < 200 && Console.captured().stream().noneMatch(l -> l.contains(text)); i++) sleep(50);
        List<String> out = Console.captured();
        assertPrinted(out, text);
        return out;
    }

    private static void assertOneSteveRow(Connection c, String prefix) throws SQLException {
        // The prefix is concatenated because a table name cannot be a bind parameter; prefixes
        // here are fixed test constants.
        try (PreparedStatement ps = c.prepareStatement("SELECT player_name, data FROM " + prefix + "players WHERE uuid = ?")) {
            ps.setString(1, STEVE);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "no row for Steve");
                assertEquals("Steve", rs.getString(1));
                // The data column holds the player's JSON, which must carry notifications on from
                // the toggle.
                assertTrue(JsonParser.parseString(rs.getString(2)).getAsJsonObject().get("showXpNotifications").getAsBoolean());
                // A second row would mean the save added a row instead of replacing one.
                assertFalse(rs.next());
            }
        }
    }

    private static List<String> names(Connection c, String prefix) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT player_name FROM " + prefix + "players ORDER BY player_name")) {
            while (rs.next()) names.add(rs.getString(1));
        }
        return names;
    }

    private static Connection connect(String type) throws SQLException {
        // Any type other than MYSQL connects to PostgreSQL; the MySQL URL turns off SSL and allows
        // public key retrieval for the local server.
        return "MYSQL".equals(type)
                ? DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + MYSQL_PORT + "/" + DB + "?useSSL=false&allowPublicKeyRetrieval=true", USER, PASSWORD)
                : DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PG_PORT + "/" + DB, USER, PASSWORD);
    }

    /** Drops the test's table, so a rerun starts clean. */
    private static void drop(String type, String prefix) throws SQLException {
        try (Connection c = connect(type); Statement st = c.createStatement()) {
            // IF EXISTS lets the first run, before any table exists, pass.
            st.execute("DROP TABLE IF EXISTS " + prefix + "players");
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // An empty value is treated like an unset one.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
