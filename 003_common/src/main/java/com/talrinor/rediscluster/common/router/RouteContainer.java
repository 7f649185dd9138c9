/*
 * Static registry from RouteType to router class; DEFAULT and SHARD_HASH both map to
 * PartionRouter.
 */
package com.talrinor.rediscluster.common.router;

import java.util.HashMap;
import java.util.Map;

public class RouteContainer {

    private static Map<RouteType, Class<IRouter>> map = new HashMap<RouteType, Class<IRouter>>();

    static {
        register(RouteType.DEFAULT, PartionRouter.class);
        register(RouteType.SHARD_HASH, PartionRouter.class);
    }

    public static void register(RouteType route, Class routeclazz) {
        map.put(route, routeclazz);
    }

    public static void unregister(RouteType route) {
        map.remove(route);
    }

    public static Class<IRouter> getRouteClass(RouteType type) {
        if (map.containsKey(type)) {
            return map.get(type);
        }
        // Unregistered types such as CONSISTENT_HASH get DEFAULT's class, which is null once
        // DEFAULT is unregistered.
        return map.get(RouteType.DEFAULT);
    }
}
