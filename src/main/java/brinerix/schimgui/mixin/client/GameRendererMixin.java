/*
 * Hooks RenderSystem so that deferred ImGui work runs at the start of every flipFrame call.
 */
package brinerix.schimgui.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.ImGuiRenderer;

@Mixin(RenderSystem.class)
public class GameRendererMixin {
    /**
     * HEAD puts the call before any of flipFrame's own body executes.
     */
    @Inject(method = "flipFrame", at = @At("HEAD"))
    private static void schimgui$renderImGui(long window, CallbackInfo ci) {
        ImGuiRenderer.executeDeferred();
    }
}
