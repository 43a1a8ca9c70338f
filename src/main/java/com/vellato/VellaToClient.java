/*
 * Keeps an unauthenticated player's client dark and frozen in place until the public static
 * isLoggedIn flag turns true. Each end-of-client-tick callback first records the first player UUID
 * it sees as the integrated host, then runs the brightness lock and then the position lock. Both
 * locks read the same shared static fields and apply the same exemptions: an integrated world not
 * opened to LAN, or a local player equal to the recorded host. Once isLoggedIn is set, the saved
 * brightness is restored and both lock positions are cleared.
 */
package com.vellato;

import com.vellato.network.ClientPacketHandler;
import com.vellato.network.VellaToPackets;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VellaToClient implements ClientModInitializer {
    // 日志记录器
    public static final Logger LOGGER = LoggerFactory.getLogger("vellato-client");
    
    // 客户端登录状态
    public static boolean isLoggedIn = false;
    
    // 亮度相关
    public static double savedGamma = -1.0;
    
    // 位置锁定相关
    public static Vec3 lockedPosition = null;      // 客户端本地锁定位置
    /**
     * Filled by setServerLockPosition. When no lock is active, tickFreeze copies it into
     * lockedPosition in preference to the player's current position.
     */
    public static Vec3 serverLockPosition = null;  // 服务端发送的锁定位置
    
    // 集成服务器标记
    public static UUID integratedHostUUID = null;
    
    /**
     * 获取集成服务器主机UUID
     */
    public static UUID getIntegratedHostUUID() {
        return integratedHostUUID;
    }
    
    /**
     * 设置服务端锁定位置
     * 这也会立即传送玩家到正确位置
     */
    public static void setServerLockPosition(double x, double y, double z) {
        // lockedPosition is replaced too, so the next tickFreeze holds the player at this point
        // instead of at any older lock.
        serverLockPosition = new Vec3(x, y, z);
        lockedPosition = serverLockPosition;
        
        // 立即传送玩家到锁定位置
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.player.setPos(x, y, z);
            // Setting the previous-tick coordinates to the new ones means no movement is
            // interpolated between the old spot and the teleport target.
            client.player.xOld = x;
            client.player.yOld = y;
            client.player.zOld = z;
        }
    }
    
    /**
     * 检查是否应该屏蔽客户端信息
     */
    public static boolean shouldBlockInfo() {
        // Returns true only while not logged in, with a player present, and outside the
        // integrated-server exemptions. For example, a guest on a world opened to LAN gets true,
        // while the host, or anyone in an unpublished world, gets false.
        if (isLoggedIn) return false;
        
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return false;
        
        // 如果是集成服务器
        if (client.getSingleplayerServer() != null) {
            // 未对局域网开放时不屏蔽
            if (!client.getSingleplayerServer().isPublished()) return false;
            // 主机在开放后也不屏蔽
            if (client.player != null && client.player.getUUID().equals(getIntegratedHostUUID())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 亮度管理 - 每tick调用
     * 未登录时锁定亮度为0，登录后恢复原始值
     */
    public static void tickGamma() {
        Minecraft client = Minecraft.getInstance();
        if (client.options == null) return;
        
        // A savedGamma of -1.0 means nothing is saved. Any value of 0 or more is the brightness
        // captured before the lock; it is restored once and then reset, so later ticks leave the
        // user's setting alone.
        if (isLoggedIn) {
            // 已登录：恢复原始亮度
            if (savedGamma >= 0) {
                client.options.gamma().set(savedGamma);
                savedGamma = -1.0;
            }
            return;
        }
        
        // 未登录：集成服务器未对局域网开放时不锁定亮度
        if (client.getSingleplayerServer() != null) {
            if (!client.getSingleplayerServer().isPublished()) return;
            // 主机在开放后也不屏蔽
            if (client.player != null && client.player.getUUID().equals(getIntegratedHostUUID())) {
                return;
            }
        }
        
        // 强制锁定亮度为0
        if (savedGamma < 0) {
            // Captured only on the first locked tick, before it is forced to 0, so the value
            // restored on login is the user's own setting and not 0.
            savedGamma = client.options.gamma().get();
        }
        
        double current = client.options.gamma().get();
        // Writing only when the value differs avoids setting the option again on every tick while
        // it already sits at 0.
        if (current != 0.0) {
            client.options.gamma().set(0.0);
        }
    }
    
    /**
     * 位置锁定 - 每客户端tick调用
     * 确保玩家在未认证状态下不能移动，并保持在锁定位置
     */
    public static void tickFreeze() {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        if (player == null) return;
        
        // 认证成功后清除锁定
        if (isLoggedIn) {
            // The lock turned gravity off; it is turned back on once, when the lock ends.
            if (lockedPosition != null) player.setNoGravity(false);
            // Gravity is re-enabled only when a lock was active, since tickFreeze turned it off
            // each locked tick.
            lockedPosition = null;
            serverLockPosition = null;
            return;
        }
        
        // 检查集成服务器模式
        if (client.getSingleplayerServer() != null) {
            // Same exemptions as tickGamma: in an unpublished integrated world, or for the
            // recorded host, the player is never frozen.
            if (!client.getSingleplayerServer().isPublished()) return;
            if (player.getUUID().equals(getIntegratedHostUUID())) return;
        }
        
        // 初始化锁定位置
        if (lockedPosition == null) {
            // 优先使用服务端发送的锁定位置
            if (serverLockPosition != null) {
                // Once chosen, a lock stays fixed until login; only setServerLockPosition replaces
                // it while it is active.
                lockedPosition = serverLockPosition;
            } else {
                // 否则使用当前位置
                lockedPosition = player.position();
            }
        }
        
        // 持续传送玩家到锁定位置
        player.setPos(lockedPosition.x, lockedPosition.y, lockedPosition.z);
        // Zeroing velocity and disabling gravity on every tick keeps physics from moving the
        // player between the forced teleports.
        player.setDeltaMovement(Vec3.ZERO);
        player.setNoGravity(true);
        
        // 同步旧位置，防止客户端插值
        player.xOld = lockedPosition.x;
        player.yOld = lockedPosition.y;
        player.zOld = lockedPosition.z;
        // The previous rotation is set to the current one, so no rotation is interpolated between
        // ticks.
        player.xRotO = player.getXRot();
        player.yRotO = player.getYRot();
    }
    
    @Override
    public void onInitializeClient() {
        LOGGER.info("VellaTo 客户端初始化中...");
        
        // 注册网络数据包
        VellaToPackets.register();
        
        // 注册客户端数据包处理
        ClientPacketHandler.register();
        
        // 注册客户端 tick 事件
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 记录集成服务器主机UUID
            if (integratedHostUUID == null && client.player != null) {
                // The first player seen after start is kept as host and never reset here. The
                // exemptions only compare against it while getSingleplayerServer is non-null.
                integratedHostUUID = client.player.getUUID();
            }
            
            // 执行 gamma 管理
            tickGamma();
            
            // 执行位置锁定
            tickFreeze();
        });
        
        LOGGER.info("VellaTo 客户端初始化完成");
    }
}
