package com.vellato.mixin;

import com.vellato.VellaToClient;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class GuiMixin {

    /**
     * Cancelling at HEAD skips the whole debug overlay for this frame whenever
     * VellaToClient.shouldBlockInfo() returns true.
     */
    @Inject(method = "extractDebugOverlay", at = @At("HEAD"), cancellable = true)
    private void onExtractDebugOverlay(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (VellaToClient.shouldBlockInfo()) {
            ci.cancel();
        }
    }
}
