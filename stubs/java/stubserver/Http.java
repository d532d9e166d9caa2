// Part of the stand-in servers (stands in for the web server software under the company's HTTP
// servers): a small HTTP/1.1 listener on 127.0.0.1, one request per connection. The JDK's HttpServer
// is not used because it rewrites response header names ("createdAt" -> "Createdat") and the app
// looks the profile image's createdAt header up by its exact name.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads one HTTP/1.1 request per connection, passes it to a Handler and writes the reply with
 * Connection: close. Unlike an HTTP/1.1 server, it never keeps a connection open for further
 * requests and reads a body only by Content-Length, so a chunked body is left unread. It also
 * sends the reason phrase "Error" for every status other than 200.
 */
class Http {

    interface Handler {
        void handle(Request request, Response response) throws Exception;
    }

    static class Request {
        String method;
        String path;
        String remoteAddress;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        /** A header's value, by case-insensitive name, or null. */
        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The body's fields, from a JSON object or an url-encoded form, whichever the Content-Type says. */
        Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            String text = new String(body, StandardCharsets.UTF_8);
            String type = header("Content-Type");
            if (type != null && type.contains("json")) {
                JsonElement json = new JsonParser().parse(text);
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        params.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
                    }
                }
            } else if (!text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            return params;
        }
    }

    static class Response {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        void json(int status, JsonObject json) {
            this.status = status;
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    static void start(int port, String name, final Handler handler) throws IOException {
        StubServers.listen(port, name, new StubServers.Connection() {
            @Override
            public void serve(Socket socket) {
                Http.serve(socket, handler);
            }
        });
    }

    private static void serve(Socket socket, Handler handler) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Request request = new Request();
            request.method = parts[0];
            request.path = parts.length > 1 ? parts[1] : "/";
            request.remoteAddress = socket.getInetAddress().getHostAddress();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // When a header name repeats, only its last value is kept, whereas HTTP/1.1
                    // lets a server join the values into one comma-separated list.
                    request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String length = request.header("Content-Length");
            if (length != null) {
                request.body = new byte[Integer.parseInt(length)];
                int read = 0;
                while (read < request.body.length) {
                    int n = in.read(request.body, read, request.body.length - read);
                    if (n < 0) {
                        throw new IOException("body cut short");
                    }
                    read += n;
                }
            }
            Response response = new Response();
            handler.handle(request, response);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            // client went away, or a request the handler cannot answer: the connection just closes
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decodes an url-encoded form field ("+" is a space). */
    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
