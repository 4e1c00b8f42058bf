// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import standin.Console;

public class SoundUtil {
    public static void playSoundEvent2dToPlayer(PlayerRef playerRef, int soundEventIndex, SoundCategory category) {
        SoundEvent sound = SoundEvent.getAssetMap().getAsset(soundEventIndex);
        Console.print("[" + playerRef.getUsername() + "] sound: " + (sound == null ? "#" + soundEventIndex : sound.getFile()));
    }
}
