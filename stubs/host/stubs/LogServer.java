package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the log server's two-step upload: a POST of JSON to /api/post answers an Id and
 * the Url to put the log to; a PUT of the body to that Url stores it. Point LogPostImpl.apiUri at
 * getApiUri().
 */
public class LogServer extends StubHttpsServer {

    private final List<JSONObject> requests = new ArrayList<JSONObject>();
    private final Map<String, byte[]> logs = new ConcurrentHashMap<String, byte[]>();
    private final List<String> authorizations = new ArrayList<String>();

    public LogServer() throws Exception {
        super(0);
    }

    public String getApiUri() {
        return "https://localhost:" + getPort() + "/api/post";
    }

    /** The JSON bodies of the first-step requests, in order. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<JSONObject>(requests);
    }

    /** The Authorization header of every request, in order (null where none was sent). */
    public synchronized List<String> getAuthorizations() {
        return new ArrayList<String>(authorizations);
    }

    /** The log put under id, or null. */
    public byte[] getLog(String id) {
        return logs.get(id);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        synchronized (this) {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
        }
        try {
            if ("POST".equals(method) && "/api/post".equals(path)) {
                String id;
                synchronized (this) {
                    requests.add(new JSONObject(new String(body, "UTF-8")));
                    id = String.valueOf(requests.size());
                }
                JSONObject answer = new JSONObject();
                answer.put("Id", id);
                answer.put("Url", "https://localhost:" + getPort() + "/logs/" + id);
                answer(exchange, 200, answer.toString().getBytes("UTF-8"));
            } else if ("PUT".equals(method) && path.startsWith("/logs/")) {
                logs.put(path.substring("/logs/".length()), body);
                answer(exchange, 200, new byte[0]);
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            answer(exchange, 400, new byte[0]);
        }
    }
}
