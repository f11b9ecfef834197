/*
 * Stand-in for the app's backend, which can't be had here: a small in-memory server on a loopback
 * port. The app reaches it through the JVM proxy settings (http.proxyHost/https.proxyHost), so its
 * URLs stay as written; https arrives as CONNECT and is served with the key store beside this
 * folder. Every host shares one store. Replies are {"status","msg","datas":[...]}.
 */
package com.prideren.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {
    /** One endpoint: answers a request with the reply's body. */
    public interface Handler {
        String handle(Request request) throws Exception;
    }

    /** A request as the app sent it: parameters from the query and the form, JSON or multipart body. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, List<byte[]>> files = new LinkedHashMap<>();
        public JSONObject json;

        /** A parameter by name, whatever its case; null when absent. */
        public String get(String name) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            if (json != null) {
                for (String key : json.keySet()) {
                    if (key.equalsIgnoreCase(name)) {
                        return json.getString(key);
                    }
                }
            }
            return null;
        }

        public int getInt(String name) {
            String value = get(name);
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        }

        /** The uploaded files whose field name starts with the given name, whatever its case. */
        public List<byte[]> files(String prefix) {
            List<byte[]> list = new ArrayList<>();
            for (Map.Entry<String, List<byte[]>> e : files.entrySet()) {
                if (e.getKey().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                    list.addAll(e.getValue());
                }
            }
            return list;
        }
    }

    public final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, byte[]> fileStore = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private ServerSocket serverSocket;
    private SSLContext sslContext;

    public StubServer() {
        AccountApi.register(this);
        BandApi.register(this);
        SocialApi.register(this);
        TrackApi.register(this);
        WeightApi.register(this);
        ProfileApi.register(this);
    }

    /** Registers a handler for a path such as "user/Login.aspx" on any host. */
    public void on(String path, Handler handler) {
        handlers.put(path.toLowerCase(Locale.ROOT), handler);
    }

    /** Starts the server and points the JVM's http and https proxies at it. */
    public StubServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/server/stub.p12"))) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stubpass".toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
        String port = String.valueOf(serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Keeps an uploaded file and returns the URL that serves it back. */
    public String keepFile(byte[] data, String suffix) {
        String name = java.util.UUID.randomUUID() + suffix;
        fileStore.put(name, data);
        return "http://files.stub.example/files/" + name;
    }

    public static String reply(int status, String msg, Object... datas) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", status);
        reply.put("msg", msg);
        JSONArray array = new JSONArray();
        for (Object data : datas) {
            array.add(data);
        }
        reply.put("datas", array);
        return reply.toJSONString();
    }

    public static String replyList(int status, String msg, List<?> datas) {
        return reply(status, msg, datas.toArray());
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                socket.close();
                return;
            }
            String host = null;
            if (requestLine.startsWith("CONNECT ")) {
                host = requestLine.split(" ")[1].split(":")[0];
                while (!readLine(in).isEmpty()) {
                    // proxy headers
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // A proxy would relay the CONNECT tunnel to the named host; here TLS ends in this
                // process with the stub.p12 key, so the app reaches the handlers only if it
                // accepts that certificate.
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                requestLine = readLine(in);
            }
            answer(requestLine, host, in, out);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void answer(String requestLine, String connectHost, InputStream in, OutputStream out) throws Exception {
        String[] parts = requestLine.split(" ");
        Request request = new Request();
        request.method = parts[0];
        String target = parts[1];
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = target.substring(target.indexOf("//") + 2);
            request.host = target.contains("/") ? target.substring(0, target.indexOf('/')) : target;
            target = target.contains("/") ? target.substring(target.indexOf('/')) : "/";
        } else {
            request.host = connectHost != null ? connectHost : headers.get("host");
        }
        int question = target.indexOf('?');
        request.path = question < 0 ? target : target.substring(0, question);
        if (question >= 0) {
            parseForm(target.substring(question + 1), request.params);
        }
        byte[] body = readBody(in, headers);
        String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
        if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.trim().startsWith("{")) {
                request.json = JSON.parseObject(text);
            } else {
                parseForm(text, request.params);
            }
        }
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] payload;
        String key = request.path.replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
        if (key.startsWith("files/") && fileStore.containsKey(key.substring(6))) {
            payload = fileStore.get(key.substring(6));
            contentType = "application/octet-stream";
        } else if (handlers.containsKey(key)) {
            payload = handlers.get(key).handle(request).getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            payload = reply(0, "no such page: " + request.path).getBytes(StandardCharsets.UTF_8);
        }
        // One request per connection: the reply always closes it, where HTTP/1.1 would otherwise
        // keep the connection open for further requests.
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + payload.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
        out.flush();
    }

    /** Form text: split on '&' and the first '=', each value URL-decoded as a form server does. */
    static void parseForm(String text, Map<String, String> params) {
        // Names are not URL-decoded, and a pair without '=' or with an empty name is dropped; form
        // encoding decodes names too and reads a bare name as one with an empty value.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = java.net.URLDecoder.decode(value, "UTF-8");
                } catch (Exception raw) {
                    // a bare % in a value the app sent unencoded: kept as it came
                }
                params.put(pair.substring(0, eq), value);
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                if (!request.files.containsKey(name.group(1))) {
                    request.files.put(name.group(1), new ArrayList<byte[]>());
                }
                request.files.get(name.group(1)).add(bytes);
            } else {
                request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            // After the zero-size chunk only one line is read, so trailer fields, which HTTP
            // allows there, are not taken as headers.
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                body.write(readFully(in, size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(readFully(in, Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(data, read, size - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
