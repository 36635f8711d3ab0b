// Stand-in for the check service, which is gone: it gives out GUIDs and flags the addresses it is given.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public class CheckService {

	final Set<String> guids = ConcurrentHashMap.newKeySet();
	final HttpServer server;

	public static void main(String[] args) throws IOException {
		new CheckService(Integer.parseInt(args[0]), List.of(args).subList(1, args.length));
	}

	// Answers create/<platform>?version=V and <GUID>/vpncheck/<uuid>?playername=N&address=A
	CheckService(int port, List<String> flagged) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String guid = exchange.getRequestURI().getPath().split("/")[1];
			String response = "";
			int status = 200;
			if (guid.equals("create")) {
				guid = UUID.randomUUID().toString();
				guids.add(guid);
				response = "\"GUID\":\"" + guid + "\"";
			} else if (guids.contains(guid)) {
				String address = exchange.getRequestURI().getRawQuery().replaceAll(".*address=", "");
				response = "\"proxy\":" + flagged.contains(URLDecoder.decode(address, StandardCharsets.UTF_8));
			} else {
				status = 403;
			}
			String answer = "{\"system\":{\"status\":" + status + "},\"response\":{" + response + "}}";
			System.out.println(exchange.getRequestURI() + " -> " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
}
