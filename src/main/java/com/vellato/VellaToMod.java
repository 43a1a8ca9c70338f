/*
 * Server-side gate that holds each joining player until their session is marked authenticated. On
 * join the player gets a session and is made invulnerable, weightless, darkened and unable to move
 * or dig; the attack, block-use, item-use and chat callbacks refuse players who are not
 * authenticated. On an integrated server the first player to join becomes host and is
 * authenticated at once. The join handler then chooses between disconnecting, IP auto-login, and
 * sending a login or register screen with the configured timeout. A server tick hook checks
 * session timeouts once every 20 ticks and the grace period on every tick.
 */
package com.vellato;

import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthSession;
import com.vellato.command.VellaToCommand;
import com.vellato.config.VellaToConfig;
import com.vellato.data.PlayerData;
import com.vellato.network.ServerPacketHandler;
import com.vellato.network.VellaToPackets;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VellaToMod implements ModInitializer {
    // Mod ID 和日志记录器
    public static final String MOD_ID = "vellato";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    // Tick 计数器(用于定期检查)
    private static int tickCounter = 0;
    
    // 集成服务器主机 UUID
    private static UUID integratedServerHost = null;
    
    @Override
    public void onInitialize() {
        LOGGER.info("VellaTo 初始化中...");
        
        // 加载配置文件
        VellaToConfig.load();
        
        // 初始化认证管理器
        AuthManager.initialize();
        
        // 注册网络数据包
        VellaToPackets.register();
        
        // 注册服务端数据包处理
        ServerPacketHandler.register();
        
        // 注册事件监听器
        registerEventListeners();
        
        LOGGER.info("VellaTo 初始化完成");
    }
    
    /**
     * 注册所有事件监听器
     */
    private void registerEventListeners() {
        // ========== 玩家加入事件 ==========
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            String uuid = player.getStringUUID();
            
            // ========== 集成服务器主机特殊处理 ==========
            if (!server.isDedicatedServer()) {
                // 记录第一个加入的玩家为主机
                if (integratedServerHost == null) {
                    // Only the first join while the field is null counts as host. SERVER_STOPPING
                    // clears it, so the next world in the same process records its own host.
                    integratedServerHost = player.getUUID();
                }
                
                // 如果是主机，立即标记为已认证
                if (player.getUUID().equals(integratedServerHost)) {
                    // The host still gets a session, so isAuthenticated is true for it. No
                    // restrictions or lock packet are applied, and removeAuthEffects still resets
                    // gravity and vulnerability and restores any stored game mode.
                    AuthSession.createSession(player);
                    AuthSession.markAuthenticated(player.getUUID());
                    AuthManager.updateUsername(uuid, player.getName().getString());
                    removeAuthEffects(player);
                    // 发送认证成功包
                    ServerPlayNetworking.send(player, new VellaToPackets.AuthSuccessPayload(true));
                    return; // 主机跳过所有限制
                }
            }
            
            // ========== 检查客户端是否安装了 Mod ==========
            // 客户端无法接收登录界面包时直接断开
            if (!ServerPlayNetworking.canSend(player, VellaToPackets.OpenLoginScreenPayload.TYPE)) {
                // canSend is true only when the client has registered a receiver for this payload
                // type, so a client without the mod is dropped before any session is created.
                player.connection.disconnect(Component.literal("§c此服务器要求安装 VellaTo 模组才能加入，请安装后重新连接"));
                return;
            }
            
            // ========== 立即创建会话和应用限制 ==========
            // 立即创建会话并应用完全限制
            AuthSession.createSession(player);
            // The session is created before the lock packet below, because the join coordinates
            // sent to the client are read back from that session.
            AuthManager.updateUsername(uuid, player.getName().getString());
            
            // 强制加载进服位置周围5x5区块
            forceLoadChunksAtPlayer(player);
            
            // 完全限制：无敌 + 无重力 + 黑暗 + 缓慢 + 挖掘疲劳
            player.setInvulnerable(true);
            player.setNoGravity(true);
            // 黑暗效果：amplifier=0，无粒子，显示图标
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, -1, 0, false, false, true));
            // 禁止移动和挖掘：Slowness 255 = 完全静止, MiningFatigue 255 = 无法挖掘
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, -1, 255, false, false, true));
            // A duration of -1 means none of the three effects runs out on its own;
            // removeAuthEffects removes all of them once the player is authenticated.
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, -1, 255, false, false, true));
            
            // 立即发送位置锁定包，让客户端保持在原位
            ServerPlayNetworking.send(player, new VellaToPackets.LockPositionPayload(
                AuthSession.getJoinX(player.getUUID()),
                AuthSession.getJoinY(player.getUUID()),
                AuthSession.getJoinZ(player.getUUID())
            ));
            
            // ========== 检查锁定状态 ==========
            if (AuthManager.isPlayerRegistered(uuid) && AuthManager.isLocked(uuid)) {
                long remaining = AuthManager.getLockRemainingTime(uuid);
                // The remaining time is in milliseconds and is rounded down to whole minutes, with
                // a floor of 1. For example, 150000 ms gives 2 minutes, and 30000 ms gives 1
                // rather than 0.
                long minutes = Math.max(1, remaining / 60000);
                player.connection.disconnect(Component.literal("§c账号已锁定，请 " + minutes + " 分钟后再试"));
                return;
            }
            
            // ========== IP自动登录检查 ==========
            String playerIp = ServerPacketHandler.getPlayerIp(player);
            // Auto-login needs a registered account with no pending password reset and an IP that
            // AuthManager accepts. On success the stored login IP is updated, and the player is
            // respawned if they were dead at logout.
            if (AuthManager.isPlayerRegistered(uuid) && !AuthManager.isPasswordPending(uuid)
                    && AuthManager.checkIpAutoLogin(uuid, playerIp)) {
                // IP匹配，自动登录成功
                AuthSession.markAuthenticated(player.getUUID());
                AuthManager.updateLoginIp(uuid, playerIp);
                
                // 移除所有效果和限制
                removeAuthEffects(player);
                
                // 发送IP自动登录成功包
                ServerPlayNetworking.send(player, new VellaToPackets.IpAutoLoginSuccessPayload());
                
                // 检查是否需要复活
                handleRespawnIfNeeded(player, server);
                return;
            }
            
            // ========== 检查是否为已注册玩家或需要重置密码的玩家 ==========
            int timeout = VellaToConfig.get().loginTimeoutSeconds;
            
            // Unregistered players and players with a pending reset both get the register screen;
            // only registered players without a pending reset get the login screen. The configured
            // timeout in seconds goes with either screen.
            if (AuthManager.isPlayerRegistered(uuid)) {
                if (AuthManager.isPasswordPending(uuid)) {
                    // 需要重新设置密码
                    ServerPlayNetworking.send(player, new VellaToPackets.OpenRegisterScreenPayload(timeout));
                } else {
                    // 已注册玩家显示登录页面
                    ServerPlayNetworking.send(player, new VellaToPackets.OpenLoginScreenPayload(timeout));
                }
            } else {
                // 新玩家显示注册页面
                ServerPlayNetworking.send(player, new VellaToPackets.OpenRegisterScreenPayload(timeout));
            }
        });
        
        // ========== 服务器关闭事件 ==========
        // 清理集成服务器主机 UUID
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            integratedServerHost = null;
        });
        
        // ========== 玩家断开事件 ==========
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            String uuid = player.getStringUUID();
            
            // 保存登出位置
            boolean wasDead = player.isDeadOrDying();
            // The dimension is stored as its identifier string, together with coordinates,
            // rotation and the death flag; handleRespawnIfNeeded later reads that flag.
            String dimension = player.level().dimension().identifier().toString();
            // Saved for every disconnecting player, authenticated or not, before the session is
            // removed.
            AuthManager.saveLogoutPosition(uuid, 
                player.getX(), player.getY(), player.getZ(), 
                player.getYRot(), player.getXRot(), dimension, wasDead);
            
            // 移除玩家会话
            AuthSession.removeSession(player.getUUID());
        });
        
        // ========== 玩家攻击实体事件 ==========
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // These callbacks also run on the logical client, where PASS is returned at once. On
            // the server, FAIL cancels the action unless the player has an authenticated session
            // or is the recorded integrated host.
            if (level.isClientSide()) return InteractionResult.PASS;
            // 集成服务器主机不受限制
            if (AuthSession.isAuthenticated(player.getUUID()) || isIntegratedHost(player)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });
        
        // ========== 玩家攻击方块(挖掘开始)事件 ==========
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            // Same rule as the entity-attack callback, applied when a block is hit to start
            // digging.
            if (level.isClientSide()) return InteractionResult.PASS;
            // 集成服务器主机不受限制
            if (AuthSession.isAuthenticated(player.getUUID()) || isIntegratedHost(player)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });
        
        // ========== 玩家使用/交互方块事件 ==========
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Same rule, applied to right-click use of a block.
            if (level.isClientSide()) return InteractionResult.PASS;
            // 集成服务器主机不受限制
            if (AuthSession.isAuthenticated(player.getUUID()) || isIntegratedHost(player)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });
        
        // ========== 玩家使用物品事件 ==========
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Same rule, applied to using the held item.
            if (level.isClientSide()) return InteractionResult.PASS;
            // 集成服务器主机不受限制
            if (AuthSession.isAuthenticated(player.getUUID()) || isIntegratedHost(player)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });
        
        // ========== 聊天消息事件 ==========
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // 集成服务器主机可以聊天
            return AuthSession.isAuthenticated(sender.getUUID()) || isIntegratedHost(sender);
        });
        
        // ========== 命令注册事件 ==========
        CommandRegistrationCallback.EVENT.register(VellaToCommand::register);
        
        // ========== 服务器Tick事件(处理超时和宽限期) ==========
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // 每20 tick检查一次超时
            tickCounter++;
            // The counter is static and shared by all servers in the process. At the normal 20
            // ticks per second, timeouts are checked about once a second, while the grace period
            // is checked every tick.
            if (tickCounter >= 20) {
                tickCounter = 0;
                AuthSession.checkTimeouts(server);
            }
            
            // 处理宽限期
            AuthSession.checkGracePeriod(server);
        });
    }
    
    /**
     * 处理玩家需要复活的情况
     */
    public static void handleRespawnIfNeeded(ServerPlayer player, MinecraftServer server) {
        // Does nothing when the player has no stored data or no saved logout position. Only a
        // player flagged as dead at logout is respawned, and no teleport is sent.
        String uuid = player.getStringUUID();
        
        Optional<PlayerData> opt = AuthManager.getPlayerData(uuid);
        if (opt.isEmpty()) return;
        
        PlayerData data = opt.get();
        if (!data.hasLogoutPosition()) return;
        
        // 如果玩家之前死亡，立即复活（但不发送传送命令）
        if (data.wasDeadOnLogout()) {
            respawnPlayer(player, server);
        }
    }
    
    /**
     * 移除认证限制效果
     */
    public static void removeAuthEffects(ServerPlayer player) {
        // 移除无敌
        player.setInvulnerable(false);
        // 恢复重力
        player.setNoGravity(false);
        // 重置落地距离
        player.fallDistance = 0;
        // 移除状态效果
        player.removeEffect(MobEffects.DARKNESS);
        player.removeEffect(MobEffects.SLOWNESS);
        player.removeEffect(MobEffects.MINING_FATIGUE);
        // 重置飞行tick
        player.connection.resetFlyingTicks();
        
        // 恢复原始游戏模式
        GameType originalMode = AuthSession.getOriginalGameMode(player.getUUID());
        // The original mode comes from the session; null means none was stored. The mode is only
        // changed when it differs from the current one.
        if (originalMode != null && player.gameMode() != originalMode) {
            player.setGameMode(originalMode);
        }
    }
    
    /**
     * 强制加载玩家周围的5x5区块
     */
    private static void forceLoadChunksAtPlayer(ServerPlayer player) {
        // 确保在服务端执行
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        
        // The coordinate is truncated to an int and then shifted by 4, because each chunk spans 16
        // blocks. For example, x = 37.9 gives 37 >> 4 = 2.
        int chunkX = (int) player.getX() >> 4;
        int chunkZ = (int) player.getZ() >> 4;
        
        // 在服务端线程执行区块加载
        serverLevel.getServer().execute(() -> {
            // 加载5x5区块
            int radius = 2;
            // A radius of 2 around the centre chunk gives 5 x 5 = 25 chunks. The loading runs as a
            // task handed to the server's executor.
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // A failure on one chunk is ignored, so the remaining chunks are still
                    // requested.
                    try {
                        // 获取区块，如果不存在会触发生成
                        serverLevel.getChunk(chunkX + dx, chunkZ + dz);
                    } catch (Exception e) {
                        // 忽略加载错误
                    }
                }
            }
        });
    }
    
    /**
     * 检查玩家是否是集成服务器主机
     */
    private static boolean isIntegratedHost(net.minecraft.world.entity.player.Player player) {
        // The field stays null until a host joins an integrated server, so on a dedicated server
        // no player is exempt.
        if (integratedServerHost == null) return false;
        return player.getUUID().equals(integratedServerHost);
    }
    
    /**
     * 使玩家复活
     */
    private static void respawnPlayer(ServerPlayer player, MinecraftServer server) {
        // The state is checked now and again inside the queued task, since the player may already
        // have respawned or lost the connection by then. The respawn is passed to the same handler
        // that processes a client's own respawn request.
        if (player.isDeadOrDying()) {
            server.execute(() -> {
                if (player.isDeadOrDying() && player.connection != null) {
                    player.connection.handleClientCommand(
                        new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                            net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN
                        )
                    );
                }
            });
        }
    }
}
