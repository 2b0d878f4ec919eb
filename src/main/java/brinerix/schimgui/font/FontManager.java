package brinerix.schimgui.font;

import imgui.ImFont;
import imgui.ImGuiIO;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import brinerix.schimgui.ImGuiLoader;

/**
 * Loads fonts into the ImGui font atlas and keeps the active one.
 * <p>
 * Fonts are loaded from filesystem paths during
 * {@link ImGuiLoader#initialize}, before the GL3 backend
 * builds the atlas texture.
 */
public class FontManager {

    /** Name under which the font bundled in the mod jar is recorded. */
    private static final String BUNDLED_FONT_NAME = "bundled";

    /**
     * Insertion order is kept, so getFontNames lists fonts in load order.
     */
    private static final Map<String, ImFont> fonts = new LinkedHashMap<>();
    private static ImFont activeFont = null;

    /**
     * Adds the bundled TTF to the font atlas and makes it the active font.
     *
     * @param io the ImGui IO whose font atlas receives the fonts
     * @param bundledPath filesystem path of the bundled TTF, or null if it could not be extracted
     */
    public static void loadAll(ImGuiIO io, String bundledPath) {
        // With no path, the map stays empty and the active font stays null, so ImGui uses its own
        // default font.
        if (bundledPath == null) return;
        ImFont font = io.getFonts().addFontFromFileTTF(bundledPath, ImGuiLoader.FONT_SIZE);
        // A second call replaces the entry and the active font. The earlier font stays in the
        // atlas.
        fonts.put(BUNDLED_FONT_NAME, font);
        activeFont = font;
    }

    /**
     * @return the names of all loaded fonts; empty if none loaded
     */
    public static Set<String> getFontNames() {
        // This is a live view: later loads appear in it, and removing a name from it removes the
        // font.
        return fonts.keySet();
    }

    /**
     * @return the font pushed around all ImGui code, or null to use ImGui's default font
     */
    public static ImFont getActiveFont() {
        return activeFont;
    }
}
