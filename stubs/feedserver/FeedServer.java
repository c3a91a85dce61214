// Stand-in for the news feed server: serves GET /feed from a JSON file of cue groups, ranking each group within its
// context by similarity ("context_rank") and counting the groups of each context ("context_ranks") on every request.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FeedServer {

    protected HttpServer server;

    public FeedServer(int port, final String feedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 404;
                String body = "not found";
                if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/feed")) {
                    try {
                        body = feed(feedFile);
                        status = 200;
                        exchange.getResponseHeaders().set("Content-Type", "application/json");
                    } catch (JSONException je) {
                        status = 500;
                        body = "bad feed file: " + je.getMessage();
                    }
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected static String feed(String feedFile) throws IOException, JSONException {
        JSONArray groups = new JSONArray(new String(Files.readAllBytes(Paths.get(feedFile)), StandardCharsets.UTF_8));
        JSONObject contextRanks = new JSONObject();
        for (int x = 0; x < groups.length(); x++) {
            JSONObject group = groups.getJSONObject(x);
            String context = context(group);
            int rank = 0;
            for (int y = 0; y < groups.length(); y++) {
                JSONObject other = groups.getJSONObject(y);
                double difference = other.getDouble("similarity") - group.getDouble("similarity");
                if (context(other).equals(context) && (difference > 0 || difference == 0 && y < x)) {
                    rank++;
                }
            }
            group.put("context_rank", rank);
            contextRanks.put(context, contextRanks.optInt(context) + 1);
        }
        return new JSONObject().put("context_ranks", contextRanks).put("stories", groups).toString();
    }

    protected static String context(JSONObject group) throws JSONException {
        JSONArray contexts = group.optJSONArray("context");
        return contexts != null && contexts.length() > 0 ? contexts.getJSONObject(0).getString("context") : "news";
    }
}
