// Stand-in for Mojang authlib's com.mojang.authlib.minecraft.MinecraftSessionService: fetches a full profile by id.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public interface MinecraftSessionService {
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
