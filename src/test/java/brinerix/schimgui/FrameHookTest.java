/*
 * Checks the packaged metadata against the code, and calls the mixin handler by reflection the way
 * the woven call at the head of RenderSystem.flipFrame would. The tests run in a fixed order
 * because they share static state that is never reset between them: FontManager's names and active
 * font, SchImGuiClient's initialized flag and ImGuiRenderer's queue. So the no-font and
 * no-initialization checks must come before the first queued frame initializes everything.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import imgui.ImFont;
import imgui.ImGui;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.common.Mod;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.font.FontManager;
import brinerix.schimgui.mixin.client.GameRendererMixin;
import brinerix.schimgui.theme.ImGuiTheme;

/** The mod's metadata, and the frame hook: the first queued frame initializes ImGui and draws. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FrameHookTest {

    /**
     * getResourceAsStream gives null for a missing resource, so assertNotNull makes that case fail
     * with the resource name instead of a NullPointerException on readAllBytes.
     */
    private static String resource(String name) throws Exception {
        try (InputStream in = FrameHookTest.class.getResourceAsStream(name)) {
            assertNotNull(in, name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls the mixin's handler as the woven code does at the head of RenderSystem.flipFrame. */
    private static void flipFrameHead() throws Exception {
        // setAccessible lets reflection call the handler whatever its access; the CallbackInfo is
        // built non-cancellable, named after the target method.
        Method handler = GameRendererMixin.class.getDeclaredMethod("schimgui$renderImGui", long.class, CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(null, Minecraft.getInstance().getWindow().getWindow(), new CallbackInfo("flipFrame", false));
    }

    @Test
    @Order(1)
    void metadataNamesTheModAndItsHook() throws Exception {
        String toml = resource("/META-INF/neoforge.mods.toml");
        // The annotation is read at run time, which its RUNTIME retention allows, so the TOML's
        // modId must equal the code's own mod id.
        assertTrue(toml.contains("modId = \"" + SchImGui.class.getAnnotation(Mod.class).value() + "\""));
        assertTrue(toml.contains("config = \"schimgui.mixins.json\""));

        JsonObject mixins = JsonParser.parseString(resource("/schimgui.mixins.json")).getAsJsonObject();
        // Class names in the mixin config are relative to its package, so joining the package with
        // the first client entry must give GameRendererMixin's full name.
        String mixin = mixins.get("package").getAsString() + "." + mixins.getAsJsonArray("client").get(0).getAsString();
        assertEquals(GameRendererMixin.class.getName(), mixin);
        Method handler = GameRendererMixin.class.getDeclaredMethod("schimgui$renderImGui", long.class, CallbackInfo.class);
        // The @Inject must target exactly one method, flipFrame, which is the call flipFrameHead
        // imitates.
        assertArrayEquals(new String[] {"flipFrame"}, handler.getAnnotation(Inject.class).method());
    }

    @Test
    @Order(2)
    void nullFontPathLoadsNoFont() {
        // A context of its own gives loadAll an IO; with a null path loadAll returns before
        // touching the atlas, so no name is recorded and the active font stays null.
        ImGui.createContext();
        FontManager.loadAll(ImGui.getIO(), null);
        assertTrue(FontManager.getFontNames().isEmpty());
        assertNull(FontManager.getActiveFont());
        ImGui.destroyContext();
    }

    @Test
    @Order(3)
    void emptyQueueDrawsNothingAndDoesNotInitialize() throws Exception {
        // With nothing queued no frame is active, and the hook must then leave ImGui
        // uninitialized.
        assertFalse(ImGuiRenderer.isFrameActive());
        flipFrameHead();
        assertFalse(SchImGuiClient.isInitialized());
    }

    @Test
    @Order(4)
    void firstQueuedFrameInitializesWithThemeAndBundledFont() throws Exception {
        boolean[] applied = {false};
        // The flag shows whether apply ran by the time the hooked frame has finished.
        ImGuiTheme theme = () -> applied[0] = true;
        SchImGuiClient.init(theme);

        ImFont[] drawnWith = {null};
        ImGuiRenderer.defer(() -> {
            // (The code's own comment states the reason for the fixed size.)
            ImGui.setNextWindowSize(300, 100); // a new auto-sized window would stay hidden a frame
            ImGui.begin("First");
            ImGui.text("Hello");
            ImGui.end();
            // Read after end, this is the font that was in effect around the queued code.
            drawnWith[0] = ImGui.getFont();
        });
        // Queueing a task is enough to mark a frame active, before any hook runs.
        assertTrue(ImGuiRenderer.isFrameActive());

        flipFrameHead();

        assertTrue(SchImGuiClient.isInitialized());
        assertTrue(applied[0]);
        assertSame(theme, SchImGuiClient.getTheme());
        assertNotNull(drawnWith[0]);
        // Native pointers are compared because two ImFont wrappers can refer to the same native
        // font; the debug name shows the font came from the loaded file rather than ImGui's
        // default.
        assertEquals(FontManager.getActiveFont().ptr, drawnWith[0].ptr);
        assertTrue(drawnWith[0].getDebugName().startsWith("schimgui-font-"), drawnWith[0].getDebugName());
        assertTrue(ImGui.getDrawData().getCmdListsCount() > 0);
        // Once the hook has drawn, no frame stays active.
        assertFalse(ImGuiRenderer.isFrameActive());
    }
}
