// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Rich text for chat and the UI; the stand-in keeps its text and colour. */
public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public static Message join(Message... parts) {
        return new Message(Arrays.stream(parts).map(Message::getText).collect(Collectors.joining()));
    }

    /** The stand-in prints plain text, so the colour is not kept. */
    public Message color(Color color) {
        return this;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
