package brinerix.schimgui.theme;

import imgui.ImGui;

/**
 * The theme used until a caller registers another: ImGui's own dark colours.
 */
public class DefaultTheme implements ImGuiTheme {

    @Override
    public void apply() {
        // This sets colours only. Sizes and rounding of the style stay as they were.
        ImGui.styleColorsDark();
    }
}
