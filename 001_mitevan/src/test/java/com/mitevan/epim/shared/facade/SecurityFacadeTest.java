/*
 * Puts two log files in the configured debug directory, one dated eight days back, and turns
 * CleanSystemLogsInd on in b_server_property. It then lets the first SecurityFacade.getInstance of
 * this JVM run its start-up sweep, after which only the old file may be gone. The flag is written
 * over JDBC before the facade starts and is set back to 0 in finally.
 */
package com.mitevan.epim.shared.facade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.mitevan.epim.shared.util.EnvironmentManager;

/**
 * The start of the data layer from SecurityFacade (as the REST service's first request does) against
 * the database of sharedConfig.properties; this class runs in a JVM of its own.
 */
public class SecurityFacadeTest {

	/** With CleanSystemLogsInd on, the log sweep of the first start deletes a log file older than the interval. */
	@Test
	public void firstStartSweepsOldLogs() throws Exception {
		EnvironmentManager env = EnvironmentManager.getInstance();
		File old = new File(env.getConfig("debug.directory"), "appcm_" + System.nanoTime() + ".log");
		File young = new File(env.getConfig("debug.directory"), "appcm_" + System.nanoTime() + ".log");
		assertTrue(old.createNewFile() && young.createNewFile());
		// 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days; the young file keeps its creation
		// time.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		try {
			setCleanSystemLogsInd("1");
			SecurityFacade.getInstance();
			assertFalse(old.exists());
			assertTrue(young.exists());
		} finally {
			setCleanSystemLogsInd("0");
			old.delete();
			young.delete();
		}
	}

	private static void setCleanSystemLogsInd(String value) throws Exception {
		EnvironmentManager env = EnvironmentManager.getInstance();
		// A fresh DriverManager connection is in JDBC's default auto-commit mode, so the update is
		// committed when it runs; try-with-resources closes the statement and the connection.
		try (Connection db = DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "");
				PreparedStatement st = db.prepareStatement("update b_server_property set property_value = ? where property_key = 'CleanSystemLogsInd'")) {
			st.setString(1, value);
			st.executeUpdate();
		}
	}
}
