/*
 * Plain holder that the host fills once and passes to BriraRa.initialize; the SDK later reads its
 * public fields through BriraRaInternal.
 */
package com.brirara.api;

/**
 * What the game gives the SDK at start: its game id and the base URL of its server.
 */
public class BriraRaSettings {
	/** 游戏ID */
	public String id;
	/** 服务器地址，如 http://host:port */
	public String serverUrl;

	public BriraRaSettings(String id, String serverUrl) {
		this.id = id;
		this.serverUrl = serverUrl;
	}
}
