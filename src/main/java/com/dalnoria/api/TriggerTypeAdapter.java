/*
 * Reads a TriggerType from a JSON string by upper-casing it and matching the constant name. If no
 * constant matches, old names are still accepted with a warning: DODGE becomes ROLL, and the other
 * listed names and anything unknown become NONE, so loading does not fail.
 */
package com.dalnoria.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalnoria.DalnoRia;

import java.lang.reflect.Type;
import java.util.logging.Level;

public class TriggerTypeAdapter implements JsonDeserializer<TriggerType> {
    @Override
    public TriggerType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Locale.ROOT keeps the upper-casing the same whatever the server's default locale is, so
        // "dodge" always becomes "DODGE".
        String value = json.getAsString().toUpperCase(java.util.Locale.ROOT);
        try {
            // valueOf throws IllegalArgumentException when nothing matches, which sends control to
            // the migration switch below.
            return TriggerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            // Handle deprecated or unknown values
            switch (value) {
                // DODGE maps to ROLL rather than NONE, so a trigger written with the old name
                // keeps firing.
                case "DODGE":
                    DalnoRia.LOGGER.at(Level.WARNING).log("Migrating deprecated TriggerType 'DODGE' to 'ROLL'.");
                    return TriggerType.ROLL;

                case "CHARGE_ATTACK":
                case "BLOCK_ATTACK":
                case "INPUT_ABILITY_1":
                case "INPUT_ABILITY_2":
                case "INPUT_ABILITY_3":
                    DalnoRia.LOGGER.at(Level.WARNING).log("TriggerType '%s' is deprecated and has been removed. It will be ignored.", value);
                    return TriggerType.NONE;

                default:
                    DalnoRia.LOGGER.at(Level.WARNING).log("Unknown TriggerType '%s'. Defaulting to NONE.", value);
                    return TriggerType.NONE;
            }
        }
    }
}
