package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/**
 * Stand-in for the game's client class: only the members SchImGui calls. It holds the one game
 * window, opened on first use.
 */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    private Window window;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        if (window == null) window = new Window();
        return window;
    }
}
