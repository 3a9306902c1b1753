/*
 * Holds one reply's payload, message and status as plain mutable fields. Status is a primitive
 * int, so it reads 0 until set, while data and message read null; T is whatever payload type the
 * caller chooses.
 */
package com.mitevan.epim.restservice.model;

/**
 * Envelope of every REST reply: the payload in data, plus a message and the HTTP status code.
 */
public class WrapperDTO<T> {

	private T data;
	private String message;
	private int status;

	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
