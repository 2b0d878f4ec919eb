package brinerix.schimgui.example;

import com.mojang.blaze3d.systems.RenderSystem;

import imgui.ImGui;
import imgui.flag.ImGuiCond;
import imgui.type.ImString;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.ImGuiInput;
import brinerix.schimgui.ImGuiLoader;
import brinerix.schimgui.ImGuiRenderer;
import brinerix.schimgui.SchImGuiClient;
import brinerix.schimgui.config.ImGuiConfig;
import brinerix.schimgui.mixin.client.GameRendererMixin;

/**
 * Example host, outside the mod jar. It does the game's part (the window, the frame loop, and the
 * call that Mixin weaves into the head of {@code RenderSystem.flipFrame}) and uses SchImGui as
 * another mod would: it forwards input, sets a theme, queues a window each frame, keeps a setting
 * and draws over the frame after ImGui.
 */
public class ExampleMod {

    /** The example's settings, in config/schimgui-example.json. */
    public static class ExampleConfig extends ImGuiConfig {
        public String note = "";

        public ExampleConfig() {
            super("schimgui-example");
        }
    }

    public static void main(String[] args) throws Exception {
        // The window must exist before its GLFW callbacks are set and before any GL call below,
        // since those calls need its context current.
        long window = Minecraft.getInstance().getWindow().getWindow();

        /* the events another mod hands on to SchImGui */
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> ImGuiInput.onKey(key, scancode, action));
        // A Java char holds 16 bits, so code points above U+FFFF reach ImGui cut down to their low
        // 16 bits.
        GLFW.glfwSetCharCallback(window, (w, codepoint) -> ImGuiInput.onChar((char) codepoint));
        GLFW.glfwSetScrollCallback(window, (w, x, y) -> ImGuiInput.onScroll((float) x, (float) y));

        ExampleConfig config = new ExampleConfig();
        config.load();
        // inputText edits this buffer in place. config.note is copied from it only when the field
        // changes.
        ImString note = new ImString(config.note, 256);

        // This only registers the theme. It is applied once, when the first frame with queued work
        // creates the context.
        SchImGuiClient.init(ImGui::styleColorsClassic);

        /* what Mixin weaves into RenderSystem.flipFrame in the game */
        Method flipFrameHead = GameRendererMixin.class.getDeclaredMethod("schimgui$renderImGui", long.class, CallbackInfo.class);
        // setAccessible lets the reflective call below reach the handler whatever its declared
        // visibility.
        flipFrameHead.setAccessible(true);

        while (!GLFW.glfwWindowShouldClose(window)) {
            /* the game's own frame */
            GL11.glClearColor(0.15f, 0.3f, 0.2f, 1.0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

            // The queue is emptied by every frame, so the window has to be queued again on each
            // pass of the loop.
            ImGuiRenderer.defer(() -> {
                // FirstUseEver applies position and size only while ImGui holds no state for this
                // window, so the user's moves and resizes stick.
                ImGui.setNextWindowPos(40, 40, ImGuiCond.FirstUseEver);
                ImGui.setNextWindowSize(700, 520, ImGuiCond.FirstUseEver);
                ImGui.begin("SchImGui example");
                ImGui.text("Hello from SchImGui, in the bundled font.");
                if (ImGui.inputText("Note", note)) {
                    config.note = note.get();
                    // This writes the file on every edit, that is, once per keystroke.
                    config.save();
                }
                // A size of 0, 0 fills the space left in the parent window.
                ImGui.beginChild("lines", 0, 0, true);
                for (int i = 1; i <= 100; i++) ImGui.text("Line " + i);
                ImGui.endChild();
                ImGui.end();
            });
            /* a small rectangle over the frame, with plain GL */
            ImGuiRenderer.deferPostRender(() -> {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                // glClear obeys the scissor box, so only the 120 by 60 rectangle at 20, 20,
                // counted from the bottom left, turns red.
                GL11.glScissor(20, 20, 120, 60);
                GL11.glClearColor(0.9f, 0.2f, 0.2f, 1.0f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            });

            // This must run before flipFrame so that ImGui and the callbacks draw before the
            // buffers swap, as the woven call does.
            flipFrameHead.invoke(null, window, new CallbackInfo("flipFrame", false));
            RenderSystem.flipFrame(window);
        }
        // Dispose deletes the font texture and the context. A second call does nothing (see
        // DisposeTest).
        ImGuiLoader.dispose();
    }
}
