// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.protocol;

/** The movement flags of an entity. */
public class MovementStates {
    public boolean idle = true;
    public boolean horizontalIdle = true;
    public boolean jumping;
    public boolean flying;
    public boolean walking;
    public boolean running;
    public boolean sprinting;
    public boolean crouching;
    public boolean forcedCrouching;
    public boolean falling;
    public boolean climbing;
    public boolean inFluid;
    public boolean swimming;
    public boolean swimJumping;
    public boolean onGround = true;
    public boolean mantling;
    public boolean sliding;
    public boolean mounting;
    public boolean rolling;
    public boolean sitting;
    public boolean gliding;
    public boolean sleeping;
}
