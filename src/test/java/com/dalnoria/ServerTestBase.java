/*
 * Gives each server test a newly started console server over an emptied skills_data folder, stops
 * it after the test, and offers helpers to send it console lines, check the printed output, read
 * the saved JSON files and rewrite skills.json. startServer clears DATA before it builds the
 * server, so no test sees files left by another. restart and editSkills stop the current server
 * before any file edit and start a new one only afterwards, so the next start reads the edited
 * files.
 */
package com.dalnoria;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import standin.ConsoleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Starts the plug-in in the console server stand-in, in a fresh server folder, for each test. */
public abstract class ServerTestBase {
    /**
     * A relative path, so it resolves against the working directory; every file helper here reads
     * config, skills and player files under it.
     */
    protected static final Path DATA = Path.of("skills_data");
    protected ConsoleServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Cleared before the server exists so the plug-in writes its default files afresh;
        // clearing after start would delete what it had just written.
        deleteData();
        server = new ConsoleServer();
        server.start();
    }

    @AfterEach
    void stopServer() {
        // restart swaps in a new instance, so this stops whichever server is current when the test
        // ends.
        server.stop();
    }

    protected static void deleteData() throws IOException {
        if (!Files.exists(DATA)) return;
        try (Stream<Path> files = Files.walk(DATA)) {
            // Reverse order puts children before their parent, so each directory is already empty
            // when its own delete runs; a failed delete only returns false and is not checked.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    protected List<String> run(String... lines) {
        return server.run(lines);
    }

    /** Stops the server and starts a new one on the same folder. */
    protected void restart() throws Exception {
        restart(() -> { });
    }

    /** Stops the server (which saves everything), runs the edit, then starts a new one. */
    protected void restart(Runnable whileStopped) throws Exception {
        // Stopping first means the files are saved and released before the edit, and the new
        // server then reads the edited version.
        server.stop();
        whileStopped.run();
        server = new ConsoleServer();
        server.start();
    }

    protected static void assertPrinted(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(l -> l.contains(text)), "expected '" + text + "' in:\n" + String.join("\n", out));
    }

    protected static void assertNotPrinted(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(l -> l.contains(text)), "did not expect '" + text + "' in:\n" + String.join("\n", out));
    }

    protected static JsonObject playerFile(String name) throws IOException {
        Path file = DATA.resolve(ConsoleServer.uuidOf(name) + ".json");
        // Polls up to 100 times at 20 ms, about two seconds; if the file never appears, readString
        // throws and the test errors.
        for (int i = 0; i < 100 && !Files.exists(file); i++) sleep(20);
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    protected static JsonArray skillsFile() throws IOException {
        return JsonParser.parseString(Files.readString(DATA.resolve("skills.json"))).getAsJsonArray();
    }

    /** Edits skills.json while the server is stopped. */
    protected void editSkills(Consumer<JsonArray> edit) throws Exception {
        restart(() -> {
            try {
                JsonArray skills = skillsFile();
                edit.accept(skills);
                Files.writeString(DATA.resolve("skills.json"), skills.toString());
            } catch (IOException e) {
                // Runnable cannot throw checked exceptions, so the IOException is wrapped to
                // escape the lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    protected static JsonObject skill(JsonArray skills, String id) {
        for (int i = 0; i < skills.size(); i++) {
            if (skills.get(i).getAsJsonObject().get("id").getAsString().equals(id)) return skills.get(i).getAsJsonObject();
        }
        // fail always throws; the return below only satisfies Java's rule that every path returns
        // a value.
        fail("no skill " + id);
        return null;
    }

    /** A trigger of the given type granting a flat XP reward. */
    protected static JsonObject trigger(String type, int xpReward) {
        JsonObject t = new JsonObject();
        t.addProperty("type", type);
        t.add("allowList", new JsonArray());
        t.add("denyList", new JsonArray());
        t.addProperty("cooldown", 0);
        t.addProperty("minLevel", 0);
        // Empty lists, no cooldown and a level range from 0 to Integer.MAX_VALUE, so only the type
        // and xpReward set the trigger apart.
        t.addProperty("maxLevel", Integer.MAX_VALUE);
        t.addProperty("xpReward", xpReward);
        return t;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
    }
}
