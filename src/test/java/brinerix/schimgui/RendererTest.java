/*
 * Checks ImGuiRenderer's frame handling through its public calls. Post-render callbacks wait until
 * a frame with queued tasks runs, then execute after the draw data exists. While they run,
 * blending is on and depth and cull are off; one that throws does not stop the rest, and the
 * caller's GL state comes back afterwards. Throwing tasks and immediate code are logged without
 * leaving a frame open. The global font scale follows the framebuffer height.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;

import imgui.ImGui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Post-render callbacks, immediate frames and the font scale. */
class RendererTest {

    private final long window = Minecraft.getInstance().getWindow().getWindow();

    private static void queueWindow() {
        ImGuiRenderer.defer(() -> {
            ImGui.setNextWindowSize(200, 80);
            ImGui.begin("Queued");
            ImGui.text("queued");
            ImGui.end();
        });
    }

    @Test
    void postRenderCallbacksRunAfterTheDrawDataAndTheStateComesBack() {
        // This GL state differs from the one ImGui draws with, so the later asserts can tell
        // whether it was put back.
        glDisable(GL_BLEND);
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        glEnable(GL_SCISSOR_TEST);
        glBlendFunc(GL_DST_COLOR, GL_SRC_COLOR);

        List<String> seen = new ArrayList<>();
        // Records the state the callback sees while it runs, and whether the draw data is already
        // filled.
        ImGuiRenderer.deferPostRender(() -> seen.add("blend=" + glIsEnabled(GL_BLEND) + " depth=" + glIsEnabled(GL_DEPTH_TEST)
            + " cull=" + glIsEnabled(GL_CULL_FACE) + " drawn=" + (ImGui.getDrawData().getCmdListsCount() > 0)));
        // The middle callback throws; the third must still run, and the failure must be logged.
        ImGuiRenderer.deferPostRender(() -> { throw new IllegalStateException("broken callback"); });
        ImGuiRenderer.deferPostRender(() -> seen.add("after the failure"));

        // With nothing queued no frame runs, and the callbacks wait.
        ImGuiRenderer.executeDeferred();
        // executeDeferred found no tasks, so no callback ran.
        assertEquals(List.of(), seen);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured to check the logged failure and restored in finally, so later output
        // prints normally.
        System.setErr(new PrintStream(log, true));
        try {
            queueWindow();
            ImGuiRenderer.executeDeferred();
        } finally {
            System.setErr(err);
        }

        assertEquals(List.of("blend=true depth=false cull=false drawn=true", "after the failure"), seen);
        assertTrue(log.toString().contains("Post-render callback failed"), log.toString());
        assertFalse(glIsEnabled(GL_BLEND));
        assertTrue(glIsEnabled(GL_DEPTH_TEST));
        assertTrue(glIsEnabled(GL_CULL_FACE));
        assertTrue(glIsEnabled(GL_SCISSOR_TEST));
        // Not only the enable flags come back but also the blend function: source DST_COLOR,
        // destination SRC_COLOR.
        assertEquals(GL_DST_COLOR, glGetInteger(GL_BLEND_SRC_RGB));
        assertEquals(GL_SRC_COLOR, glGetInteger(GL_BLEND_DST_RGB));

        // Run once, then cleared.
        queueWindow();
        ImGuiRenderer.executeDeferred();
        // Still two entries, so the callbacks were cleared after the frame that ran them.
        assertEquals(2, seen.size());
    }

    @Test
    void aTaskThatThrowsIsLoggedAndTheFrameStillEnds() {
        List<String> ran = new ArrayList<>();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ImGuiRenderer.defer(() -> { throw new IllegalStateException("broken task"); });
            ImGuiRenderer.defer(() -> ran.add("after the failure"));
            ImGuiRenderer.executeDeferred();
            // render runs a whole frame at once, and its failure must be logged as well.
            ImGuiRenderer.render(() -> { throw new IllegalStateException("broken immediate code"); });
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of("after the failure"), ran);
        assertTrue(log.toString().contains("broken task") && log.toString().contains("broken immediate code"), log.toString());
        // Both failures were caught, and no frame is left active.
        assertFalse(ImGuiRenderer.isFrameActive());

        // The next frames start cleanly and run only their own code.
        queueWindow();
        ImGuiRenderer.executeDeferred();
        // Only immediate is added: the earlier throwing task does not run again.
        ImGuiRenderer.render(() -> ran.add("immediate"));
        assertEquals(List.of("after the failure", "immediate"), ran);
    }

    @Test
    void renderRunsAWholeFrameAtOnce() {
        boolean[] ran = {false};
        ImGuiRenderer.render(() -> {
            ImGui.setNextWindowSize(200, 80);
            ImGui.begin("Immediate");
            ImGui.text("now");
            ImGui.end();
            ran[0] = true;
        });
        assertTrue(ran[0]);
        // Draw data holds command lists as soon as render returns, so render has ended its frame.
        assertTrue(ImGui.getDrawData().getCmdListsCount() > 0);
        assertFalse(ImGuiRenderer.isFrameActive());
    }

    @Test
    void fontScaleFollowsTheWindowHeight() {
        GLFW.glfwSetWindowSize(window, 800, 1440);
        queueWindow();
        ImGuiRenderer.executeDeferred();
        // 1440 / 1080 gives about 1.333; for a height of 300 the test expects 0.5 rather than 300
        // / 1080, about 0.28.
        assertEquals(1440 / 1080.0f, ImGui.getIO().getFontGlobalScale(), 1e-4);

        GLFW.glfwSetWindowSize(window, 800, 300);
        queueWindow();
        ImGuiRenderer.executeDeferred();
        assertEquals(0.5f, ImGui.getIO().getFontGlobalScale(), 1e-4);
    }
}
