// Stand-in for Minecraft's InteractionResult: PASS lets an action go on, FAIL refuses it.
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    FAIL
}
