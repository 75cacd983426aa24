package vn.garrevel.dongdua.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import vn.garrevel.dongdua.DongDuaApp;

/**
 * One backend call: the params are posted as a UTF-8 form to the endpoint plus the method name,
 * with the headers added. The endpoint is DongDuaApp.ENDPOINT unless the system property
 * "dongdua.endpoint" names another. Null values are left out.
 */
public class RestClient {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final StringBuilder form = new StringBuilder();

    public void addHeader(String name, String value) {
        if (value != null) headers.put(name, value);
    }

    public void addParam(String name, Object value) {
        if (value == null) return;
        try {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the answer body. Throws when the server cannot be reached, answers a non-2xx code or
     * answers nothing, so the callers' JSON parsing always gets a body.
     */
    public String callAPI(String method) throws IOException {
        URL url = new URL(System.getProperty("dongdua.endpoint", DongDuaApp.ENDPOINT) + method);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> h : headers.entrySet())
                conn.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("Máy chủ trả về lỗi HTTP " + code + " (" + method + ")");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            if (body.size() == 0) throw new IOException("Máy chủ không trả lời (" + method + ")");
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
