package com.talrinor.rediscluster;

/**
 * Instances are attached with registerHandler on the cluster clients in this package.
 */
public interface IHandler {
	/**
	 * 初始化handler
	 */
	void init();
	
	/**
	 * 在请求redis前调用
	 * @param request
	 */
	void before(Object request);
	
	/**
	 * 在请求redis后调用
	 * @param request
	 * @param response
	 */
	void after(Object request, Object response);
	
	/**
	 * 销毁handler
	 */
	void destory();
}
