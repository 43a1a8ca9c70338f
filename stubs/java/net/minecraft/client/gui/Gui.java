// Stand-in for Minecraft's Gui: the in-game overlay; its debug (F3) part shows the coordinates.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractDebugOverlay(GuiGraphicsExtractor graphics) {
        if (minecraft.player == null) return;
        graphics.text(minecraft.font, String.format("XYZ: %.3f / %.3f / %.3f",
                minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()), 2, 2, 0xFFFFFFFF);
    }
}
