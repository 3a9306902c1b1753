/*
 * Entry point that runs the object returned by RPC.getInstance on the main thread.
 */
package com.mitevan.services.microservice;

/**
 * Starts the ESMS consumer (the ESMS queue must exist on the broker).
 */
public class RpcServer {
	public static void main(String[] args) {
		RPC.getInstance().run();
	}
}
