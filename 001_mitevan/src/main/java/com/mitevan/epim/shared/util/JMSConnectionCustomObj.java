package com.mitevan.epim.shared.util;

import javax.jms.Connection;
import javax.jms.Session;

/**
 * A JMS connection with a session opened on it, kept together so that several messages can be
 * sent over them.
 */
public class JMSConnectionCustomObj {
	private Connection jmsConnection;
	private Session jmsSession;

	public JMSConnectionCustomObj(Connection jmsConnection, Session jmsSession) {
		this.jmsConnection = jmsConnection;
		this.jmsSession = jmsSession;
	}

	public Connection getJmsConnection() {
		return jmsConnection;
	}

	public Session getJmsSession() {
		return jmsSession;
	}
}
