// A stand-in for the ad server, an outside service: it answers the SDK's requests on localhost
// from an inventory file (stubs/ads.txt), for the tests and the example. JDK only.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class AdServerStub {

	private final HttpServer server;
	private final String base;
	// Impression URLs differ between servers, as their impression ids would
	private final long serverId = System.nanoTime();
	// One ad a line, tab-separated: kind (icon, native, webview) title text #RRGGBB package (- for none)
	private final List<String[]> ads = new ArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public AdServerStub(int port, File inventory) throws IOException {
		for (String line : Files.readAllLines(inventory.toPath())) {
			ads.add(line.split("\t"));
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
		return requests;
	}

	// JSON answers, but image: a PNG of its color; imp, install and others get {}
	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], StandardCharsets.UTF_8));
		}
		String path = uri.getPath();
		String json = path.equals("/appconf") ? "{\"appconf_retry_interval\":2,\"icon_ad_conf\":"
				+ "{\"refresh_default\":30,\"refresh_min\":1,\"refresh_max\":60,\"max_num\":4}}"
			: path.equals("/ad/icon") ? ads(query, "icon", null)
			: path.equals("/ad/instream") ? ads(query, "native webview", query.get("positions").split(",")) : "{}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		if (path.equals("/image")) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 48 * 48; i++) {
				image.setRGB(i % 48, i / 48, Integer.parseInt(query.get("color"), 16));
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// count ads of the kinds from line sequence*count of them, wrapping; in-stream ads take the positions in turn
	private String ads(Map<String, String> query, String kinds, String[] positions) {
		List<Integer> lines = new ArrayList<>();
		for (int i = 0; i < ads.size(); i++) {
			if (kinds.contains(ads.get(i)[0])) {
				lines.add(i);
			}
		}
		if (positions != null && lines.isEmpty()) {
			return ""; // the SDK reads an empty in-stream answer as "No ads"
		}
		int count = Integer.parseInt(query.get("count"));
		count = (positions == null) ? count : Math.min(count, positions.length);
		List<String> json = new ArrayList<>();
		for (int i = 0; i < count && !lines.isEmpty(); i++) {
			int line = lines.get((Integer.parseInt(query.get("sequence")) * count + i) % lines.size());
			String[] ad = ads.get(line);
			String click = base + "click?id=" + line;
			String fields = String.format("\"title\":\"%s\",\"icon_url\":\"%simage?color=%s\",\"redirect_url\":\"%s\","
				+ "\"imp_url\":\"%simp?id=%d-%d\",\"package_name\":\"%s\"",
				ad[1], base, ad[3].substring(1), click, base, serverId, line, ad[4].equals("-") ? "" : ad[4]);
			if (positions != null) {
				fields += String.format(",\"position\":%s,\"visual_format\":\"%s\",\"text\":\"%s\"", positions[i], ad[0], ad[2]);
			}
			if (ad[0].equals("webview")) {
				fields += String.format(",\"html\":\"<body bgcolor='%s'><a href='%s' style='color:#fff'>%s</a>\"", ad[3], click, ad[1]);
			}
			json.add("{" + fields + "}");
		}
		return "{\"ads\":[" + String.join(",", json) + "]}";
	}
}
