package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for the game window: only the members SchImGui calls. Like the game, it opens a real
 * GLFW window with an OpenGL 3.2 core, forward-compatible context and makes it current.
 */
public class Window {

    private final long handle;

    public Window() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(1280, 720, "SchImGui", 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW window creation failed");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /** @return the GLFW window handle */
    public long getWindow() {
        return handle;
    }

    /** @return the framebuffer height in pixels */
    public int getHeight() {
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(handle, width, height);
        return height[0];
    }
}
