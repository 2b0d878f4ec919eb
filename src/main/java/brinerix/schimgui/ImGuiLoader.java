package brinerix.schimgui;

import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.callback.ImStrConsumer;
import imgui.callback.ImStrSupplier;
import imgui.gl3.ImGuiImplGl3;
import imgui.glfw.ImGuiImplGlfw;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

import brinerix.schimgui.font.FontManager;
import brinerix.schimgui.theme.ImGuiTheme;

/**
 * Initializes, configures, and disposes the ImGui context, Impl bindings,
 * and font atlas. Uses imgui-java's GLFW and OpenGL3 implementations
 * attached to the Minecraft window.
 * <p>
 * Ordering constraints:
 * <ul>
 *   <li>{@code initialize()} must be called with the GL context current</li>
 *   <li>{@link #updateScale()} must NOT be called before initialize()</li>
 * </ul>
 */
public class ImGuiLoader {

    /**
     * One instance of each backend serves the whole process; dispose shuts them down only once.
     */
    private static final ImGuiImplGlfw IMPL_GLFW = new ImGuiImplGlfw();
    private static final ImGuiImplGl3  IMPL_GL3  = new ImGuiImplGl3();

    private static boolean disposed = false;

    private static final String BUNDLED_FONT = "/assets/schimgui/fonts/JetBrainsMonoNerdFontPropo-Regular.ttf";
    public static final float FONT_SIZE = 30.0f;

    /**
     * @return the GLFW Impl instance
     */
    public static ImGuiImplGlfw getImplGlfw() { return IMPL_GLFW; }

    /**
     * @return the GL3 Impl instance
     */
    public static ImGuiImplGl3 getImplGl3() { return IMPL_GL3; }

    /**
     * Full initialization: creates the ImGui context, configures IO,
     * loads the font atlas, initializes GLFW and GL3 backends, and
     * applies the given theme. Must be called on the render thread.
     *
     * @param theme the theme to apply after initialization
     */
    public static void initialize(ImGuiTheme theme) {
        ImGui.createContext();

        ImGuiIO io = ImGui.getIO();
        // A null filename turns off ImGui's ini save and load, so window layout is not kept
        // between runs.
        io.setIniFilename(null);

        /* load fonts from assets + registered packs */
        loadFont(io);

        /* clipboard – wired to the GLFW window clipboard */
        long windowHandle = Minecraft.getInstance().getWindow().getWindow();
        // The clipboard goes through GLFW on the Minecraft window handle captured above.
        io.setSetClipboardTextFn(new ImStrConsumer() {
            @Override
            public void accept(String str) {
                GLFW.glfwSetClipboardString(windowHandle, str);
            }
        });
        io.setGetClipboardTextFn(new ImStrSupplier() {
            @Override
            public String get() {
                String clip = GLFW.glfwGetClipboardString(windowHandle);
                // ImGui receives an empty string instead of null when the clipboard holds no text.
                return clip != null ? clip : "";
            }
        });

        // false means the GLFW backend installs no callbacks; input arrives through ImGuiInput and
        // the polling in ImGuiRenderer.
        IMPL_GLFW.init(windowHandle, false);

        /* reset GL state to known defaults before initializing the GL3 backend */
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        // Bindings left by the game are cleared so the GL3 backend setup runs against unbound
        // state.
        org.lwjgl.opengl.GL33.glBindSampler(0, 0);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0);
        org.lwjgl.opengl.GL30.glBindVertexArray(0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER, 0);
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        org.lwjgl.opengl.GL20.glUseProgram(0);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, 0);

        /* reset pixel unpack state used for texture uploads */
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 1);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);

        // "#version 150" matches a GLSL 1.50 core context (OpenGL 3.2).
        IMPL_GL3.init("#version 150");

        theme.apply();
        updateScale();
    }

    /** Loads the font atlas: bundled + registered packs via FontManager. */
    private static void loadFont(ImGuiIO io) {
        /* extract bundled font to temp - FontManager loads from filesystem path */
        String bundledPath = extractBundledFont();
        // bundledPath may be null if extraction failed; FontManager receives it as it is.
        FontManager.loadAll(io, bundledPath);

        /* fallback only if FontManager found nothing at all */
        if (FontManager.getFontNames().isEmpty()) {
            // The built-in ImGui font is used only when no font at all was loaded.
            ImFontConfig fontConfig = new ImFontConfig();
            fontConfig.setSizePixels(26.0f);
            io.getFonts().addFontDefault(fontConfig);
            // The config is freed once addFontDefault has used it.
            fontConfig.destroy();
        }
    }

    /** Copies the bundled JetBrains Mono from jar to a temp file. */
    private static String extractBundledFont() {
        try {
            try (java.io.InputStream is = ImGuiLoader.class.getResourceAsStream(BUNDLED_FONT)) {
                if (is == null) {
                    System.err.println("[SchImGui] Bundled font not found in jar: " + BUNDLED_FONT);
                    return null;
                }
                java.nio.file.Path tempFile = java.nio.file.Files.createTempFile("schimgui-font-", ".ttf");
                // The temp copy is removed when the JVM exits, not when loading finishes.
                tempFile.toFile().deleteOnExit();
                java.nio.file.Files.copy(is, tempFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return tempFile.toAbsolutePath().toString();
            }
        } catch (Exception e) {
            System.err.println("[SchImGui] Failed to extract bundled font: " + e.getMessage());
            return null;
        }
    }

    /**
     * Recalculates the global font scale from the current window height.
     * Baseline is 1080p (scale 1.0). Clamped to [0.5, 3.0].
     */
    public static void updateScale() {
        int height = Minecraft.getInstance().getWindow().getHeight();
        // Example: a height of 1440 gives 1.333, while 400 gives 0.37, which is clamped up to 0.5.
        float scale = height / 1080.0f;
        scale = Math.max(0.5f, Math.min(scale, 3.0f));
        ImGui.getIO().setFontGlobalScale(scale);
    }

    /**
     * Disposes the ImGui context and backends. Safe to call multiple times.
     */
    public static void dispose() {
        // The flag makes repeat calls no-ops; nothing here resets it, so this class cannot be
        // initialized again after disposal.
        if (!disposed) {
            IMPL_GL3.shutdown();
            IMPL_GLFW.shutdown();
            ImGui.destroyContext();
            disposed = true;
        }
    }
}
