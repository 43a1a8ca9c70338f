// Stand-in for Minecraft's Direction: the face of a block that is hit.
package net.minecraft.core;

public enum Direction {
    UP
}
