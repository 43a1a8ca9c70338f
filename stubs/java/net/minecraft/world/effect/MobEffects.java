// Stand-in for Minecraft's MobEffects: the effects the mod applies.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect DARKNESS = new MobEffect("darkness");
    public static final MobEffect SLOWNESS = new MobEffect("slowness");
    public static final MobEffect MINING_FATIGUE = new MobEffect("mining_fatigue");
}
