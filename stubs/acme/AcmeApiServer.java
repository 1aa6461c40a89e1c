// Stand-in for the Acme API server (the SDK maker's server, which can't be had here): a small
// working replacement on this machine, served by okhttp's MockWebServer on the loopback address.
// It checks the organisation, user and token of each call, answers 401 to a wrong token, keeps each
// posted record and image per user and answers with what it stored, and answers 503 while it is
// told to be unavailable.
package acme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class AcmeApiServer implements Closeable {

    private static final Pattern PATH = Pattern.compile("/v1/organizations/([^/]+)/users/([^/]+)/(validate|records|records/([^/]+)/media)");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> records = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> images = new ConcurrentHashMap<>();
    private volatile boolean unavailable;

    public AcmeApiServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The API's base URL, as BuildConfig.belnovel_api_url gives the real one. */
    public String baseUrl() {
        return server.url("/v1/").toString();
    }

    /** Adds the user, or gives a known user a new token. */
    public void setUser(String organization, String user, String token) {
        tokens.put(organization + "/" + user, token);
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    public List<JsonObject> records(String organization, String user) {
        return records.getOrDefault(organization + "/" + user, List.of());
    }

    public List<byte[]> images(String organization, String user) {
        return images.getOrDefault(organization + "/" + user, List.of());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse handle(RecordedRequest request) {
        if (unavailable) {
            return error(503, "unavailable");
        }
        Matcher path = PATH.matcher(request.getPath());
        if (!"POST".equals(request.getMethod()) || !path.matches()) {
            return error(404, "no such call");
        }
        String key = path.group(1) + "/" + path.group(2);
        String token = tokens.get(key);
        if (token == null) {
            return error(404, "no such organisation or user");
        }
        if (!token.equals(request.getHeader("X-Access-Token"))) {
            return error(401, "invalid token");
        }
        try {
            if (path.group(3).equals("validate")) {
                JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                return body.has("access_token") && token.equals(body.get("access_token").getAsString())
                        ? new MockResponse().setBody("{}") : error(401, "invalid token");
            }
            if (path.group(4) == null) {
                JsonObject record = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                if (!record.has("record_type") || !record.has("timestamp")) {
                    return error(422, "a record needs its record_type and timestamp");
                }
                record.addProperty("id", UUID.randomUUID().toString());
                records.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(record);
                JsonObject answer = new JsonObject();
                answer.add("record", record);
                return new MockResponse().setResponseCode(201).setBody(answer.toString());
            }
            String boundary = request.getHeader("Content-Type").replaceFirst(".*boundary=", "");
            try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
                MultipartReader.Part part = reader.nextPart();
                if (part == null) {
                    return error(422, "no image");
                }
                images.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(part.body().readByteArray());
            }
            JsonObject media = new JsonObject();
            String id = UUID.randomUUID().toString();
            media.addProperty("id", id);
            media.addProperty("url", server.url("/v1/media/" + id).toString());
            JsonObject answer = new JsonObject();
            answer.add("media", media);
            return new MockResponse().setResponseCode(201).setBody(answer.toString());
        } catch (IOException | RuntimeException e) {
            return error(400, String.valueOf(e.getMessage()));
        }
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new MockResponse().setResponseCode(code).setBody(body.toString());
    }
}
