/*
 * Generic routing table keyed by identity: add, drop, look up a key's owner, list, check coverage.
 */
package com.talrinor.rediscluster.common.router;

import java.util.Set;

public interface IRouter<T,X,Z> {
    
    public void addRouter(T identify, X routeinfo);
    
    public void deleteRouter(T identify);
    
    public T getRoute(Z key);
    
    public Set<T> identifys();
    
    public boolean validateRoute();

}
