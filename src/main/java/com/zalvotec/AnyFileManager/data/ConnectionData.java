package com.zalvotec.AnyFileManager.data;

/**
 * One stored network connection, a row of the connections table (DB).
 */
public class ConnectionData {
	public String id;
	public String name;
	public String domain;
	public String conType;
	public String prefix;
	public String host;
	public String user;
	public String pass;
	public String remoteFolder;
}
