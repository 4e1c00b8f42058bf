package com.dalnoria.hud;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A HUD made of one .ui document. Values set with setText and setProperty are kept, so a build
 * shows the latest ones; pushUpdates sends the ones changed since the last push.
 */
public class SimpleHud extends CustomUIHud {

    private final String uiDocument;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> pending = new LinkedHashMap<>();

    public SimpleHud(@Nonnull PlayerRef playerRef, String uiDocument) {
        super(playerRef);
        this.uiDocument = uiDocument;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.append(uiDocument);
        values.forEach((key, value) -> set(commandBuilder, key, value));
        pending.clear();
    }

    public void setText(String selector, String text) {
        setProperty(selector, "Text", text);
    }

    public void setProperty(String selector, String property, Object value) {
        values.put(selector + "." + property, value);
        pending.put(selector + "." + property, value);
    }

    /**
     * Before the HUD is shown the values only wait for its build.
     */
    public void pushUpdates() {
        if (pending.isEmpty()) return;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        pending.forEach((key, value) -> set(commandBuilder, key, value));
        pending.clear();
        update(false, commandBuilder);
    }

    private static void set(UICommandBuilder commandBuilder, String key, Object value) {
        if (value instanceof Boolean b) {
            commandBuilder.set(key, b.booleanValue());
        } else if (value instanceof Float f) {
            commandBuilder.set(key, f.floatValue());
        } else if (value instanceof Number n) {
            commandBuilder.set(key, n.doubleValue());
        } else {
            commandBuilder.set(key, String.valueOf(value));
        }
    }
}
