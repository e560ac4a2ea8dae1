package statistics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the game's statistics server, which is not rebuilt here: it takes the POST on
 * 127.0.0.1, prints the JSON it got and answers 200 with that JSON.
 */
public class StatisticsServer {
	public static final String PATH = "/index.php/index/Index/app_msg";

	/** Starts the server on a free port and returns the URL to post to. */
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, exchange -> {
			byte[] json = exchange.getRequestBody().readAllBytes();
			System.out.println("statistics server received: " + new String(json, "UTF-8"));
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}
}
