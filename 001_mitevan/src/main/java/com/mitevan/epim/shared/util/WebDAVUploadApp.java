/*
 * Uploads a local file, or each regular file directly inside a local directory, to a WebDAV
 * collection and exits with status 0 only when every upload is accepted. main reads four
 * positional arguments plus optional flags, validates them and passes them to uploadToWebDav,
 * whose boolean result picks the exit code. uploadToWebDav builds one HttpClient over a pooled
 * connection manager with the given credentials and sends a PROPFIND to the URI as a connectivity
 * probe. Only if that probe succeeds does it send one PUT per file, counting failures instead of
 * stopping at the first.
 */
package com.mitevan.epim.shared.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;

public class WebDAVUploadApp {

	public static void main(String[] args) {
		String uri = null;
		String username = null;
		String password = null;
		String filePath = null;
		boolean debug = false;
		try {
			// Fewer than four arguments exits with code 1 before any parsing, so the four
			// positional values are always present in the loop below.
			if (args == null || args.length < 4) {
				System.out.println("Error, please call with following syntax:");
				System.out
						.println("WebDAVUploadApp <uri> <username> <password> <filenamepath> [-d <debug>] [-? <Help>]");
				System.exit(1);
			}
			
			// The first four arguments fill uri, username, password and filePath by position.
			// Every argument, positional ones included, is also checked as a flag, so "-d" or "-?"
			// may appear in any slot, and a flag in one of the first four slots is also taken as
			// that positional value.
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (i == 0) {
					uri = arg;
				}
				else if (i == 1) {
					username = arg;
				}
				else if (i == 2) {
					password = arg;
				}
				else if (i == 3) {
					filePath = arg;
				}
				if (arg.startsWith("-")) {
					// The flag letter is compared case-insensitively, so "-D" also enables debug
					// output; "-?" prints the usage and exits with 1 without uploading.
					if (arg.substring(1).equalsIgnoreCase("d")) {
						debug = true;
					}
					else if (arg.substring(1).equalsIgnoreCase("?")) {
						System.out.println("Please call with following syntax:");
						System.out
								.println("WebDAVUploadApp <uri> <username> <password> <filenamepath> [-d <debug>] [-? <Help>]");
						System.exit(1);
					}
				}
			}
			// Every empty positional value is reported before exiting, rather than stopping at the
			// first one; because four arguments are guaranteed, only empty strings reach these
			// messages.
			boolean isError = false;
			if (uri == null || uri.length() == 0) {
				System.out.println("Error, uri not defined");
				isError = true;
			}
			if (username == null || username.length() == 0) {
				System.out.println("Error, username not defined");
				isError = true;
			}
			if (password == null || password.length() == 0) {
				System.out.println("Error, password not defined");
				isError = true;
			}
			if (filePath == null || filePath.length() == 0) {
				System.out.println("Error, filepath not defined");
				isError = true;
			}
			if (isError) {
				System.out
						.println("WebDAVUploadApp <uri> <username> <password> <filenamepath> [-d <debug>] [-? <Help>]");
				System.exit(1);
				return;
			}
			// Exit code 0 means the probe and every PUT succeeded; a false result or an unchecked
			// exception from the upload exits with 1.
			try {
				boolean result = uploadToWebDav(uri, username, password, filePath, debug);
				if (result) {
					System.exit(0);					
				}
				else {
					System.exit(1);
				}
			}
			catch (Exception e) {
				System.out.println("Error, processing webdav upload");
				System.out.println("Exception" + e.toString());
				e.printStackTrace();
				System.exit(1);
			}
		} 
		catch (Exception ex) {
			System.err.println("Error starting action. " + ex.toString());
			ex.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Returns true only if the PROPFIND probe succeeds and every PUT answers 200, 201 or 204. An empty
	 * directory also returns true, because the probe runs and no PUT is attempted.
	 */
	private static boolean uploadToWebDav(String uri, String username, String password, String filePath, boolean debug) {
		ArrayList<File> files = new ArrayList<File>();
		
		try {
			// A path that does not exist returns false without contacting the server.
			File topF = new File(filePath);
			if (topF.exists() == false) {
				System.out.println("Error, filepath is not valid file or directory");
				return false;
			}
			
			// Only regular files directly inside the directory are collected; subdirectories are
			// not descended into. An empty directory leaves the list empty.
			if (topF.isDirectory()) {
				File cF = null;
				File[] files1 = topF.listFiles();
				for (File f : files1) {
					cF = f;
					if (cF.isFile()) {
						files.add(cF);
					}
				}
			}
			else {
				files.add(topF);
			}

			// #1 Defining the Host Configuration:
			HostConfiguration hostConfig = new HostConfiguration();
			System.out.println("Uploading files to " + uri);
			hostConfig.setHost(uri);

			// #2 Initialize an HttpConnectionManager
			HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

			// #3 Configure the HttpConnectionManager:
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();

			// how many connections are allowed to the given host
			int maxHostConnections = 20;
			if (debug) {
				System.out.println("maxHostConnections=" + maxHostConnections);
			}
			// Caps concurrent connections for this host configuration at 20; the uploads below run
			// one after another on a single thread.
			params.setMaxConnectionsPerHost(hostConfig, maxHostConnections);

			connectionManager.setParams(params);

			// #4 Initialize an HttpClient with the configured
			// HttpConnectionManager:
			HttpClient client = new HttpClient(connectionManager);

			// #5 Associate the Host Configuration to the HttpClient:
			client.setHostConfiguration(hostConfig);

			// Credentials are used for any authentication scope
			if (debug) {
				System.out.println("username=" + username);
			}
			// Credentials are registered only for a non-empty username; main has already rejected
			// empty ones, so on the path from main this branch always runs. In debug mode only
			// masked characters are printed in place of the password.
			if (username != null && username.length() > 0) {
				if (debug) {
					System.out.println("password=********");
				}
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
				client.getState().setCredentials(AuthScope.ANY, creds);
			}
			if (debug) {
				System.out.println("DavConstants.DEPTH_1=" + DavConstants.DEPTH_1);
			}
			// The depth-1, all-properties PROPFIND serves only as a reachability and
			// authentication probe: its response body is never read, only its success flag, status
			// code and status text.
			DavMethod method = new PropFindMethod(uri, DavConstants.DEPTH_1, DavConstants.PROPFIND_ALL_PROP);
			if (debug) {
				System.out.println("executeMethod");
			}
			client.executeMethod(method);
			
			// A successful PROPFIND means the connection was initialized OK
			boolean sucess = method.succeeded();
			if (debug) {
				System.out.println("sucess=" + sucess);
			}
			int statusCode = method.getStatusCode();
			if (debug) {
				System.out.println("statusCode=" + statusCode);
			}
			String statusText = method.getStatusText();
			if (debug) {
				System.out.println("statusText=" + statusText);
			}
			if (debug) {
				System.out.println("method releaseConnection");
			}
			// Releasing the probe's connection returns it to the connection manager before the
			// PUTs reuse the same client; the status values were captured first.
			method.releaseConnection();
			
			// When the probe fails, no PUT is sent and the method prints the status and falls
			// through to return false.
			if(sucess) {
				if (debug) {
					System.out.println("writing files");
				}
				InputStreamRequestEntity requestEntity = null;
				PutMethod putmethod = null;
				FileInputStream fis = null;
				int putStatusCode = 0;
				String putStatusText = "";
				int badCnt = 0;
				
				// Failures are counted per file and the loop continues, so one rejected or
				// unreadable file does not stop the remaining uploads.
				for (File f : files) {
					try {
						if (debug) {
							System.out.println("PutMethod=" + uri+f.getName());
						}
						// The target URL is the URI with the bare file name appended and no
						// separator added, so the URI needs a trailing slash to place files inside
						// the collection: a URI ending in "/docs/" with file "a.txt" gives a
						// target ending in "/docs/a.txt", while "/docs" would give "/docsa.txt".
						putmethod = new PutMethod(uri+f.getName());
						fis = new FileInputStream(f);
						// The request body streams straight from the file, and the finally block
						// closes the stream whether or not the PUT succeeds.
						requestEntity = new InputStreamRequestEntity(fis);
						putmethod.setRequestEntity(requestEntity);
						client.executeMethod(putmethod);
						putStatusCode = putmethod.getStatusCode();
						if (debug) {
							System.out.println("putStatusCode=" + putStatusCode);
						}
						putStatusText = putmethod.getStatusText();
						if (debug) {
							System.out.println("putStatusText=" + putStatusText);
						}
						if (debug) {
							System.out.println("putmethod releaseConnection");
						}
						// The status code and text were read before the connection is released, so
						// the check below uses the saved values.
						putmethod.releaseConnection();
						// 200 OK, 201 Created and 204 No Content count as written. Any other
						// status increments badCnt.
						if (putStatusCode != 201 && putStatusCode != 200 && putStatusCode != 204) {
							System.out.println("Error writing to file:" + f.getName() + 
									" to " + uri + " with status code: " + putStatusCode + 
									", status text: " + putStatusText);
							++badCnt;
						}
						else {
							System.out.println("\t" + f.getName());
						}
					}
					catch (Exception e) {
						// An exception for one file, such as an unreadable file or a failed
						// request, counts as a failure for that file only.
						System.out.println("Error writing to file:" + f.getName() + " " + e.toString());
						++badCnt;
					}
					finally {
						if (fis != null) {
							fis.close();
						}
					}
				}
				if (debug) {
					System.out.println("badCnt=" + badCnt);
				}
				// Example: three files answered with 201, 204 and 403 leave badCnt at 1, so the
				// result is false.
				return (badCnt > 0 ? false : true);
			}
			else {
				System.out.println("Error connecting to " + uri +
						" with status code: " + statusCode + ", status text: " + statusText);
			}
		}
		catch (HttpException e) {
			// Checked HTTP or I/O errors raised outside the per-file handling, including one from
			// the probe request, end with false.
			System.out.println("Error writing to file HttpException:" + e.toString());
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("Error writing to file IOException:" + e.toString());
			e.printStackTrace();
		}
		return false;
	}

}
