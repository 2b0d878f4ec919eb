/*
 * Runs one queued frame so the font atlas texture exists, then checks that disposal deletes that
 * texture and zeroes the current ImGui context pointer, and that a second dispose call does not
 * throw.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import imgui.ImGui;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/** Disposal shuts the backends and the context down, once. */
class DisposeTest {

    @Test
    void disposeShutsDownOnce() {
        ImGuiRenderer.defer(() -> ImGui.text("before dispose"));
        ImGuiRenderer.executeDeferred();
        int fontTexture = (int) ImGui.getDrawData().getCmdListCmdBufferTextureId(0, 0);
        assertTrue(GL11.glIsTexture(fontTexture));

        ImGuiLoader.dispose();
        assertFalse(GL11.glIsTexture(fontTexture));
        assertEquals(0, ImGui.getCurrentContext().ptr);

        assertDoesNotThrow(ImGuiLoader::dispose);
    }
}
