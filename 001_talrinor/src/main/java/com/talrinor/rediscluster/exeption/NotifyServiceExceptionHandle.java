/*
 * Callbacks receiving notify-service failures by kind (connection, listener, reload and client
 * registration), plus a general log hook.
 */
package com.talrinor.rediscluster.exeption;

public interface NotifyServiceExceptionHandle {
	public void handleConnectionException(Exception e);
	
	public void handleListenerException(Exception e);
	
	public void handleReloadException(Exception e);
	
	public void handleRegisterClientException(Exception e);
	
	public void log(Exception e);
}
