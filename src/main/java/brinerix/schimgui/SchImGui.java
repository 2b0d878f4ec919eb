package brinerix.schimgui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * Client-only mod entry point for the SchImGui library.
 * <p>
 * SchImGui provides Dear ImGui integration. It exposes
 * {@link ImGuiRenderer#defer(Runnable)} for per-frame ImGui rendering and
 * theme management via {@link SchImGuiClient#init} and
 * {@link SchImGuiClient#getTheme()}.
 *
 * @see SchImGuiClient
 */
@Mod(value = "schimgui", dist = Dist.CLIENT)
public class SchImGui {
}
