// Stand-in for the Arduino weather station (a device): answers HTTP on ADDRESS:10001 with
// {"meteo":{...}}, the key=value lines of READINGS_FILE, read afresh for each request.
// Run: java stubs/MeteoStation.java ADDRESS READINGS_FILE
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class MeteoStation {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], 10001), 0);
		server.createContext("/", exchange -> {
			StringBuilder json = new StringBuilder();
			for (String line : Files.readAllLines(Path.of(args[1]))) {
				int eq = line.indexOf('=');
				if (eq > 0)
					json.append(json.length() == 0 ? "" : ",").append('"').append(line.substring(0, eq).trim())
							.append("\":\"").append(line.substring(eq + 1).trim()).append('"');
			}
			byte[] body = ("{\"meteo\":{" + json + "}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			System.out.println("served " + exchange.getRequestMethod() + " from " + exchange.getRemoteAddress());
		});
		server.start();
		System.out.println("listening on " + args[0] + ":10001");
	}
}
