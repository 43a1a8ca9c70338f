// Stand-in for Minecraft's MobEffectInstance: an effect on a player, duration -1 being infinite.
package net.minecraft.world.effect;

public record MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                                boolean showIcon) {
}
