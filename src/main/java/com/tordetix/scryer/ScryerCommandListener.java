/*
 * Declares the prefix a listener claims and the handler that answers a command with that prefix.
 */
package com.tordetix.scryer;

/**
 * Answers the ScryerJNI commands that start with its prefix.
 */
public interface ScryerCommandListener {

	public String getCommandPrefix();

	public String handleCommand(String command, String parameter) throws Exception;
}
