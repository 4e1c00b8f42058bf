// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** UI commands for the client: append documents, set properties, clear children. */
public class UICommandBuilder {
    public enum Type { APPEND, APPEND_INLINE, SET, CLEAR }

    public record Command(Type type, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public void append(String documentPath) {
        commands.add(new Command(Type.APPEND, null, documentPath));
    }

    public void append(String selector, String documentPath) {
        commands.add(new Command(Type.APPEND, selector, documentPath));
    }

    public void appendInline(String selector, String markup) {
        commands.add(new Command(Type.APPEND_INLINE, selector, markup));
    }

    public void set(String selectorAndProperty, String value) {
        commands.add(new Command(Type.SET, selectorAndProperty, value));
    }

    public void set(String selectorAndProperty, boolean value) {
        commands.add(new Command(Type.SET, selectorAndProperty, value));
    }

    public void set(String selectorAndProperty, float value) {
        commands.add(new Command(Type.SET, selectorAndProperty, value));
    }

    public void set(String selectorAndProperty, double value) {
        commands.add(new Command(Type.SET, selectorAndProperty, value));
    }

    public void setObject(String selectorAndProperty, Object value) {
        commands.add(new Command(Type.SET, selectorAndProperty, value));
    }

    public void clear(String selector) {
        commands.add(new Command(Type.CLEAR, selector, null));
    }

    public List<Command> getCommands() {
        return commands;
    }
}
