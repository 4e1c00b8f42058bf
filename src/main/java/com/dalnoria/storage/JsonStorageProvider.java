package com.dalnoria.storage;

import com.google.gson.Gson;
import com.dalnoria.data.PlayerData;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class JsonStorageProvider implements IStorageProvider {
    private final Path dataFolder;
    private final Gson gson;
    private boolean available = false;

    public JsonStorageProvider(Path dataFolder, Gson gson) {
        this.dataFolder = dataFolder;
        this.gson = gson;
    }

    @Override
    public void init() throws Exception {
        if (!Files.exists(dataFolder)) {
            Files.createDirectories(dataFolder);
        }
        available = true;
    }

    @Override
    public void shutdown() throws Exception {
        available = false;
    }

    @Override
    public PlayerData loadPlayer(UUID uuid) {
        // Each player is stored as <uuid>.json directly in the data folder. A missing file means
        // no saved data and returns null.
        File file = dataFolder.resolve(uuid.toString() + ".json").toFile();
        if (!file.exists()) return null;
        
        try (Reader reader = new FileReader(file)) {
            return gson.fromJson(reader, PlayerData.class);
        } catch (IOException e) {
            // A read failure is printed and thrown, so callers do not take it for a missing file
            // and later overwrite the record with fresh data.
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void savePlayer(UUID uuid, PlayerData data) {
        // Each save writes the whole record to a file of its own thread that then replaces the old
        // one, so a failed write leaves the last saved record whole. Write errors are printed and
        // thrown.
        try {
            Path tmp = dataFolder.resolve(uuid + ".json." + Thread.currentThread().getId() + ".tmp");
            try (Writer writer = new FileWriter(tmp.toFile())) {
                gson.toJson(data, writer);
            }
            Files.move(tmp, dataFolder.resolve(uuid.toString() + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public java.util.List<UUID> getAllPlayerIds() {
        java.util.List<UUID> uuids = new java.util.ArrayList<>();
        File folder = dataFolder.toFile();
        // skills.json and config.json share this folder, so they are excluded by name.
        File[] files = folder.listFiles((dir, fileName) -> fileName.endsWith(".json") && !fileName.equals("skills.json") && !fileName.equals("config.json"));
        
        // listFiles returns null when the folder is missing or unreadable. In that case the result
        // is an empty list.
        if (files != null) {
            for (File file : files) {
                try {
                    // Any other .json file whose base name is not a UUID is dropped by the catch
                    // below.
                    String name = file.getName().replace(".json", "");
                    uuids.add(UUID.fromString(name));
                } catch (IllegalArgumentException e) {
                    // Skip files that aren't UUIDs
                }
            }
        }
        return uuids;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }
}
