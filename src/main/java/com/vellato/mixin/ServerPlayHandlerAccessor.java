/*
 * Mixin generates getter and setter bodies for these private fields of
 * ServerGamePacketListenerImpl and attaches the interface to that class, so code mixed into the
 * listener can cast `this` to this type. ServerPlayHandlerMixin uses only the setters.
 */
package com.vellato.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin 访问器：访问 ServerGamePacketListenerImpl 的 private 飞行检测字段。
 *
 * @see ServerPlayHandlerMixin 私有字段消费者
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerPlayHandlerAccessor {

    /**
     * Each getter and setter pair names the same field string, so a renamed target field breaks
     * both accessors together.
     */
    @Accessor("aboveGroundTickCount")
    int vellato$getAboveGroundTickCount();

    @Accessor("aboveGroundTickCount")
    void vellato$setAboveGroundTickCount(int value);

    @Accessor("aboveGroundVehicleTickCount")
    int vellato$getAboveGroundVehicleTickCount();

    @Accessor("aboveGroundVehicleTickCount")
    void vellato$setAboveGroundVehicleTickCount(int value);

    @Accessor("clientIsFloating")
    boolean vellato$isClientFloating();

    @Accessor("clientIsFloating")
    void vellato$setClientFloating(boolean value);
}
