package brinerix.schimgui;

import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Buffers input events and applies them to ImGui each frame.
 * <p>
 * Incoming character, key and scroll events are collected in plain lists
 * and drained once per frame via {@link #applyToImGui()}.
 * <p>
 * Modifier keys (Ctrl, Shift, Alt, Super) are additionally read as polling
 * snapshots at apply time. Other keys are buffered as event queues.
 */
public class ImGuiInput {

    /**
     * Filled lazily by buildKeyMap on the first applyToImGui call; an empty map is the signal that
     * it has not been built yet.
     */
    private static final Map<Integer, Integer> KEY_MAP = new HashMap<>();

    private static final List<Integer>  charBuffer   = new ArrayList<>();
    /**
     * Each entry is {GLFW key code, action}; the scancode is not stored.
     */
    private static final List<int[]>    keyBuffer    = new ArrayList<>();
    /**
     * Summed rather than queued, so several wheel events between frames reach ImGui as one
     * combined delta.
     */
    private static float scrollX = 0, scrollY = 0;

    /**
     * Buffers a typed character.
     *
     * @param c the character
     */
    public static void onChar(char c) {
        // The char is widened to its UTF-16 code unit, so a character outside the BMP arrives as
        // two separate surrogate entries.
        charBuffer.add((int) c);
    }

    /**
     * Buffers a key event to be applied to ImGui on the next frame.
     *
     * @param key GLFW key code
     * @param scancode platform-specific scancode (ignored)
     * @param action 0 = release, any other value = down
     */
    public static void onKey(int key, int scancode, int action) {
        // Events are kept in arrival order, so a press and release within one frame both reach
        // ImGui and in sequence.
        keyBuffer.add(new int[]{key, action});
    }

    /**
     * Accumulates scroll deltas to be consumed on the next frame.
     *
     * @param x horizontal scroll
     * @param y vertical scroll
     */
    public static void onScroll(float x, float y) {
        // Deltas add up, so two notches of +1 before a frame become a single wheel event of +2.
        scrollX += x; scrollY += y;
    }

    /**
     * Applies all buffered input to the current ImGui frame. Called once
     * per frame from {@link brinerix.schimgui.ImGuiRenderer#executeDeferred()}
     * before {@code ImGui.newFrame()}.
     */
    static void applyToImGui() {
        // The map is built here rather than at class load, on the first frame that actually
        // applies input.
        if (KEY_MAP.isEmpty()) buildKeyMap();

        ImGuiIO io = ImGui.getIO();

        /* flush characters */
        for (int c : charBuffer) io.addInputCharacter(c);
        charBuffer.clear();

        /* flush key events */
        for (int[] k : keyBuffer) {
            // Keys missing from the map come back as None and are dropped silently.
            int imguiKey = KEY_MAP.getOrDefault(k[0], ImGuiKey.None);
            // Any non-zero action counts as down, so GLFW repeat events are sent as further
            // presses.
            if (imguiKey != ImGuiKey.None)
                io.addKeyEvent(imguiKey, k[1] != GLFW.GLFW_RELEASE);
        }
        // The buffers are cleared after the flush; events that arrive later wait for the next
        // frame.
        keyBuffer.clear();

        /* flush scroll */
        if (scrollX != 0 || scrollY != 0) {
            // The wheel event is sent only when the sum is non-zero, so opposite scrolls that
            // cancel out send nothing.
            io.addMouseWheelEvent(scrollX, scrollY);
            scrollX = 0; scrollY = 0;
        }

        /* poll current modifier key state */
        long window = Minecraft.getInstance().getWindow().getWindow();

        // Modifiers are polled here after the buffered events, so the polled state wins if a
        // release was missed.
        io.addKeyEvent(ImGuiKey.LeftCtrl,  GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL)  == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.LeftShift, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT)    == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.LeftAlt,   GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT)      == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.LeftSuper, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SUPER)    == GLFW.GLFW_PRESS);
        /* Right variants too */
        io.addKeyEvent(ImGuiKey.RightCtrl,  GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.RightShift, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT)   == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.RightAlt,   GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT)     == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.RightSuper, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SUPER)   == GLFW.GLFW_PRESS);
        /* ImGui's modifier state (io.KeyCtrl etc.) follows the Mod keys alone */
        io.addKeyEvent(ImGuiKey.ModCtrl,  GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.ModShift, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT)   == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT)   == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.ModAlt,   GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT)     == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT)     == GLFW.GLFW_PRESS);
        io.addKeyEvent(ImGuiKey.ModSuper, GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SUPER)   == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SUPER)   == GLFW.GLFW_PRESS);
    }

    /*  Key map  */

    /**
     * Builds the GLFW→ImGuiKey mapping. Only called once on first use.
     */
    private static void buildKeyMap() {
        /* navigation */
        KEY_MAP.put(GLFW.GLFW_KEY_TAB,        ImGuiKey.Tab);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT,       ImGuiKey.LeftArrow);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT,      ImGuiKey.RightArrow);
        KEY_MAP.put(GLFW.GLFW_KEY_UP,         ImGuiKey.UpArrow);
        KEY_MAP.put(GLFW.GLFW_KEY_DOWN,       ImGuiKey.DownArrow);
        KEY_MAP.put(GLFW.GLFW_KEY_PAGE_UP,    ImGuiKey.PageUp);
        KEY_MAP.put(GLFW.GLFW_KEY_PAGE_DOWN,  ImGuiKey.PageDown);
        KEY_MAP.put(GLFW.GLFW_KEY_HOME,       ImGuiKey.Home);
        KEY_MAP.put(GLFW.GLFW_KEY_END,        ImGuiKey.End);
        KEY_MAP.put(GLFW.GLFW_KEY_INSERT,     ImGuiKey.Insert);
        KEY_MAP.put(GLFW.GLFW_KEY_DELETE,     ImGuiKey.Delete);
        KEY_MAP.put(GLFW.GLFW_KEY_BACKSPACE,  ImGuiKey.Backspace);
        KEY_MAP.put(GLFW.GLFW_KEY_SPACE,      ImGuiKey.Space);
        KEY_MAP.put(GLFW.GLFW_KEY_ENTER,      ImGuiKey.Enter);
        KEY_MAP.put(GLFW.GLFW_KEY_ESCAPE,     ImGuiKey.Escape);

        /* punctuation */
        KEY_MAP.put(GLFW.GLFW_KEY_APOSTROPHE,   ImGuiKey.Apostrophe);
        KEY_MAP.put(GLFW.GLFW_KEY_COMMA,        ImGuiKey.Comma);
        KEY_MAP.put(GLFW.GLFW_KEY_MINUS,        ImGuiKey.Minus);
        KEY_MAP.put(GLFW.GLFW_KEY_PERIOD,       ImGuiKey.Period);
        KEY_MAP.put(GLFW.GLFW_KEY_SLASH,        ImGuiKey.Slash);
        KEY_MAP.put(GLFW.GLFW_KEY_SEMICOLON,    ImGuiKey.Semicolon);
        KEY_MAP.put(GLFW.GLFW_KEY_EQUAL,        ImGuiKey.Equal);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_BRACKET, ImGuiKey.LeftBracket);
        KEY_MAP.put(GLFW.GLFW_KEY_BACKSLASH,    ImGuiKey.Backslash);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_BRACKET,ImGuiKey.RightBracket);
        KEY_MAP.put(GLFW.GLFW_KEY_GRAVE_ACCENT, ImGuiKey.GraveAccent);

        /* lock keys + print */
        KEY_MAP.put(GLFW.GLFW_KEY_CAPS_LOCK,   ImGuiKey.CapsLock);
        KEY_MAP.put(GLFW.GLFW_KEY_SCROLL_LOCK, ImGuiKey.ScrollLock);
        KEY_MAP.put(GLFW.GLFW_KEY_NUM_LOCK,    ImGuiKey.NumLock);
        KEY_MAP.put(GLFW.GLFW_KEY_PRINT_SCREEN,ImGuiKey.PrintScreen);
        KEY_MAP.put(GLFW.GLFW_KEY_PAUSE,       ImGuiKey.Pause);

        /* digits 0-9 */
        KEY_MAP.put(GLFW.GLFW_KEY_0, ImGuiKey._0);
        KEY_MAP.put(GLFW.GLFW_KEY_1, ImGuiKey._1);
        KEY_MAP.put(GLFW.GLFW_KEY_2, ImGuiKey._2);
        KEY_MAP.put(GLFW.GLFW_KEY_3, ImGuiKey._3);
        KEY_MAP.put(GLFW.GLFW_KEY_4, ImGuiKey._4);
        KEY_MAP.put(GLFW.GLFW_KEY_5, ImGuiKey._5);
        KEY_MAP.put(GLFW.GLFW_KEY_6, ImGuiKey._6);
        KEY_MAP.put(GLFW.GLFW_KEY_7, ImGuiKey._7);
        KEY_MAP.put(GLFW.GLFW_KEY_8, ImGuiKey._8);
        KEY_MAP.put(GLFW.GLFW_KEY_9, ImGuiKey._9);

        /* letters A-Z */
        KEY_MAP.put(GLFW.GLFW_KEY_A, ImGuiKey.A);
        KEY_MAP.put(GLFW.GLFW_KEY_B, ImGuiKey.B);
        KEY_MAP.put(GLFW.GLFW_KEY_C, ImGuiKey.C);
        KEY_MAP.put(GLFW.GLFW_KEY_D, ImGuiKey.D);
        KEY_MAP.put(GLFW.GLFW_KEY_E, ImGuiKey.E);
        KEY_MAP.put(GLFW.GLFW_KEY_F, ImGuiKey.F);
        KEY_MAP.put(GLFW.GLFW_KEY_G, ImGuiKey.G);
        KEY_MAP.put(GLFW.GLFW_KEY_H, ImGuiKey.H);
        KEY_MAP.put(GLFW.GLFW_KEY_I, ImGuiKey.I);
        KEY_MAP.put(GLFW.GLFW_KEY_J, ImGuiKey.J);
        KEY_MAP.put(GLFW.GLFW_KEY_K, ImGuiKey.K);
        KEY_MAP.put(GLFW.GLFW_KEY_L, ImGuiKey.L);
        KEY_MAP.put(GLFW.GLFW_KEY_M, ImGuiKey.M);
        KEY_MAP.put(GLFW.GLFW_KEY_N, ImGuiKey.N);
        KEY_MAP.put(GLFW.GLFW_KEY_O, ImGuiKey.O);
        KEY_MAP.put(GLFW.GLFW_KEY_P, ImGuiKey.P);
        KEY_MAP.put(GLFW.GLFW_KEY_Q, ImGuiKey.Q);
        KEY_MAP.put(GLFW.GLFW_KEY_R, ImGuiKey.R);
        KEY_MAP.put(GLFW.GLFW_KEY_S, ImGuiKey.S);
        KEY_MAP.put(GLFW.GLFW_KEY_T, ImGuiKey.T);
        KEY_MAP.put(GLFW.GLFW_KEY_U, ImGuiKey.U);
        KEY_MAP.put(GLFW.GLFW_KEY_V, ImGuiKey.V);
        KEY_MAP.put(GLFW.GLFW_KEY_W, ImGuiKey.W);
        KEY_MAP.put(GLFW.GLFW_KEY_X, ImGuiKey.X);
        KEY_MAP.put(GLFW.GLFW_KEY_Y, ImGuiKey.Y);
        KEY_MAP.put(GLFW.GLFW_KEY_Z, ImGuiKey.Z);

        /* F1-F12 */
        KEY_MAP.put(GLFW.GLFW_KEY_F1,  ImGuiKey.F1);
        KEY_MAP.put(GLFW.GLFW_KEY_F2,  ImGuiKey.F2);
        KEY_MAP.put(GLFW.GLFW_KEY_F3,  ImGuiKey.F3);
        KEY_MAP.put(GLFW.GLFW_KEY_F4,  ImGuiKey.F4);
        KEY_MAP.put(GLFW.GLFW_KEY_F5,  ImGuiKey.F5);
        KEY_MAP.put(GLFW.GLFW_KEY_F6,  ImGuiKey.F6);
        KEY_MAP.put(GLFW.GLFW_KEY_F7,  ImGuiKey.F7);
        KEY_MAP.put(GLFW.GLFW_KEY_F8,  ImGuiKey.F8);
        KEY_MAP.put(GLFW.GLFW_KEY_F9,  ImGuiKey.F9);
        KEY_MAP.put(GLFW.GLFW_KEY_F10, ImGuiKey.F10);
        KEY_MAP.put(GLFW.GLFW_KEY_F11, ImGuiKey.F11);
        KEY_MAP.put(GLFW.GLFW_KEY_F12, ImGuiKey.F12);

        /* numpad */
        KEY_MAP.put(GLFW.GLFW_KEY_KP_0,        ImGuiKey.Keypad0);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_1,        ImGuiKey.Keypad1);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_2,        ImGuiKey.Keypad2);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_3,        ImGuiKey.Keypad3);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_4,        ImGuiKey.Keypad4);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_5,        ImGuiKey.Keypad5);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_6,        ImGuiKey.Keypad6);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_7,        ImGuiKey.Keypad7);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_8,        ImGuiKey.Keypad8);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_9,        ImGuiKey.Keypad9);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_DECIMAL,  ImGuiKey.KeypadDecimal);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_DIVIDE,   ImGuiKey.KeypadDivide);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_MULTIPLY, ImGuiKey.KeypadMultiply);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_SUBTRACT, ImGuiKey.KeypadSubtract);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_ADD,      ImGuiKey.KeypadAdd);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_ENTER,    ImGuiKey.KeypadEnter);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_EQUAL,    ImGuiKey.KeypadEqual);

        /* modifiers ( also polled at apply time, but buffer key events too ) */
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_CONTROL,  ImGuiKey.LeftCtrl);
        // These keys are also buffered as events, so a quick press and release inside one frame is
        // still seen even though the poll afterwards reports it up.
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_SHIFT,    ImGuiKey.LeftShift);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_ALT,      ImGuiKey.LeftAlt);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_SUPER,    ImGuiKey.LeftSuper);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_CONTROL, ImGuiKey.RightCtrl);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_SHIFT,   ImGuiKey.RightShift);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_ALT,     ImGuiKey.RightAlt);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_SUPER,   ImGuiKey.RightSuper);
    }
}
