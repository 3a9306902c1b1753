/*
 * Maps the reply one field per key. The accessor names keep the underscores, so ordinary bean
 * naming yields properties named access_token, token_type and so on, matching the keys without any
 * renaming annotation.
 */
package com.mitevan.epim.restservice.model;

/**
 * The token reply of /oauth/token, field names as the OAuth2 token endpoint writes them.
 */
public class TokenDTO {

	private String access_token;
	private String token_type;
	private String refresh_token;
	/**
	 * This is a boxed Long, so it is null when the reply omits it. It is a lifetime relative to
	 * when the reply arrived, not an absolute time, so a caller tracking expiry must add it to its
	 * own receipt time.
	 */
	private Long expires_in;
	private String scope;
	private String jti;

	public String getAccess_token() {
		return access_token;
	}
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
	public String getToken_type() {
		return token_type;
	}
	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}
	public String getRefresh_token() {
		return refresh_token;
	}
	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}
	public Long getExpires_in() {
		return expires_in;
	}
	public void setExpires_in(Long expires_in) {
		this.expires_in = expires_in;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getJti() {
		return jti;
	}
	public void setJti(String jti) {
		this.jti = jti;
	}
}
