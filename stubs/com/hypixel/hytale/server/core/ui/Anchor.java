// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.ui;

/** Layout size of an element. */
public class Anchor {
    private Value<Integer> width;
    private Value<Integer> height;

    public void setWidth(Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(Value<Integer> height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "(Width: " + width + ", Height: " + height + ")";
    }
}
