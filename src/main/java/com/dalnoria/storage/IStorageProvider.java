/*
 * Defines a player-record backend: it is initialized first, then loads and saves PlayerData by
 * UUID, lists stored ids and reports availability.
 */
package com.dalnoria.storage;

import com.dalnoria.data.PlayerData;

import java.util.List;
import java.util.UUID;

public interface IStorageProvider {
    void init() throws Exception;
    void shutdown() throws Exception;
    
    PlayerData loadPlayer(UUID uuid);
    void savePlayer(UUID uuid, PlayerData data);
    List<UUID> getAllPlayerIds();
    
    boolean isAvailable();
}
