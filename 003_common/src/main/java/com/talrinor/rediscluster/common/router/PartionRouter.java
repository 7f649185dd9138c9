/*
 * Routes partition numbers to node names using two maps kept in step: node2vir lists each node's
 * partitions, parsed from a hex string by DigitalUtil.caculateHexToList, and vir2node maps each
 * partition back to its node. addRouter replaces a node's list, deleteRouter drops it, and
 * getRoute reads only the reverse map.
 */
package com.talrinor.rediscluster.common.router;

import com.talrinor.rediscluster.common.ConstantConfig;
import com.talrinor.rediscluster.common.util.DigitalUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartionRouter implements IRouter<String, String, Integer> {

    private Map<String, List<Integer>> node2vir = new HashMap<String, List<Integer>>();
    private Map<Integer, String>       vir2node = new HashMap<Integer, String>();

    
    public void addRouter(String identify, String routeinfo) {
        List<Integer> list = DigitalUtil.caculateHexToList(routeinfo);
        // A null or empty partition list removes the node instead of storing an empty entry.
        if(list == null || list.size() == 0) {
            deleteRouter(identify);
        }else {
            List<Integer> oldList = node2vir.put(identify, list);
            if(oldList != null) {
                for(Integer shardnum : oldList){
                    vir2node.remove(shardnum, identify);
                }
            }
            for(Integer shardnum : list) {
                // The last node added takes over a partition. The earlier owner's list in node2vir
                // still names that partition, so a route is removed only while it names its node.
                vir2node.put(shardnum, identify);
            }
        }
    }

    public void deleteRouter(String identify) {
        List<Integer> oldList = node2vir.remove(identify);
        
        if(oldList != null) {
            for(Integer shardnum : oldList){
                vir2node.remove(shardnum, identify);
            }
        }
    }

    public String getRoute(Integer key) {
        return vir2node.get(key);
    }

    public Set<String> identifys() {
        // Returns the map's live key view, so later adds and deletes show through it.
        return node2vir.keySet();
    }
    
    /**
     * 所有分区都有对应节点时路由才有效
     */
    public boolean validateRoute() {
        // The counter is an int, so containsKey boxes it to Integer and matches the map's keys;
        // partitions 0 to 1023 must all be present, and extra partition numbers are ignored.
        for(int i=0;i<ConstantConfig.PARTION_NUM;i++) {
            if(!vir2node.containsKey(i)) {
                return false;
            }
        }
        return true;
    }

}
