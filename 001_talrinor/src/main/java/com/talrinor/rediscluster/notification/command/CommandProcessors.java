/*
 * Maps each command type name to a single shared handler instance, built once in the static block.
 * It then looks up the handler for a command's type.
 */
package com.talrinor.rediscluster.notification.command;

import com.talrinor.rediscluster.notification.CommandHandler;

import java.util.HashMap;
import java.util.Map;

public class CommandProcessors {
	public static String RefreshSlots         = "RefreshSlots";
	public static String ReloadRwConfig       = "ReloadRwConfig";
	public static String ReloadNodes          = "ReloadNodes";
	/**
	 * The string values differ from the field names, so a config key must read RecoverNodesConfig,
	 * not DefaultNodesConfig.
	 */
	public static String DefaultNodesConfig   = "RecoverNodesConfig";
	public static String DefaultRwConfig      = "RecoverRwConfig";

	public static CommandHandler getCommandHandler(R2mCommand command) {
		String type = command.getType();
		if (commandHandlerMap.containsKey(type)) {
			return commandHandlerMap.get(type);
		} else {
			// Any type other than the five registered keys throws, so callers must catch the
			// exception or vet the type first.
			throw new RuntimeException("UnknownCommand :" + type);
		}

	}

	private static Map<String, CommandHandler> commandHandlerMap = new HashMap<String, CommandHandler>(5);

	static {
		commandHandlerMap.put(RefreshSlots, new RefreshSlotsHandler());
		commandHandlerMap.put(ReloadRwConfig, new ReloadRwConfigHandler());
		commandHandlerMap.put(ReloadNodes, new ReloadNodesHandler());
		commandHandlerMap.put(DefaultNodesConfig, new DefaultNodesHandler());
		commandHandlerMap.put(DefaultRwConfig, new DefaultRwConfigHandler());
	}
}
