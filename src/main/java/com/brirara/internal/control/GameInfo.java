/*
 * Data holder for a game's share settings as filled by GameInfoControl: the game name, a message,
 * and a URL and a status string for each of four platforms. Fields are public and also have
 * getter/setter pairs that only read or write the field.
 */
package com.brirara.internal.control;

public class GameInfo {
	public String tx_url;
	public String weibo_url;
	public String kaixin_url;
	public String renren_url;
	public String message;
	public String game_name;
	/**
	 * Spelled kaixing, unlike kaixin_url; GameInfoControl fills it from the JSON key
	 * kaixing_status.
	 */
	public String kaixing_status;
	public String tx_status;
	public String renren_status;
	public String weibo_status;
	public String getTx_url() {
		return tx_url;
	}
	public void setTx_url(String tx_url) {
		this.tx_url = tx_url;
	}
	public String getRenren_url() {
		return renren_url;
	}
	public void setRenren_url(String renren_url) {
		this.renren_url = renren_url;
	}
	public String getKaixin_url() {
		return kaixin_url;
	}
	public void setKaixin_url(String kaixin_url) {
		this.kaixin_url = kaixin_url;
	}
	
	public String getWeibo_url() {
		return weibo_url;
	}
	public void setWeibo_url(String weibo_url) {
		this.weibo_url = weibo_url;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getGame_name() {
		return game_name;
	}
	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}
	public String getKaixing_status() {
		return kaixing_status;
	}
	public void setKaixing_status(String kaixing_status) {
		this.kaixing_status = kaixing_status;
	}
	public String getTx_status() {
		return tx_status;
	}
	public void setTx_status(String tx_status) {
		this.tx_status = tx_status;
	}
	public String getRenren_status() {
		return renren_status;
	}
	public void setRenren_status(String renren_status) {
		this.renren_status = renren_status;
	}
	public String getWeibo_status() {
		return weibo_status;
	}
	public void setWeibo_status(String weibo_status) {
		this.weibo_status = weibo_status;
	}
	
}
