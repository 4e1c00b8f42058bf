// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.modules.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Translated texts by language and key. */
public class I18nModule {
    private static final I18nModule INSTANCE = new I18nModule();
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    public static I18nModule get() {
        return INSTANCE;
    }

    public String getMessage(String language, String key) {
        return messages.get(language + ":" + key);
    }

    public void putMessage(String language, String key, String text) {
        messages.put(language + ":" + key, text);
    }
}
