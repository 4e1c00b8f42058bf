// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.math.vector;

public class Vector3f {
    public static final Vector3f ZERO = new Vector3f(0, 0, 0);

    public final float x;
    public final float y;
    public final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
