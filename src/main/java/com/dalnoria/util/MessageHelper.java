/*
 * Collects Message parts in call order through a chained builder from multiLine(), then joins them
 * into one Message; separator adds a dark gray dashed line plus a newline.
 */
package com.dalnoria.util;

import com.hypixel.hytale.server.core.Message;

import java.awt.Color;
import java.util.Objects;

// helper for building multi line messages
public class MessageHelper {

    public static ML multiLine() {
        return new ML();
    }

    public static class ML {
    /**
     * Each ML has its own list, so builders from separate multiLine calls share no parts.
     */
    private java.util.List<Message> messages = new java.util.ArrayList<>();

        public ML append(Message message) {
            messages.add(message);
            return this;
        }

        public ML nl() {
            messages.add(Message.raw("\n"));
            return this;
        }

        public ML separator() {
            messages.add(Message.raw("--------------------------").color(Objects.requireNonNull(Color.DARK_GRAY)));
            nl();
            return this;
        }

        public Message build() {
            // An empty builder passes a zero-length array to join.
            return Message.join(Objects.requireNonNull(messages.toArray(new Message[0])));
        }
    }
}
