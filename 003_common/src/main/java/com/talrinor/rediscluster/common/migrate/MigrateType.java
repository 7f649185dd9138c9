/*
 * Three migration states with codes 1, 2 and 4, plus a lookup from code back to state.
 */
package com.talrinor.rediscluster.common.migrate;

import java.util.HashMap;
import java.util.Map;

public enum MigrateType {

    UNMIGRATE(1),
    MIGRATING(2),
    MIGRATED(4);
    
    private int text;
    
    MigrateType(int text) {
        this.text = text;
    }

    public int getText() {
        return text;
    }

    @Override
    public String toString() {
        return text + "";
    }
    
    private static Map<Integer,MigrateType> routeMap = new HashMap<Integer,MigrateType>();
    
    static {
        routeMap.put(UNMIGRATE.getText(), UNMIGRATE);
        routeMap.put(MIGRATING.getText(), MIGRATING);
        routeMap.put(MIGRATED.getText(), MIGRATED);
    }
    
    /**
     * Any code other than 1, 2 or 4 falls back to MIGRATED, e.g. 0 or 3 returns MIGRATED; toString
     * gives the bare code, such as "2".
     */
    public static MigrateType getRouteType(int i) {
        if(routeMap.containsKey(i)) {
            return routeMap.get(i);
        }
        return MIGRATED;
    }
}
