/*
 * Defines the custom payloads that carry the login, registration, password, email, configuration
 * and position-lock exchanges between client and server, and registers each one with Fabric's
 * play-phase payload registry. Every payload is a record paired with a Type, which holds a
 * "vellato" identifier, and a StreamCodec. The codec's encoder writes the record's components into
 * a FriendlyByteBuf, and its decoder reads them back in the same order to rebuild the record.
 * register() must run before any of these payloads is sent or received, because the networking
 * layer finds the codec through the payload's Type.
 */
package com.vellato.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Custom payload packets for VellaTo communication
 */
public class VellaToPackets {

    /**
     * Set by the first call to register() so that later calls return before touching the registry.
     * Nothing here clears it, so the set of registered payloads is fixed after that first call.
     */
    private static boolean registered = false;

    /**
     * Adds each payload's Type and codec to the play-phase registry for its direction. A payload
     * sent or received without a matching entry here has no codec to encode or decode it.
     */
    public static void register() {
        // The flag is set before any entry is added, so if one of the calls below throws, a second
        // call to register() returns at once and does not retry.
        if (registered) return;
        registered = true;
        // Serverbound packets (Client -> Server) - Used during PLAY phase
        PayloadTypeRegistry.serverboundPlay().register(LoginPayload.TYPE, LoginPayload.CODEC);
        // Login and register requests both come from the client, so both go in the serverbound
        // registry.
        PayloadTypeRegistry.serverboundPlay().register(RegisterPayload.TYPE, RegisterPayload.CODEC);

        // Clientbound packets (Server -> Client) - Used during PLAY phase
        PayloadTypeRegistry.clientboundPlay().register(OpenRegisterScreenPayload.TYPE, OpenRegisterScreenPayload.CODEC);
        // Clientbound entries are how the receiving client maps each incoming identifier back to
        // the decoder for its record.
        PayloadTypeRegistry.clientboundPlay().register(OpenLoginScreenPayload.TYPE, OpenLoginScreenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AuthSuccessPayload.TYPE, AuthSuccessPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AuthFailPayload.TYPE, AuthFailPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(KickPayload.TYPE, KickPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(IpAutoLoginSuccessPayload.TYPE, IpAutoLoginSuccessPayload.CODEC);
        // ConfigSyncPayload and ConfigSavePayload share one field layout but have separate
        // identifiers, and they are registered in opposite directions.
        PayloadTypeRegistry.clientboundPlay().register(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenAccountScreenPayload.TYPE, OpenAccountScreenPayload.CODEC);

        // Config save packets (Client -> Server)
        PayloadTypeRegistry.serverboundPlay().register(ConfigSavePayload.TYPE, ConfigSavePayload.CODEC);

        // Change password packets
        PayloadTypeRegistry.serverboundPlay().register(ChangePasswordPayload.TYPE, ChangePasswordPayload.CODEC);
        // Email packets
        PayloadTypeRegistry.clientboundPlay().register(OpenEmailScreenPayload.TYPE, OpenEmailScreenPayload.CODEC);
        // The three email requests travel client to server, and the result that answers them,
        // registered just below, travels server to client.
        PayloadTypeRegistry.serverboundPlay().register(EmailBindPayload.TYPE, EmailBindPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EmailChangePayload.TYPE, EmailChangePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EmailUnbindPayload.TYPE, EmailUnbindPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EmailResultPayload.TYPE, EmailResultPayload.CODEC);

        PayloadTypeRegistry.clientboundPlay().register(OpenChangePasswordScreenPayload.TYPE, OpenChangePasswordScreenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChangePasswordResultPayload.TYPE, ChangePasswordResultPayload.CODEC);

        // The position lock is registered only as clientbound; no serverbound counterpart appears
        // in this method.
        PayloadTypeRegistry.clientboundPlay().register(LockPositionPayload.TYPE, LockPositionPayload.CODEC);
    }

    // ===== Serverbound Packets (Client -> Server) =====

    /**
     * Login request from client
     */
    public record LoginPayload(String password) implements CustomPacketPayload {
        /**
         * The namespace and path pair is the key sent on the wire. A receiver decodes this payload
         * only if the same identifier is registered on its side.
         */
        public static final Type<LoginPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "login"));

        /**
         * writeUtf sends a VarInt byte length and then the UTF-8 bytes, so "abc" becomes 4 bytes.
         * readUtf with no argument rejects a string longer than 32767 characters.
         */
        public static final StreamCodec<FriendlyByteBuf, LoginPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeUtf(value.password),
            buf -> new LoginPayload(buf.readUtf())
        );

        /**
         * Lets the networking layer reach TYPE, and through it the registered codec, from any
         * payload instance.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Register request from client
     */
    public record RegisterPayload(String password, String email) implements CustomPacketPayload {
        public static final Type<RegisterPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "register"));

        /**
         * Java evaluates constructor arguments left to right, so the first readUtf fills password
         * and the second fills email, matching the write order. Swapping the two writes would not
         * fail; it would silently exchange the strings.
         */
        public static final StreamCodec<FriendlyByteBuf, RegisterPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {
                // Written before email; the decoder depends on this order.
                buf.writeUtf(value.password);
                buf.writeUtf(value.email);
            },
            buf -> new RegisterPayload(buf.readUtf(), buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ===== Clientbound Packets (Server -> Client) =====

    /**
     * Tell client to open the registration screen
     */
    public record OpenRegisterScreenPayload(int loginTimeoutSeconds) implements CustomPacketPayload {
        public static final Type<OpenRegisterScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "open_register"));

        /**
         * writeVarInt uses one byte for values 0 to 127 and two bytes for 128 to 16383. A
         * 60-second timeout therefore costs one byte and a 300-second timeout costs two. A
         * negative value takes five bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenRegisterScreenPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeVarInt(value.loginTimeoutSeconds),
            buf -> new OpenRegisterScreenPayload(buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tell client to open the login screen
     */
    public record OpenLoginScreenPayload(int loginTimeoutSeconds) implements CustomPacketPayload {
        /**
         * Same single-VarInt layout as OpenRegisterScreenPayload. Only the identifier differs, and
         * it is what lets the receiver tell the two apart.
         */
        public static final Type<OpenLoginScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "open_login"));

        public static final StreamCodec<FriendlyByteBuf, OpenLoginScreenPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeVarInt(value.loginTimeoutSeconds),
            buf -> new OpenLoginScreenPayload(buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Authentication succeeded
     */
    public record AuthSuccessPayload(boolean isRegister) implements CustomPacketPayload {
        public static final Type<AuthSuccessPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "auth_success"));

        /**
         * The single boolean is written as one byte and read back as the same value.
         */
        public static final StreamCodec<FriendlyByteBuf, AuthSuccessPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeBoolean(value.isRegister),
            buf -> new AuthSuccessPayload(buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Authentication failed
     */
    public record AuthFailPayload(String message) implements CustomPacketPayload {
        public static final Type<AuthFailPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "auth_fail"));

        /**
         * The message is whatever string the sender supplies, and decoding enforces the
         * 32767-character limit.
         */
        public static final StreamCodec<FriendlyByteBuf, AuthFailPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeUtf(value.message),
            buf -> new AuthFailPayload(buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Kick player with reason
     */
    public record KickPayload(String reason) implements CustomPacketPayload {
        /**
         * Uses the same one-string layout as AuthFailPayload under a different identifier.
         */
        public static final Type<KickPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "kick"));

        public static final StreamCodec<FriendlyByteBuf, KickPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeUtf(value.reason),
            buf -> new KickPayload(buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * IP auto-login success notification
     */
    public record IpAutoLoginSuccessPayload() implements CustomPacketPayload {
        public static final Type<IpAutoLoginSuccessPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "ip_auto_login_success"));

        /**
         * The record has no components, so the encoder writes nothing and the decoder builds a new
         * empty record. The identifier alone carries the meaning.
         */
        public static final StreamCodec<FriendlyByteBuf, IpAutoLoginSuccessPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {},
            buf -> new IpAutoLoginSuccessPayload()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Config sync packet - sends current server configuration to client
     */
    public record ConfigSyncPayload(
        int loginTimeoutSeconds,
        int maxPasswordAttempts,
        int lockDurationMinutes,
        int bcryptCostFactor,
        boolean ipAutoLoginEnabled,
        int ipAutoLoginDurationHours,
        String storageType,
        int flightCheckGracePeriodSeconds,
        String mysqlHost,
        int mysqlPort,
        String mysqlDatabase,
        String mysqlUsername,
        String mysqlPassword,
        int mysqlPoolSize
    ) implements CustomPacketPayload {
        /**
         * vellato:config_sync is the only thing that separates this record from ConfigSavePayload
         * on the wire. Both use the same fourteen-field layout.
         */
        public static final Type<ConfigSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "config_sync"));

        /**
         * Writes fourteen values: eight VarInts, one boolean and five UTF strings. The decoder
         * below must read them in exactly this order. Many neighbouring fields share a type, so
         * reordering them on one side only would raise no error and would put values into the
         * wrong components.
         */
        public static final StreamCodec<FriendlyByteBuf, ConfigSyncPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {
                buf.writeVarInt(value.loginTimeoutSeconds);
                buf.writeVarInt(value.maxPasswordAttempts);
                buf.writeVarInt(value.lockDurationMinutes);
                // A cost factor such as 12 fits in a single VarInt byte.
                buf.writeVarInt(value.bcryptCostFactor);
                buf.writeBoolean(value.ipAutoLoginEnabled);
                buf.writeVarInt(value.ipAutoLoginDurationHours);
                // storageType sits between two VarInts. If one side treated it as a VarInt, every
                // later field would be read at the wrong offset.
                buf.writeUtf(value.storageType);
                buf.writeVarInt(value.flightCheckGracePeriodSeconds);
                buf.writeUtf(value.mysqlHost);
                // A port such as 3306 is above 127 and below 16384, so it takes two VarInt bytes.
                buf.writeVarInt(value.mysqlPort);
                buf.writeUtf(value.mysqlDatabase);
                buf.writeUtf(value.mysqlUsername);
                buf.writeUtf(value.mysqlPassword);
                // Last field written, and the last constructor argument read back.
                buf.writeVarInt(value.mysqlPoolSize);
            },
            buf -> new ConfigSyncPayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readVarInt()
            )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Config save packet - sends modified configuration from client to server
     */
    public record ConfigSavePayload(
        int loginTimeoutSeconds,
        int maxPasswordAttempts,
        int lockDurationMinutes,
        int bcryptCostFactor,
        boolean ipAutoLoginEnabled,
        int ipAutoLoginDurationHours,
        String storageType,
        int flightCheckGracePeriodSeconds,
        String mysqlHost,
        int mysqlPort,
        String mysqlDatabase,
        String mysqlUsername,
        String mysqlPassword,
        int mysqlPoolSize
    ) implements CustomPacketPayload {
        public static final Type<ConfigSavePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "config_save"));

        /**
         * The field order is the same as in ConfigSyncPayload's codec. The decoder's constructor
         * arguments, evaluated left to right, consume the values in this sequence.
         */
        public static final StreamCodec<FriendlyByteBuf, ConfigSavePayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {
                buf.writeVarInt(value.loginTimeoutSeconds);
                buf.writeVarInt(value.maxPasswordAttempts);
                buf.writeVarInt(value.lockDurationMinutes);
                buf.writeVarInt(value.bcryptCostFactor);
                // The boolean is the fifth value. It is read with readBoolean at the same
                // position, and any shift before it would misalign it.
                buf.writeBoolean(value.ipAutoLoginEnabled);
                buf.writeVarInt(value.ipAutoLoginDurationHours);
                buf.writeUtf(value.storageType);
                buf.writeVarInt(value.flightCheckGracePeriodSeconds);
                buf.writeUtf(value.mysqlHost);
                // The port is a VarInt between the host and database strings, just as in
                // ConfigSyncPayload.
                buf.writeVarInt(value.mysqlPort);
                buf.writeUtf(value.mysqlDatabase);
                buf.writeUtf(value.mysqlUsername);
                buf.writeUtf(value.mysqlPassword);
                buf.writeVarInt(value.mysqlPoolSize);
            },
            buf -> new ConfigSavePayload(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readVarInt(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readUtf(),
                buf.readVarInt()
            )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tell client to open the account/config screen
     */
    public record OpenAccountScreenPayload() implements CustomPacketPayload {
        public static final Type<OpenAccountScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "open_account"));

        /**
         * Empty payload: the encoder writes no bytes and the decoder returns a fresh instance, so
         * only the identifier is sent.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenAccountScreenPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {},
            buf -> new OpenAccountScreenPayload()
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Change password request from client
     */
    public record ChangePasswordPayload(String oldPassword, String newPassword) implements CustomPacketPayload {
        public static final Type<ChangePasswordPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "change_password"));

        /**
         * oldPassword is written first. The first readUtf in the decoder fills it, and the second
         * fills newPassword.
         */
        public static final StreamCodec<FriendlyByteBuf, ChangePasswordPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {
                buf.writeUtf(value.oldPassword);
                buf.writeUtf(value.newPassword);
            },
            buf -> new ChangePasswordPayload(buf.readUtf(), buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries one UTF string to the client under vellato:open_email, encoded the same way as
     * AuthFailPayload's message.
     */
    public record OpenEmailScreenPayload(String currentEmail) implements CustomPacketPayload {
        public static final Type<OpenEmailScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "open_email"));
        public static final StreamCodec<FriendlyByteBuf, OpenEmailScreenPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeUtf(value.currentEmail),
            buf -> new OpenEmailScreenPayload(buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Uses the same two-string layout as RegisterPayload, password first and then email, under its
     * own identifier.
     */
    public record EmailBindPayload(String password, String email) implements CustomPacketPayload {
        public static final Type<EmailBindPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "email_bind"));
        public static final StreamCodec<FriendlyByteBuf, EmailBindPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> { buf.writeUtf(value.password); buf.writeUtf(value.email); },
            buf -> new EmailBindPayload(buf.readUtf(), buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The password is written first and then the new email, and both are read back in that order.
     */
    public record EmailChangePayload(String password, String newEmail) implements CustomPacketPayload {
        public static final Type<EmailChangePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "email_change"));
        public static final StreamCodec<FriendlyByteBuf, EmailChangePayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> { buf.writeUtf(value.password); buf.writeUtf(value.newEmail); },
            buf -> new EmailChangePayload(buf.readUtf(), buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends only the password. The email_unbind identifier is what separates it from the other
     * single-password payload, LoginPayload.
     */
    public record EmailUnbindPayload(String password) implements CustomPacketPayload {
        public static final Type<EmailUnbindPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "email_unbind"));
        public static final StreamCodec<FriendlyByteBuf, EmailUnbindPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> buf.writeUtf(value.password),
            buf -> new EmailUnbindPayload(buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record EmailResultPayload(boolean success, String message, String currentEmail) implements CustomPacketPayload {
        public static final Type<EmailResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "email_result"));
        /**
         * The boolean is written first, then message and then currentEmail. The packet is one byte
         * followed by two length-prefixed strings, and the decoder reads them in the same
         * sequence.
         */
        public static final StreamCodec<FriendlyByteBuf, EmailResultPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> { buf.writeBoolean(value.success); buf.writeUtf(value.message); buf.writeUtf(value.currentEmail); },
            buf -> new EmailResultPayload(buf.readBoolean(), buf.readUtf(), buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ==================== Change Password Screen ====================

    /**
     * Open the change password screen
     */
    public record OpenChangePasswordScreenPayload() implements CustomPacketPayload {
        public static final Type<OpenChangePasswordScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "open_change_password"));
        /**
         * Empty payload: no bytes are written, and the decoder returns a new instance each time.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenChangePasswordScreenPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> {},
            buf -> new OpenChangePasswordScreenPayload()
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Result of a change password operation
     */
    public record ChangePasswordResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<ChangePasswordResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "change_password_result"));
        /**
         * A boolean followed by the message, which is the same layout as EmailResultPayload
         * without the trailing email string.
         */
        public static final StreamCodec<FriendlyByteBuf, ChangePasswordResultPayload> CODEC = StreamCodec.ofMember(
            (value, buf) -> { buf.writeBoolean(value.success); buf.writeUtf(value.message); },
            buf -> new ChangePasswordResultPayload(buf.readBoolean(), buf.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Lock position payload
     */
    public record LockPositionPayload(double x, double y, double z) implements CustomPacketPayload {
        public static final Type<LockPositionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("vellato", "lock_position"));
        /**
         * Three doubles at eight bytes each give a fixed 24-byte body. The decoder's arguments run
         * left to right, so x, y and z come back in write order.
         */
        public static final StreamCodec<FriendlyByteBuf, LockPositionPayload> CODEC = StreamCodec.ofMember(
                (value, buf) -> {
                    buf.writeDouble(value.x);
                    buf.writeDouble(value.y);
                    buf.writeDouble(value.z);
                },
                buf -> new LockPositionPayload(buf.readDouble(), buf.readDouble(), buf.readDouble())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
