/*
 * Turns an application name and environment into a cluster client: the environment picks a
 * ZooKeeper connection string, a system property can replace it, and the result feeds a
 * ZkProvider.
 */
package com.talrinor.hzqa.r2m;

import com.talrinor.rediscluster.client.OriginalCacheClusterClient;
import com.talrinor.rediscluster.provider.ZkProvider;

public class AppClusterClient {
	public static OriginalCacheClusterClient getAppCli(String app,R2mEnv r2mEnv){
		String zkConnectionStr="";
		// Every R2mEnv constant has a case here.
		switch(r2mEnv){
		case GN:
			zkConnectionStr = "172.24.2.35:2181";
			break;
		case HC:
			zkConnectionStr = "172.25.48.201:2181";
			break;
		case DEV:
			zkConnectionStr = "172.25.46.201:2181";
			break;
        case BH:
            zkConnectionStr = "172.24.2.22:2188,172.24.2.23:2188,172.24.2.24:2188";
		}
		// -Dr2m.zk.<env>=host:port points the environment at another ZooKeeper (e.g. a local one).
		zkConnectionStr = System.getProperty("r2m.zk." + r2mEnv, zkConnectionStr);
		
		ZkProvider defaultZk = new ZkProvider(app,zkConnectionStr, 30000);
		return new OriginalCacheClusterClient(defaultZk, 1000, 5);
	}
}
