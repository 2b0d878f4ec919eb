package brinerix.schimgui;

import imgui.ImDrawData;
import imgui.ImFont;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiMouseButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinerix.schimgui.font.FontManager;

/**
 * Per-frame rendering pipeline for ImGui.
 * <p>
 * Callers queue ImGui code via {@link #defer(Runnable)} or
 * {@link #deferPostRender(Runnable)}. All queued tasks are executed by
 * {@link #executeDeferred()}.
 * <p>
 * The render flow per frame is:
 * <ol>
 *   <li>Bind the default framebuffer (0), activate texture unit 0, unbind sampler</li>
 *   <li>Reset VAO, VBO, EBO, shader, pixel store to known state</li>
 *   <li>Update scale, call GLFW Impl newFrame</li>
 *   <li>Call GL3 Impl newFrame</li>
 *   <li>Poll + apply input via {@link ImGuiInput}</li>
 *   <li>Call {@code ImGui.newFrame()}, push active font</li>
 *   <li>Execute all deferred ImGui calls</li>
 *   <li>Pop font, call {@code ImGui.render()}</li>
 *   <li>Save GL state, render draw data</li>
 *   <li>Execute deferred post-render callbacks</li>
 *   <li>Restore GL state</li>
 * </ol>
 */
public class ImGuiRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("SchImGui");
    private static final List<Runnable> pendingRenders = new ArrayList<>();
    private static final List<Runnable> postRenderCallbacks = new ArrayList<>();

    /**
     * Queues ImGui rendering code for execution during the next
     * {@link #executeDeferred()} call.
     *
     * @param imguiCode runnable containing ImGui calls (Begin/End, widgets, etc)
     */
    public static void defer(Runnable imguiCode) {
        pendingRenders.add(imguiCode);
    }

    /**
     * Queues a callback to run after the ImGui draw data has been rendered.
     * Callbacks run with blending enabled, depth test and culling disabled,
     * and the tracked GL state is restored afterwards, so they can issue
     * direct OpenGL draw calls.
     *
     * @param callback runnable executed after ImGui.render() + ImGuiImplGl3.renderDrawData()
     */
    public static void deferPostRender(Runnable callback) {
        postRenderCallbacks.add(callback);
    }

    /**
     * Executes all queued ImGui rendering. Does nothing if no ImGui code
     * is queued.
     * <p>
     * Manages the full ImGui lifecycle and saves/restores blend, depth,
     * cull and scissor state around it. Deferred post-render callbacks
     * execute after ImGui rendering, before the state is restored.
     */
    public static void executeDeferred() {
        // With no queued ImGui code no frame starts, and any post-render callbacks wait until a
        // frame does run.
        if (pendingRenders.isEmpty()) return;

        // The first frame that has queued code triggers the full initialization.
        SchImGuiClient.ensureInitialized();

        /* bind the default framebuffer + clean GL state at frame start */
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, 0);
        // Leftover game bindings are cleared so the backends start from a known GL state.
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        org.lwjgl.opengl.GL33.glBindSampler(0, 0);
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        org.lwjgl.opengl.GL20.glUseProgram(0);
        /* explicitly reset pixel unpack state */
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);

        // The scale is recomputed every frame so window resizes take effect at once.
        ImGuiLoader.updateScale();

        ImGuiLoader.getImplGlfw().newFrame();
        ImGuiLoader.getImplGl3().newFrame();

        updateInput();
        // Input must be applied before ImGui.newFrame() so this frame's widgets can see it.
        ImGuiInput.applyToImGui();

        ImGui.newFrame();
        ImFont activeFont = FontManager.getActiveFont();
        if (activeFont != null) {
            // The push and pop surround all deferred code, so every queued task draws with the
            // active font.
            ImGui.pushFont(activeFont);
        }

        for (Runnable r : pendingRenders) {
            // Each task is isolated, so one failure is logged and the frame still ends.
            try {
                r.run();
            } catch (Exception e) {
                LOGGER.error("[SchImGui] Deferred ImGui task failed", e);
            }
        }
        // Cleared after running; a task that calls defer while this loop runs will hit a
        // ConcurrentModificationException.
        pendingRenders.clear();

        if (activeFont != null) {
            ImGui.popFont();
        }

        ImGui.render();
        ImDrawData drawData = ImGui.getDrawData();

        /* save GL state before draw data */
        int prevBlendSrc        = GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB);
        int prevBlendDst        = GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB);
        boolean blendWasEnabled   = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWasEnabled   = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWasEnabled    = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissorWasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        ImGuiLoader.getImplGl3().renderDrawData(drawData);

        /* execute deferred post-render callbacks */
        if (!postRenderCallbacks.isEmpty()) {
            /* prepare GL for user draw calls */
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            org.lwjgl.opengl.GL30.glBindVertexArray(0);
            org.lwjgl.opengl.GL20.glUseProgram(0);
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, 0);
            for (Runnable r : postRenderCallbacks) {
                // Each callback is isolated, so one failure is logged and the rest still run.
                try {
                    r.run();
                } catch (Exception e) {
                    LOGGER.error("[SchImGui] Post-render callback failed", e);
                }
            }
            postRenderCallbacks.clear();
        }

        /* restore GL state after draw data */
        if (blendWasEnabled)  GL11.glEnable(GL11.GL_BLEND);  else GL11.glDisable(GL11.GL_BLEND);
        if (depthWasEnabled)  GL11.glEnable(GL11.GL_DEPTH_TEST);  else GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (cullWasEnabled)   GL11.glEnable(GL11.GL_CULL_FACE);  else GL11.glDisable(GL11.GL_CULL_FACE);
        if (scissorWasEnabled) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // Only the RGB source and destination factors from before renderDrawData are restored,
        // for both RGB and alpha; separate alpha factors are not.
        GL11.glBlendFunc(prevBlendSrc, prevBlendDst);
        /* unbind VAO/program left bound by rendering */
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL20.glUseProgram(0);
    }

    /**
     * Immediate-mode render: runs a complete ImGui frame cycle around the
     * given code right away (not deferred).
     * <p>
     * The runnable contains only the ImGui widget calls; newFrame, font
     * push/pop and rendering are handled here.
     *
     * @param imguiCode runnable containing ImGui calls
     */
    public static void render(Runnable imguiCode) {
        SchImGuiClient.ensureInitialized();

        // Unlike executeDeferred, this resets only the framebuffer and texture unit, and it does
        // not update scale, apply input, or save GL state.
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, 0);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);

        ImGuiLoader.getImplGlfw().newFrame();
        ImGuiLoader.getImplGl3().newFrame();
        ImGui.newFrame();

        ImFont activeFont = FontManager.getActiveFont();
        if (activeFont != null) ImGui.pushFont(activeFont);

        try {
            imguiCode.run();
        } catch (Exception e) {
            LOGGER.error("[SchImGui] ImGui task failed", e);
        }

        if (activeFont != null) ImGui.popFont();

        ImGui.render();
        ImGuiLoader.getImplGl3().renderDrawData(ImGui.getDrawData());
    }

    /**
     * @return {@code true} if any ImGui frames are queued
     */
    public static boolean isFrameActive() {
        return !pendingRenders.isEmpty();
    }

    /*  Input polling  */

    /**
     * Polls mouse position and buttons from the current GLFW window.
     * Called once per frame after GL3 newFrame.
     */
    private static void updateInput() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        ImGuiIO io = ImGui.getIO();

        double[] mx = new double[1], my = new double[1];
        GLFW.glfwGetCursorPos(window, mx, my);
        io.setMousePos((float) mx[0], (float) my[0]);

        // Sent as events: imgui-java 1.88's native setMouseDown(int, boolean) has no return and
        // crashes.
        io.addMouseButtonEvent(ImGuiMouseButton.Left, GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS);
        io.addMouseButtonEvent(ImGuiMouseButton.Right, GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS);
        io.addMouseButtonEvent(ImGuiMouseButton.Middle, GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS);
    }
}
