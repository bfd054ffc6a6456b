// A stand-in for the ad server, an outside service: it answers the SDK's requests on localhost
// from an inventory file (stubs/ads.txt), for the tests and the example. JDK only.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class AdServerStub {

	private final HttpServer server;
	private final String base;
	// Impression URLs differ between servers, as their impression ids would
	private final long serverId = System.nanoTime();
	private final List<String[]> ads = new ArrayList<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	// Inventory: one ad a line, tab-separated: kind (icon, native, webview) title text #RRGGBB package (- for none)
	public AdServerStub(int port, File inventory) throws IOException {
		for (String line : Files.readAllLines(inventory.toPath())) {
			if (!line.isEmpty()) {
				ads.add(line.split("\t"));
			}
		}
		base = "http://localhost:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// Path and query of each request, in order
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		String type = "application/json";
		byte[] body;
		switch (exchange.getRequestURI().getPath()) {
		case "/appconf":
			body = bytes("{\"appconf_retry_interval\":2,\"icon_ad_conf\":"
				+ "{\"refresh_default\":30,\"refresh_min\":1,\"refresh_max\":60,\"max_num\":4}}");
			break;
		case "/ad/icon":
			body = bytes(adsJson(query, Arrays.asList("icon"), null));
			break;
		case "/ad/instream":
			// Nothing to serve is an empty answer, which the SDK reports as "No ads"
			body = bytes(adsJson(query, Arrays.asList("native", "webview"), query.get("positions").split(",")));
			break;
		case "/imp":
		case "/click":
		case "/install":
			body = bytes("{}");
			break;
		case "/image":
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics graphics = image.getGraphics();
			graphics.setColor(new Color(Integer.parseInt(query.get("color"), 16)));
			graphics.fillRect(0, 0, 48, 48);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			type = "image/png";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// count ads of the kinds, from line sequence*count of them, wrapping; one a position where positions are given
	private String adsJson(Map<String, String> query, List<String> kinds, String[] positions) {
		List<Integer> lines = new ArrayList<>();
		for (int i = 0; i < ads.size(); i++) {
			if (kinds.contains(ads.get(i)[0])) {
				lines.add(i);
			}
		}
		int count = Integer.parseInt(query.get("count"));
		if (positions != null) {
			count = Math.min(count, positions.length);
			if (lines.isEmpty()) {
				return "";
			}
		}
		int start = Integer.parseInt(query.get("sequence")) * count;
		StringBuilder json = new StringBuilder("{\"ads\":[");
		for (int i = 0; i < count && !lines.isEmpty(); i++) {
			int line = lines.get((start + i) % lines.size());
			String[] ad = ads.get(line);
			String color = ad[3].substring(1);
			json.append(i > 0 ? "," : "").append("{\"title\":\"").append(ad[1])
				.append("\",\"icon_url\":\"").append(base).append("image?color=").append(color)
				.append("\",\"redirect_url\":\"").append(base).append("click?id=").append(line)
				.append("\",\"imp_url\":\"").append(base).append("imp?id=").append(serverId).append('-').append(line)
				.append("\",\"package_name\":\"").append(ad[4].equals("-") ? "" : ad[4]).append('"');
			if (positions != null) {
				json.append(",\"position\":").append(positions[i]).append(",\"visual_format\":\"").append(ad[0])
					.append("\",\"text\":\"").append(ad[2]).append('"');
				if (ad[0].equals("webview")) {
					json.append(",\"html\":\"<body style='margin:0;background:#").append(color)
						.append("'><a href='").append(base).append("click?id=").append(line)
						.append("' style='color:#fff'><h2>").append(ad[1]).append("</h2></a></body>\"");
				}
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
