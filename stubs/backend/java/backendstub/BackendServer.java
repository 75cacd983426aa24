// Stand-in for the app's REST backend (not served here): the HTTP side, the identity header and the files.
package backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import esse.dongdua.common.Gift;
import esse.dongdua.common.RequestResponse;

/**
 * Answers POST &lt;endpoint&gt;/&lt;method&gt; (form-urlencoded parameters) with the JSON of a
 * RequestResponse, on 127.0.0.1 only. Files are read from the folder named by the system property
 * dongdua.backend.dir (default stubs/backend): private_key.der, gifts.json and gifts/. When
 * dongdua.storage.dir is set, the gift images are copied to its upload/images/ for the Storage
 * stand-in. Every start begins with empty data.
 */
public class BackendServer {
    static final Gson gson = new Gson();
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = start(Integer.getInteger("dongdua.backend.port", 8765));
        System.out.println("Backend stand-in: http://127.0.0.1:" + port + "/api/");
    }

    /** Starts on the given port (0 = any free one) and returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        File dir = new File(System.getProperty("dongdua.backend.dir", "stubs/backend"));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "private_key.der").toPath())));
        String catalogue = new String(Files.readAllBytes(new File(dir, "gifts.json").toPath()), StandardCharsets.UTF_8);
        List<Gift> gifts = Arrays.asList(gson.fromJson(
                gson.fromJson(catalogue, JsonObject.class).get("gifts"), Gift[].class));
        String storage = System.getProperty("dongdua.storage.dir");
        if (storage != null) {
            File images = new File(storage, "upload/images");
            images.mkdirs();
            for (Gift gift : gifts) {
                Files.copy(new File(dir, "gifts/" + gift.getImage()).toPath(),
                        new File(images, gift.getImage()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Backend backend = new Backend(gifts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, backend, key));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange, Backend backend, PrivateKey key) throws IOException {
        RequestResponse response;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            Backend.Caller caller = identify(exchange.getRequestHeaders().getFirst("Authorization"), key);
            synchronized (backend) {
                response = new RequestResponse(0, backend.call(method, caller, params));
            }
        } catch (Backend.Fail fail) {
            response = new RequestResponse(fail.code, fail.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new RequestResponse(-500, "Lỗi máy chủ: " + e);
        }
        byte[] out = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The header is Base64 of RSA/ECB/PKCS1Padding over "email|uid" or "email|uid|id". */
    static Backend.Caller identify(String header, PrivateKey key) {
        if (header == null || header.trim().isEmpty() || header.equals("null")) {
            throw new Backend.Fail(401, "Thiếu thông tin xác thực");
        }
        String[] parts;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(header.trim()));
            parts = new String(plain, StandardCharsets.UTF_8).split("\\|", -1);
        } catch (Exception e) {
            throw new Backend.Fail(401, "Thông tin xác thực không hợp lệ");
        }
        if (parts.length < 2 || parts.length > 3 || parts[1].isEmpty()) {
            throw new Backend.Fail(401, "Thông tin xác thực không hợp lệ");
        }
        Long id = null;
        if (parts.length == 3) {
            try {
                id = Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                throw new Backend.Fail(401, "Thông tin xác thực không hợp lệ");
            }
        }
        String email = parts[0].isEmpty() || parts[0].equals("null") ? null : parts[0];
        return new Backend.Caller(email, parts[1], id);
    }
}
