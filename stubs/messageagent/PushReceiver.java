package messageagent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MessageAgent push receiver (outside server that can't be had). It answers POST
 * /MessageAgent/pushmessage with {"errorcode":N}: 0 when the body is a JSON message with a sender
 * system (sendBussiness), a title, a content (context) and at least one user id; 1 when the body is
 * not a JSON object; 2 when one of those fields is missing. Accepted messages are kept in memory.
 * Other paths answer 404. main() starts it on 127.0.0.1:8080 and runs pushMessage.PushMessageDemo.
 */
public class PushReceiver {
	public static final String PATH = "/MessageAgent/pushmessage";
	public final List<JSONObject> accepted = new ArrayList<JSONObject>();
	private final HttpServer server;

	public PushReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (!PATH.equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] answer = ("{\"errorcode\":" + check(body) + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, answer.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(answer);
		}
	}

	private synchronized int check(String body) {
		JSONObject message;
		try {
			message = JSONObject.parseObject(body);
		} catch (RuntimeException e) {
			return 1;
		}
		if (message == null) return 1;
		JSONArray userids = message.getJSONArray("userids");
		for (String key : new String[] { "sendBussiness", "title", "context" }) {
			if (message.getString(key) == null || message.getString(key).isEmpty()) return 2;
		}
		if (userids == null || userids.isEmpty()) return 2;
		accepted.add(message);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		PushReceiver receiver = new PushReceiver(8080);
		try {
			pushMessage.PushMessageDemo.main(args);
			System.out.println("receiver stand-in holds " + receiver.accepted.size() + " message(s)");
		} finally {
			receiver.stop();
		}
	}
}
