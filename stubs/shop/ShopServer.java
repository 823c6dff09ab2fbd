/*
 * Stand-in for the web shop's server (BuildConfig.LINK_URL and DEF_URL), which can't be had here.
 * It serves what the app asks for: the link service that names the shop's base URL, sign-in with
 * a session cookie, the password reminder and small pages for the web views.
 * Run: java stubs/shop/ShopServer.java PORT email:password ...
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ShopServer {

    static final String LOGIN_SUCCESS_MESSAGE = "Successful login";
    static final String SHOP_PATH = "/webaruhaz";

    private final Map<String, String> mAccounts = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    private volatile String mLink;

    // accounts: "email:password" each
    public ShopServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            mAccounts.put(account.substring(0, colon), account.substring(colon + 1));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + SHOP_PATH;
    }

    // The address that the link service names: its own base URL unless one is set
    public void setLink(String link) {
        mLink = link;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A request through a proxy names the absolute URL: only its path and query count
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (path.equals("/getLink/") && "webaruhaz".equals(query)) {
                send(exchange, 200, "text/plain", mLink != null ? mLink : getBaseUrl());
            } else if (post && path.equals(SHOP_PATH + "/hu/user/authenticate/")) {
                authenticate(exchange, readForm(exchange));
            } else if (post && path.equals(SHOP_PATH + "/hu/user/forgotpassword/")) {
                String email = readForm(exchange).get("email");
                if (email != null && mAccounts.containsKey(email)) {
                    System.out.println("Password reminder sent to " + email);
                    send(exchange, 200, "text/plain", "OK");
                } else {
                    send(exchange, 404, "text/plain", "Unknown email");
                }
            } else if (path.equals(SHOP_PATH + "/hu/order_form")) {
                sendPage(exchange, "Order form");
            } else if (path.equals(SHOP_PATH + "/hu/registration/")) {
                sendPage(exchange, "Registration");
            } else if (path.equals(SHOP_PATH + "/hu/page/terms-and-conditions")) {
                sendPage(exchange, "Terms and conditions");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void authenticate(HttpExchange exchange, Map<String, String> form) throws IOException {
        String username = form.get("username");
        String password = form.get("password");
        String error;
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            error = "Missing username or password";
        } else if (!mAccounts.containsKey(username)) {
            error = "Unknown user";
        } else if (!mAccounts.get(username).equals(password)) {
            error = "Wrong password";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String expires = format.format(new Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L));
            exchange.getResponseHeaders().add("Set-Cookie",
                    "ci_session=" + new BigInteger(128, mRandom).toString(16) + "; expires=" + expires + "; path=/");
            send(exchange, 200, "application/json", "{\"error\":false,\"msg\":" + quote(LOGIN_SUCCESS_MESSAGE) + "}");
            return;
        }
        send(exchange, 200, "application/json", "{\"error\":true,\"msg\":" + quote(error) + "}");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendPage(HttpExchange exchange, String title) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] accounts = new String[args.length - 1];
        System.arraycopy(args, 1, accounts, 0, accounts.length);
        ShopServer server = new ShopServer(Integer.parseInt(args[0]), accounts);
        System.out.println("Shop stand-in at " + server.getBaseUrl());
    }
}
