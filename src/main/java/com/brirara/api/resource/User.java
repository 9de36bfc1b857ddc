/*
 * BriraRaInternal's log-in handler fills these fields with optString, so a key missing from the
 * reply becomes an empty string, not null.
 */
package com.brirara.api.resource;

/**
 * The logged-in user as the server describes it in {"user":{...}}.
 */
public class User {
	public String id;
	/** 显示名 */
	public String name;
	/** 登录名 */
	public String token_name;
	public String authtoken;
	/** 账号 */
	public String username;
	public String offline_package_gold;
	/** yyyy-MM-dd HH:mm:ss */
	public String gold_updated_at;
	public String offline_packages_version;
	public String offline_packages_url;
	public String offline_packages_status;

	public String userID() {
		return id;
	}
}
