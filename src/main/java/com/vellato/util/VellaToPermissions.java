/*
 * Decides whether a player may perform an admin action named by a node string. Gamemaster-level
 * vanilla permission grants every node; otherwise an optional permissions API is looked up once by
 * reflection and asked about the node. Without that API, or when the call fails or returns no
 * Boolean, the answer is false.
 */
package com.vellato.util;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;

public class VellaToPermissions {

    /**
     * These node strings are the values passed as the permission argument to hasPermission.
     */
    public static final String ADMIN_RESET = "vellato.admin.reset";
    public static final String ADMIN_SET_PASSWORD = "vellato.admin.setpassword";
    public static final String ADMIN_DELETE = "vellato.admin.delete";
    public static final String ADMIN_LIST = "vellato.admin.list";
    public static final String ADMIN_RELOAD = "vellato.admin.reload";
    public static final String ADMIN_CONFIG = "vellato.admin.config";
    public static final String ADMIN_EXPORTLOG = "vellato.admin.exportlog";

    /**
     * Cached reflective handle shared by every call; null means the API was absent or lacked a
     * matching check method.
     */
    private static Method permissionsCheckMethod = null;
    private static boolean permissionsApiChecked = false;

    public static boolean hasPermission(ServerPlayer player, String permission) {
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            return true;
        }

        // Look up the optional permissions API once via reflection
        if (!permissionsApiChecked) {
            // Set before the lookup so a failed lookup is not retried on later calls.
            permissionsApiChecked = true;
            try {
                Class<?> permissionsClass = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
                permissionsCheckMethod = permissionsClass.getMethod("check", Entity.class, String.class);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                permissionsCheckMethod = null;
            }
        }

        if (permissionsCheckMethod != null) {
            try {
                // check is invoked as a static method, hence the null receiver; the player is
                // passed where Entity is expected.
                Object result = permissionsCheckMethod.invoke(null, player, permission);
                if (result instanceof Boolean bool) {
                    return bool;
                }
            } catch (Exception e) {
                // Any invocation failure denies the permission rather than propagating.
                return false;
            }
        }

        return false;
    }
}
