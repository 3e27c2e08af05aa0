/*
 * Detects Floodgate players through reflection, which avoids a compile-time Floodgate dependency;
 * the API class and its two methods are looked up once and cached in static fields. Any lookup or
 * invocation failure yields false.
 */
package me.syvivex.raylogin.util;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;

public final class GeyserUtil {

    private static Method instanceMethod;
    private static Method checkMethod;
    private static boolean initialized;

    private GeyserUtil() {
    }

    public static boolean isFloodgatePlayer(UUID uuid) {
        // This enabled check runs on every call, before any reflection.
        if (!Bukkit.getPluginManager().isPluginEnabled("floodgate")) {
            return false;
        }

        initialize();
        if (instanceMethod == null || checkMethod == null) {
            return false;
        }

        try {
            Object api = instanceMethod.invoke(null);
            return (Boolean) checkMethod.invoke(api, uuid);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void initialize() {
        if (initialized) {
            return;
        }

        // The flag is set before the lookup, so a failed lookup is never retried and both methods
        // stay null.
        initialized = true;
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            instanceMethod = apiClass.getMethod("getInstance");
            checkMethod = apiClass.getMethod("isFloodgatePlayer", UUID.class);
        } catch (ReflectiveOperationException ignored) {
            instanceMethod = null;
            checkMethod = null;
        }
    }
}
