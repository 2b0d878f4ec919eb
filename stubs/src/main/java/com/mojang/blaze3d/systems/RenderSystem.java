package com.mojang.blaze3d.systems;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's render system: only the member SchImGui's mixin targets. It ends a frame
 * as the game does: swaps the buffers and polls the window's events.
 */
public class RenderSystem {

    public static void flipFrame(long window) {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }
}
