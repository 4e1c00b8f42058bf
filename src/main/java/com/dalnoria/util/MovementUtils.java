package com.dalnoria.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

// utility class for getting player movement states from PlayerRef
// useful when you need to check if player is walking, crouching, flying etc
public class MovementUtils {

    // get the movement states for a player, returns null if the ref is invalid or has no movement component
    @Nullable
    public static MovementStates getMovementStates(PlayerRef playerRef) {
        // Each is* helper calls this again. To test several flags at once, fetch the states once
        // here and read the fields directly.
        Ref<EntityStore> ref = playerRef.getReference();
        // A null ref and an invalid ref both count as no state, so the store is never queried for
        // an entity that is gone.
        if (ref == null || !ref.isValid()) {
            return null;
        }
        
        Store<EntityStore> store = ref.getStore();
        MovementStatesComponent component = store.getComponent(ref, MovementStatesComponent.getComponentType());
        
        // The entity can exist without a movement component. Callers get null here, not an
        // exception.
        if (component == null) {
            return null;
        }
        
        return component.getMovementStates();
    }

    // check if player is currently idle (not moving)
    public static boolean isIdle(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // A player with no readable state reads as false. This holds for every check in this
        // class, so false can also mean "unknown".
        return states != null && states.idle;
    }

    // check if player is horizontally idle
    public static boolean isHorizontalIdle(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.horizontalIdle;
    }

    // check if player is jumping
    public static boolean isJumping(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.jumping;
    }

    // check if player is flying
    public static boolean isFlying(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.flying;
    }

    // check if player is walking
    public static boolean isWalking(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.walking;
    }

    // check if player is running
    public static boolean isRunning(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.running;
    }

    // check if player is sprinting
    public static boolean isSprinting(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.sprinting;
    }

    // check if player is crouching
    public static boolean isCrouching(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.crouching;
    }

    // check if player is forced to crouch
    public static boolean isForcedCrouching(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.forcedCrouching;
    }

    // check if player is falling
    public static boolean isFalling(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.falling;
    }

    // check if player is climbing
    public static boolean isClimbing(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.climbing;
    }

    // check if player is in fluid
    public static boolean isInFluid(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.inFluid;
    }

    // check if player is swimming
    public static boolean isSwimming(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.swimming;
    }

    // check if player is swim jumping (jumping in water)
    public static boolean isSwimJumping(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.swimJumping;
    }

    // check if player is on the ground
    public static boolean isOnGround(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.onGround;
    }

    // check if player is mantling
    public static boolean isMantling(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.mantling;
    }

    // check if player is sliding
    public static boolean isSliding(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.sliding;
    }

    // check if player is mounting something
    public static boolean isMounting(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.mounting;
    }

    // check if player is rolling
    public static boolean isRolling(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.rolling;
    }

    // check if player is sitting
    public static boolean isSitting(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.sitting;
    }

    // check if player is gliding
    public static boolean isGliding(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.gliding;
    }

    // check if player is sleeping
    public static boolean isSleeping(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        return states != null && states.sleeping;
    }

    // check if player is moving at all (walking, running, or sprinting)
    public static boolean isMoving(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // Only these three flags count as moving. Swimming, climbing, flying and gliding alone
        // return false.
        return states != null && (states.walking || states.running || states.sprinting);
    }

    // check if player is in the air (not on ground, jumping or falling)
    public static boolean isInAir(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // Any one flag is enough. A grounded player with jumping or falling set still counts as in
        // the air.
        return states != null && (!states.onGround || states.jumping || states.falling);
    }

    // check if player is in water (swimming or in fluid)
    public static boolean isInWater(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // inFluid alone is enough. swimming does not also need to be set.
        return states != null && (states.inFluid || states.swimming);
    }

    // check if player is doing special movement (mantling, sliding, rolling, gliding)
    public static boolean isDoingSpecialMovement(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // Any one of the four is enough. Flying, climbing and mounting are not included.
        return states != null && (states.mantling || states.sliding || states.rolling || states.gliding);
    }

    // check if player is stationary (idle, on the ground and not falling)
    public static boolean isStationary(PlayerRef playerRef) {
        MovementStates states = getMovementStates(playerRef);
        // All three must hold. An unreadable player is never reported stationary, even though it
        // is not reported moving either.
        return states != null && states.idle && states.onGround && !states.falling;
    }
}
