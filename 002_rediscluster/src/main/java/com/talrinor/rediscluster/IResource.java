package com.talrinor.rediscluster;

/**
 * 获取和释放资源的方法
 *
 * @param <T> 资源类型
 */
public interface IResource<T> {
	
	/**
	 * 是否打开
	 * @return
	 */
	boolean isInit();
	
	/**
	 * 打开资源
	 */
	void init();
	
	/**
	 * 创建资源，自定义创建逻辑，
	 * @return 返回资源
	 */
	T createResource();
	
	/**
	 * 关闭资源
	 * @param resource
	 */
	void close(T resource);
	
}
