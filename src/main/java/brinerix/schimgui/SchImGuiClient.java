package brinerix.schimgui;

import brinerix.schimgui.theme.DefaultTheme;
import brinerix.schimgui.theme.ImGuiTheme;

/**
 * Lazy client-side entry point for SchImGui.
 * <p>
 * Initialization is deferred until the first call to
 * {@link #ensureInitialized()}, which must happen on the render thread
 * with a valid GL context.
 * <p>
 * Consumers register their theme via {@link #init}.
 * The theme is applied lazily during initialization.
 *
 * @see brinerix.schimgui.SchImGui
 */
public class SchImGuiClient {

    private static ImGuiTheme theme = new DefaultTheme();
    /**
     * This is set only once ImGuiLoader.initialize returns, so if it throws, the next call retries
     * initialization.
     */
    private static boolean initialized = false;

    /**
     * Sets the ImGui theme.
     * Does NOT init ImGui; that happens lazily on first render.
     *
     * @param customTheme theme to apply on first initialization
     */
    public static void init(ImGuiTheme customTheme) {
        // This has an effect only before the first ensureInitialized, because the theme is applied
        // only during initialization.
        theme = customTheme;
    }

    /**
     * Ensures ImGui is fully initialized. No-op after the first
     * successful call.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            // This must run on the render thread with the GL context current, as ImGuiLoader
            // requires.
            ImGuiLoader.initialize(theme);
            initialized = true;
        }
    }

    /**
     * @return the currently configured ImGui theme
     */
    public static ImGuiTheme getTheme() {
        return theme;
    }

    /**
     * @return {@code true} if {@link #ensureInitialized()} has completed
     */
    public static boolean isInitialized() {
        return initialized;
    }

}
