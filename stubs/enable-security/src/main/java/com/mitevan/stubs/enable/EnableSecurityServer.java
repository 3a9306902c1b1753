package com.mitevan.stubs.enable;

import javax.xml.ws.Endpoint;

/**
 * Starts the stand-in Enable security-session service on 127.0.0.1 (see pom.xml of this module).
 * Usage: EnableSecurityServer [port [path]]; defaults 547 and /EnableSecurityService.svc.
 */
public class EnableSecurityServer {

    public static final String DEFAULT_PATH = "/EnableSecurityService.svc";

    /** Publishes a new service at http://127.0.0.1:port + path; stop it with Endpoint.stop(). */
    public static Endpoint start(int port, String path) {
        return Endpoint.publish("http://127.0.0.1:" + port + path, new EnableSecurityServiceImpl());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 547;
        String path = args.length > 1 ? args[1] : DEFAULT_PATH;
        start(port, path);
        System.out.println("Enable security service stand-in at http://127.0.0.1:" + port + path + "?wsdl");
        Thread.currentThread().join();
    }
}
