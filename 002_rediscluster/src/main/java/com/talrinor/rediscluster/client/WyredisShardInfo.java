/*
 * Pairs a data node with its timeout and read/write config and, once init is called, a
 * WyredisContainer of pools built from them. Until init runs, _getRedisContainer returns null and
 * destory does nothing. equals and hashCode use only the data node, timeout and config, never the
 * container. A freshly built info can therefore be compared with a running one to decide whether
 * its pools must be rebuilt.
 */
package com.talrinor.rediscluster.client;

import com.talrinor.rediscluster.common.meta.DataNode;

public class WyredisShardInfo{
    private DataNode dataNode;
    private int redisTimeOut;

    private WyredisContainer container;
    private WyredisConfig config;

    public WyredisShardInfo(DataNode dataNode,int redisTimeOut,WyredisConfig rwconfig){
        this.dataNode = dataNode;
        this.redisTimeOut = redisTimeOut;
        this.config = rwconfig;
    }
    
    /**
     * Builds the pools; it must run before the container is used.
     */
    public void init(){
        container = new WyredisContainer(dataNode,redisTimeOut,config);
    }

    public DataNode getDataNode() {
        return dataNode;
    }

    public int getRedisTimeOut() {
        return redisTimeOut;
    }

    public WyredisContainer _getRedisContainer(){
        return container;
    }

    public WyredisConfig getConfig() {
		return config;
	}

    public void destory(){
        if(container!=null){
            container.destory();
        }
    }

	@Override
	public int hashCode() {
		// Standard 31-based combination over the same three fields that equals compares, so equal
		// infos hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((config == null) ? 0 : config.hashCode());
		result = prime * result + ((dataNode == null) ? 0 : dataNode.hashCode());
		result = prime * result + redisTimeOut;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WyredisShardInfo other = (WyredisShardInfo) obj;
		if (config == null) {
			if (other.config != null)
				return false;
		} else if (!config.equals(other.config))
			return false;
		if (dataNode == null) {
			if (other.dataNode != null)
				return false;
		} else if (!dataNode.equals(other.dataNode))
			return false;
		if (redisTimeOut != other.redisTimeOut)
			return false;
		return true;
	}
}
