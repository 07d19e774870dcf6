package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.waywardcraft.example.Start;

/** The race and name prompts of the first login, answered as the player does: Human, first name "A". */
final class FirstLogin {
    private FirstLogin() {}

    static void answer(Start start) {
        start.run("click Human");
        start.run("click First name");
        start.minecraft().screen.charTyped('A', 0);
        start.minecraft().screen.keyPressed(257, 0, 0);
        start.take();
    }
}
