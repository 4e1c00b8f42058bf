/*
 * Holds the plugin's default player settings (XP notifications off, HUD shown), a default stat map
 * and a nested storage block that selects a JSON or database backend. Getters for the map and the
 * storage block replace a null field with a fresh empty instance, so callers never receive null
 * for them.
 */
package com.dalnoria.data;

import java.util.HashMap;
import java.util.Map;

public class DalnoRiaConfig {

    private boolean defaultXpNotifications = false;
    private boolean defaultHudVisible = true;
    private Map<String, Double> defaultStats = new HashMap<>();
    private StorageConfig storage = new StorageConfig();

    public boolean isDefaultXpNotifications() {
        return defaultXpNotifications;
    }

    public void setDefaultXpNotifications(boolean defaultXpNotifications) {
        this.defaultXpNotifications = defaultXpNotifications;
    }

    public boolean isDefaultHudVisible() {
        return defaultHudVisible;
    }

    public void setDefaultHudVisible(boolean defaultHudVisible) {
        this.defaultHudVisible = defaultHudVisible;
    }

    /**
     * Returns the live map rather than a copy, so a caller's edits change this config; a null
     * field is first replaced with an empty HashMap.
     */
    public Map<String, Double> getDefaultStats() {
        if (defaultStats == null)
            defaultStats = new HashMap<>();
        return defaultStats;
    }

    public void setDefaultStats(Map<String, Double> defaultStats) {
        this.defaultStats = defaultStats;
    }

    /**
     * A null storage block is swapped for one holding all the field defaults before it is
     * returned.
     */
    public StorageConfig getStorage() {
        if (storage == null)
            storage = new StorageConfig();
        return storage;
    }

    public void setStorage(StorageConfig storage) {
        this.storage = storage;
    }

    /**
     * Connection settings for the storage backend; only getType and getTablePrefix guard against
     * null, and the other getters return whatever was set.
     */
    public static class StorageConfig {
        private String type = "JSON";
        private String host = "localhost";
        private int port = 3306;
        private String database = "dalnoria";
        private String username = "root";
        private String password = "password";
        private String tablePrefix = "dalnoria_";

        /**
         * A null type falls back to "JSON", matching the field's default.
         */
        public String getType() {
            return type != null ? type : "JSON";
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getDatabase() {
            return database;
        }

        public void setDatabase(String database) {
            this.database = database;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getTablePrefix() {
            // A null prefix falls back to "dalnoria_" so table names always get a prefix.
            return tablePrefix != null ? tablePrefix : "dalnoria_";
        }

        public void setTablePrefix(String tablePrefix) {
            this.tablePrefix = tablePrefix;
        }
    }
}
