/*
 * Reads an UnlockType from a JSON string by upper-casing it and matching the constant name. An
 * unknown name logs a warning and yields ITEM, so loading continues.
 */
package com.dalnoria.api.unlock;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalnoria.DalnoRia;

import java.lang.reflect.Type;
import java.util.logging.Level;

public class UnlockTypeAdapter implements JsonDeserializer<UnlockType> {
    @Override
    public UnlockType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String value = json.getAsString().toUpperCase();
        try {
            // For example, "stat_mana" upper-cases to STAT_MANA and matches, while "mana" has no
            // constant and falls to ITEM.
            return UnlockType.valueOf(value);
        } catch (IllegalArgumentException e) {
            DalnoRia.LOGGER.at(Level.WARNING).log("Unknown UnlockType '%s'. Defaulting to ITEM.", value);
            return UnlockType.ITEM;
        }
    }
}
