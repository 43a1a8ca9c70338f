/*
 * Holds a player who has an AuthSession session but is not yet authenticated in place on every
 * server tick. It turns off gravity and clears velocity and fall distance, and every tenth locked
 * tick it checks the join position stored in AuthSession and teleports the player back if they
 * drift too far.
 */
package com.vellato.mixin;

import com.vellato.VellaToMod;
import com.vellato.auth.AuthSession;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin 注入 ServerPlayer：未认证玩家保持悬停并锁定在加入位置。
 */
@Mixin(ServerPlayer.class)
public class ServerPlayerEntityMixin {

    /**
     * This counter is a per-player field added to each ServerPlayer. It is reset whenever the
     * player is not locked, so a new lock always starts a full 10-tick cycle.
     */
    private int vellato$correctCounter = 0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTickHead(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (!AuthSession.isAuthenticated(player.getUUID())
                && AuthSession.hasSession(player.getUUID())) {
            try {
                player.setNoGravity(true);
                player.setDeltaMovement(Vec3.ZERO);
                // This stops fall distance from building up while the player is held in the air.
                player.fallDistance = 0.0;

                // 每 10 tick 检查一次，偏离加入位置超过 0.5 格时拉回
                vellato$correctCounter++;
                // The counter reaches 10 on the tenth locked tick, so the check runs at most once
                // every 10 ticks, which is half a second at 20 ticks per second.
                if (vellato$correctCounter >= 10) {
                    vellato$correctCounter = 0;
                    double joinX = AuthSession.getJoinX(player.getUUID());
                    double joinY = AuthSession.getJoinY(player.getUUID());
                    double joinZ = AuthSession.getJoinZ(player.getUUID());
                    double dx = Math.abs(player.getX() - joinX);
                    double dy = Math.abs(player.getY() - joinY);
                    double dz = Math.abs(player.getZ() - joinZ);
                    // Each axis is tested on its own, not as a distance. With a join point of
                    // (100, 64, 100), a player at (100.3, 64, 100.6) is pulled back because dz is
                    // 0.6, while (100.4, 64.4, 100.4) is left alone.
                    if (dx > 0.5 || dy > 0.5 || dz > 0.5) {
                        player.setPos(joinX, joinY, joinZ);
                    }
                }
            } catch (Exception e) {
                // Any exception is caught so it never leaves the player's tick. The warning
                // repeats on each failing tick.
                VellaToMod.LOGGER.warn("VellaTo: ServerPlayerEntityMixin 执行失败", e);
            }
        } else {
            vellato$correctCounter = 0;
        }
    }
}
