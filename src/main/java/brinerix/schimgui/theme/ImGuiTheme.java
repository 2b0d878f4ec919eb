package brinerix.schimgui.theme;

/**
 * A look for ImGui. Registered via {@link brinerix.schimgui.SchImGuiClient#init} and applied once
 * during initialization, after the ImGui context exists.
 */
public interface ImGuiTheme {

    /**
     * Applies this theme to the current ImGui style.
     */
    void apply();
}
