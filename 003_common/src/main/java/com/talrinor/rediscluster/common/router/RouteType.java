/*
 * Routing strategies with codes 0, 1 and 2, plus a lookup from code to strategy.
 */
package com.talrinor.rediscluster.common.router;

import java.util.HashMap;
import java.util.Map;

public enum RouteType {
    
    DEFAULT(0),
    CONSISTENT_HASH(1),
    SHARD_HASH(2);
    
    private int text;
    
    RouteType(int text) {
        this.text = text;
    }

    public int getText() {
        return text;
    }

    @Override
    public String toString() {
        return text + "";
    }
    
    /**
     * DEFAULT is never put in the map; code 0 and any unknown code reach it through getRouteType's
     * fallback.
     */
    private static Map<Integer,RouteType> routeMap = new HashMap<Integer,RouteType>();
    
    static {
        routeMap.put(CONSISTENT_HASH.getText(), CONSISTENT_HASH);
        routeMap.put(SHARD_HASH.getText(), SHARD_HASH);
    }
    
    public static RouteType getRouteType(int i) {
        if(routeMap.containsKey(i)) {
            return routeMap.get(i);
        }
        return DEFAULT;
    }
}
