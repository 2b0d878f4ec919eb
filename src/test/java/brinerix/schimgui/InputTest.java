/*
 * Feeds characters, scroll and key events through ImGuiInput between frames, and checks that each
 * reaches the following frame exactly once. It also checks that ImGui's clipboard reads and writes
 * the window's GLFW clipboard, including a Ctrl+V paste with Ctrl held on the X server by xdotool.
 * Each frame() queues a text field, runs it and then ends the frame as the game does.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;

import imgui.ImGui;
import imgui.type.ImString;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Buffered input and the clipboard, through ImGuiRenderer frames on the stand-in window. */
class InputTest {

    private final long window = Minecraft.getInstance().getWindow().getWindow();
    private final ImString text = new ImString(64);
    /**
     * The ## hides the label; a different label gives ImGui a different widget with its own state.
     */
    private String field = "##typed";
    private boolean focus = true;
    private float wheel;

    /** One game frame that shows a text field, focused on the first frame. */
    private void frame() {
        ImGuiRenderer.defer(() -> {
            ImGui.setNextWindowSize(400, 100);
            ImGui.begin("Input");
            // setKeyboardFocusHere applies to the widget that follows, and the flag is cleared so
            // later frames leave the focus alone.
            if (focus) ImGui.setKeyboardFocusHere();
            focus = false;
            ImGui.inputText(field, text);
            // The wheel value belongs to a single frame, so it is read inside the frame.
            wheel = ImGui.getIO().getMouseWheel();
            ImGui.end();
        });
        ImGuiRenderer.executeDeferred();
        RenderSystem.flipFrame(window);
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void bufferedInputReachesTheNextFrameOnce() {
        // Two frames first, so the focus request has taken effect before any characters arrive.
        frame();
        frame();

        ImGuiInput.onChar('a');
        ImGuiInput.onChar('b');
        ImGuiInput.onChar('c');
        ImGuiInput.onScroll(0, 1);
        ImGuiInput.onScroll(0, 1);
        // Everything buffered since the last frame arrives together: three characters give abc,
        // and two scroll steps of 1 give a wheel of 2.0.
        frame();
        assertEquals("abc", text.get());
        assertEquals(2.0f, wheel);

        // The next frame sees nothing again: the text is unchanged and the wheel is back to 0.
        frame();
        assertEquals("abc", text.get());
        assertEquals(0.0f, wheel);

        // Backspace is held for one frame and then released, so exactly one character goes,
        // leaving ab.
        ImGuiInput.onKey(GLFW.GLFW_KEY_WORLD_1, 0, GLFW.GLFW_PRESS);
        ImGuiInput.onKey(GLFW.GLFW_KEY_BACKSPACE, 0, GLFW.GLFW_PRESS);
        frame();
        ImGuiInput.onKey(GLFW.GLFW_KEY_BACKSPACE, 0, GLFW.GLFW_RELEASE);
        frame();
        frame();
        assertEquals("ab", text.get());
    }

    @Test
    void clipboardGoesThroughTheWindow() throws Exception {
        // Initialization is ensured directly because the clipboard calls here run outside any
        // queued frame.
        SchImGuiClient.ensureInitialized();
        assertEquals("", ImGui.getClipboardText());

        ImGui.setClipboardText("from imgui");
        assertEquals("from imgui", GLFW.glfwGetClipboardString(window));
        GLFW.glfwSetClipboardString(window, "from glfw");
        assertEquals("from glfw", ImGui.getClipboardText());

        // Ctrl+V pastes into a newly focused field: Ctrl held on the X server, V as a key event.
        field = "##pasted";
        GLFW.glfwFocusWindow(window);
        frame();
        xdotool("keydown", "ctrl");
        try {
            // Polls up to 50 times at 20 ms, about a second, until GLFW reports Left Control down,
            // since xdotool's event arrives asynchronously.
            for (int i = 0; i < 50 && GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) != GLFW.GLFW_PRESS; i++) {
                Thread.sleep(20);
                GLFW.glfwPollEvents();
            }
            // This frame lets ImGui see Ctrl held before V is pressed.
            frame();
            ImGuiInput.onKey(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_PRESS);
            frame();
            ImGuiInput.onKey(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_RELEASE);
            frame();
        } finally {
            // The finally releases Ctrl even if a step fails, so the X server is not left with the
            // modifier held.
            xdotool("keyup", "ctrl");
        }
        assertEquals("from glfw", text.get());
    }
}
