/*
 * Keeps players whose AuthSession has a session but no authentication from moving and from
 * tripping the listener's flying checks. At both the start and the end of every `tick()`,
 * `vellato$shouldSuppressFlyingCheck` decides whether to zero both above-ground tick counters and
 * clear the floating flag through `ServerPlayHandlerAccessor`. Players in the auth grace period
 * get the same reset. Player and vehicle move packets from unauthenticated players with a session
 * are cancelled before the vanilla handler runs. All decisions read shared state from AuthSession
 * by player UUID on every call.
 */
package com.vellato.mixin;

import com.vellato.VellaToMod;
import com.vellato.auth.AuthSession;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Move packets are dropped, and flying counters reset, for players who have a session but are not
 * authenticated. The counters are also reset for those in the grace period.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerPlayHandlerMixin {

    /**
     * 在 tick() 方法头部注入：重置飞行检测计数器，
     * 避免未认证玩家在空中悬停时被判定为飞行。
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTickHead(CallbackInfo ci) {
        // The cast through Object is needed because the compiler treats the mixin class as
        // unrelated to the target; at runtime `this` is the listener itself.
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.player;

        if (vellato$shouldSuppressFlyingCheck(player)) {
            try {
                // This cast succeeds because the accessor interface is mixed into the same target
                // class as this mixin.
                ServerPlayHandlerAccessor accessor = (ServerPlayHandlerAccessor) this;
                accessor.vellato$setAboveGroundTickCount(0);
                accessor.vellato$setAboveGroundVehicleTickCount(0);
                accessor.vellato$setClientFloating(false);
            } catch (NoSuchFieldError | IllegalAccessError e) {
                // @Accessor 字段访问失败 → 飞行检测豁免功能降级，仅尝试重置浮空标记
                VellaToMod.LOGGER.warn("VellaTo: Mixin @Accessor 字段访问失败，飞行检测豁免功能降级");
                // This is a fallback with only the floating flag, so a missing counter field still
                // leaves a chance to clear it. If a setter in the first block already ran before
                // the error, its field stays zeroed. A second failure is swallowed and the tick
                // goes on.
                try {
                    ServerPlayHandlerAccessor accessor = (ServerPlayHandlerAccessor) this;
                    accessor.vellato$setClientFloating(false);
                } catch (NoSuchFieldError | IllegalAccessError ignored) {
                }
            }
        }
    }

    /**
     * 在 tick() TAIL 注入：tick() 内部可能修改计数器，此处兜底重置
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void onTickTail(CallbackInfo ci) {
        // This repeats the head reset, so values raised during this tick do not carry into the
        // next one.
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.player;

        if (vellato$shouldSuppressFlyingCheck(player)) {
            try {
                ServerPlayHandlerAccessor accessor = (ServerPlayHandlerAccessor) this;
                accessor.vellato$setAboveGroundTickCount(0);
                accessor.vellato$setAboveGroundVehicleTickCount(0);
                accessor.vellato$setClientFloating(false);
            } catch (NoSuchFieldError | IllegalAccessError e) {
                // This warning is logged again on every tick for as long as the failure lasts.
                VellaToMod.LOGGER.warn("VellaTo: Mixin @Accessor 字段访问失败，飞行检测豁免功能降级");
                try {
                    ServerPlayHandlerAccessor accessor = (ServerPlayHandlerAccessor) this;
                    accessor.vellato$setClientFloating(false);
                } catch (NoSuchFieldError | IllegalAccessError ignored) {
                }
            }
        }
    }

    /**
     * 拦截移动数据包（未认证时取消）
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void onHandleMovePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.player;
        // Both conditions must hold. A player with no session at all passes through, so movement
        // is blocked only while a session exists and authentication has not happened.
        if (!AuthSession.isAuthenticated(player.getUUID())
                && AuthSession.hasSession(player.getUUID())) {
            // Cancelling at HEAD skips the whole vanilla handler, so the position in the packet is
            // never applied on the server.
            ci.cancel();
        }
    }

    /**
     * 拦截载具移动数据包（未认证时取消）
     */
    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void onHandleMoveVehicle(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.player;
        if (!AuthSession.isAuthenticated(player.getUUID())
                && AuthSession.hasSession(player.getUUID())) {
            // This is the same rule as for player movement, applied to the vehicle the player is
            // driving.
            ci.cancel();
        }
    }

    /**
     * 判断是否应该抑制飞行检测
     */
    private boolean vellato$shouldSuppressFlyingCheck(ServerPlayer player) {
        // 未认证玩家 → 抑制
        if (!AuthSession.isAuthenticated(player.getUUID()) && AuthSession.hasSession(player.getUUID())) {
            // As in the packet handlers, a player with no session (one whose session an admin
            // ended) is not exempted.
            return true;
        }
        // 认证宽限期内的玩家 → 抑制
        if (AuthSession.isInGracePeriod(player.getUUID())) {
            // This is checked after the unauthenticated case, so it also exempts players who are
            // already authenticated while their grace period lasts.
            return true;
        }
        // Everyone else keeps the normal flying checks.
        return false;
    }
}
