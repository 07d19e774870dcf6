// Stand-in for Mojang authlib's com.mojang.authlib.ProfileLookupCallback: told the outcome of each name looked up.
package com.mojang.authlib;

public interface ProfileLookupCallback {
    void onProfileLookupSucceeded(GameProfile profile);

    void onProfileLookupFailed(String profileName, Exception exception);
}
