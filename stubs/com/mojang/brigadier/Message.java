// Stand-in for Mojang Brigadier's com.mojang.brigadier.Message: text shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
