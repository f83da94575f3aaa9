// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One FakePlayer per (level, profile name), kept for reuse. */
public final class FakePlayerFactory {
    private record Key(ServerLevel level, String name) {
    }

    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getName()), k -> new FakePlayer(level, profile));
    }
}
