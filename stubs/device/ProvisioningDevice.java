// Stand-in for the CC3x00 device in access point mode: the HTTP server on the device's access
// point that DeviceConfiguration sends the home network to (POST <deviceAddress>/profile with
// ssid, security, password, name as a form). It listens on loopback; point the app's deviceAddress
// preference (SharedPreferencesInterface_) at url().
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ProvisioningDevice {

    private HttpServer server;
    private volatile Map<String, String> profile;

    /**
     * Starts listening on 127.0.0.1 (port 0 picks a free one).
     */
    public ProvisioningDevice start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/profile", this::handleProfile);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The last profile the device accepted (ssid, security, password, name), or null.
     */
    public Map<String, String> profile() {
        return profile;
    }

    /**
     * Accepts a POSTed profile with an SSID, a known security and, unless the network is open, a
     * password of 8 to 63 characters (WPA) or 5, 10, 13 or 26 (WEP); answers 200, else 400.
     */
    private void handleProfile(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
            if (isValid(form)) {
                profile = form;
                status = 200;
            } else {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static boolean isValid(Map<String, String> form) {
        String ssid = form.get("ssid");
        String security = form.get("security");
        String password = form.get("password") == null ? "" : form.get("password");
        if (ssid == null || ssid.isEmpty() || security == null) {
            return false;
        }
        switch (security) {
            case "OPEN":
                return true;
            case "WPA":
                return password.length() >= 8 && password.length() <= 63;
            case "WEP":
                int n = password.length();
                return n == 5 || n == 10 || n == 13 || n == 26;
            default:
                return false;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
