package com.welteren.erp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's web API, a server that can't be had here. It keeps its accounts in memory and
 * serves POST /p6s/api/mgr/terminal/login/{appkey} and /p6s/api/mgr/terminal/modifyPwd/{appkey} over HTTPS, with the
 * key and certificate in the keystore that the system properties javax.net.ssl.keyStore and keyStorePassword name
 * (the build makes one for api.vendor.example, see pom.xml).
 * Run: mvn compile exec:java -Dexec.args="8080 account:password ..."
 */
public class VendorApiServer implements HttpHandler {
    private static final String PATH = "/p6s/api/mgr/terminal/";
    private static final String OK = "{\"code\":\"0\",\"data\":\"1\"}";
    private static final String BAD_PARAMS = "{\"code\":\"1\",\"data\":\"1\"}";
    private static final String WRONG_PASSWORD = "{\"code\":\"1\",\"data\":\"2\"}";

    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final HttpsServer server;

    public VendorApiServer(int port, String... accountsAndPasswords) throws IOException, GeneralSecurityException {
        for (String entry : accountsAndPasswords) {
            int colon = entry.indexOf(':');
            accounts.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        new VendorApiServer(Integer.parseInt(args[0]), accounts).start();
        System.out.println("Vendor API stand-in on port " + args[0] + " with " + accounts.length + " account(s)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        String answer = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.length == 2) {
            JSONObject request;
            try {
                request = new JSONObject(read(exchange.getRequestBody()));
            } catch (Exception e) {
                request = new JSONObject();
            }
            if ("login".equals(path[0])) {
                answer = login(request.optString("account"), request.optString("pwd"));
            } else if ("modifyPwd".equals(path[0])) {
                answer = modifyPwd(request.optString("account"), request.optString("pwd"), request.optString("npwd"));
            }
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String login(String account, String password) {
        return password.equals(accounts.get(account)) ? OK : WRONG_PASSWORD;
    }

    private synchronized String modifyPwd(String account, String password, String newPassword) {
        if (!accounts.containsKey(account) || password.isEmpty() || newPassword.isEmpty()) {
            return BAD_PARAMS;
        }
        if (!password.equals(accounts.get(account))) {
            return WRONG_PASSWORD;
        }
        accounts.put(account, newPassword);
        return OK;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
