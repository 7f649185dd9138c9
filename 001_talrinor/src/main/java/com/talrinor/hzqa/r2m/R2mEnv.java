/*
 * Lists the environments that AppClusterClient maps to ZooKeeper connection strings.
 */
package com.talrinor.hzqa.r2m;

public enum R2mEnv {
	GN,HC,BH,DEV;
}
