/*
 * Plain bean pairing a user's numeric id with a login text; each getter returns exactly what its
 * setter last stored, null until then.
 */
package com.mitevan.epim.restservice.model;

public class UserNameDTO {

	private Long userId;
	private String login;

	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
}
