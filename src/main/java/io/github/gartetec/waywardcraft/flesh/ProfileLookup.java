package io.github.gartetec.waywardcraft.flesh;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.yggdrasil.ProfileResult;

import io.github.gartetec.waywardcraft.WaywardCraft;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a player name to a game profile with its skin, off the server thread. A name that can't be
 * resolved to an id gets an offline profile; those are never added to the profile cache.
 */
public final class ProfileLookup {
    private ProfileLookup() {}

    /**
     * Resolves {@code name} to a profile carrying its id and skin, or whatever can be had; lookup
     * failures are logged rather than thrown.
     */
    public static CompletableFuture<GameProfile> resolve(MinecraftServer server, String name) {
        // A player online under that name already has the full profile.
        var online = server.getPlayerList().getPlayerByName(name);
        if (online != null)
            return CompletableFuture.completedFuture(online.getGameProfile());
        // The cache is read here, before the work goes to the background executor.
        var cached = server.getProfileCache() == null ? Optional.<GameProfile>empty()
                : server.getProfileCache().get(name);
        return CompletableFuture.supplyAsync(() -> {
            var id = lookupId(server, name);
            // The cached id is only used when the live lookup finds nothing.
            if (id == null)
                id = cached.map(GameProfile::getId).orElse(null); // fall back to the cached id
            if (id == null)
                return new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
            try {
                // The true asks for signed properties, so the skin comes with its signature.
                var result = server.getSessionService().fetchProfile(id, true);
                if (result != null)
                    return result.profile();
            } catch (Exception e) {
                WaywardCraft.LOG.warn("Couldn't fetch the skin of {} ({}): {}", name, id, e.toString());
            }
            // A failed fetch still keeps the id and name, only without a skin.
            return new GameProfile(id, name);
        }, Util.backgroundExecutor()).thenApplyAsync(profile -> {
            // Cache the result on the server thread, unless it is only an offline profile.
            if (server.getProfileCache() != null && !profile.getId().equals(UUIDUtil.createOfflinePlayerUUID(name)))
                server.getProfileCache().add(profile);
            return profile;
        }, server);
    }

    @Nullable
    private static UUID lookupId(MinecraftServer server, String name) {
        // A one-slot array, because the callback can't assign a local variable. If several
        // successes arrive, the last one wins.
        final UUID[] found = new UUID[1];
        try {
            server.getProfileRepository().findProfilesByNames(new String[] { name }, new ProfileLookupCallback() {
                @Override
                public void onProfileLookupSucceeded(GameProfile profile) {
                    found[0] = profile.getId();
                }

                @Override
                public void onProfileLookupFailed(String profileName, Exception e) {
                }
            });
        } catch (Exception e) {
            // Thrown errors are logged and also give null.
            WaywardCraft.LOG.warn("Couldn't look up the name {}: {}", name, e.toString());
        }
        return found[0];
    }
}
