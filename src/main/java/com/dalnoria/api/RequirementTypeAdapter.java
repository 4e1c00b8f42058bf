/*
 * Gson deserializer that reads a RequirementType from a JSON string case-insensitively. Unknown
 * names fall back to NONE and log a warning.
 */
package com.dalnoria.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RequirementTypeAdapter implements JsonDeserializer<RequirementType> {
    @Override
    public RequirementType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Upper-cased with Locale.ROOT, so "item_in_hand" matches ITEM_IN_HAND whatever the
        // server's default locale.
        String value = json.getAsString().toUpperCase(java.util.Locale.ROOT);
        try {
            return RequirementType.valueOf(value);
        } catch (IllegalArgumentException e) {
            com.dalnoria.DalnoRia.LOGGER.at(java.util.logging.Level.WARNING)
                    .log("Unknown RequirementType '%s'. Defaulting to NONE.", value);
            return RequirementType.NONE;
        }
    }
}
