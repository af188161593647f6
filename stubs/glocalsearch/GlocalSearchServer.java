// Stand-in for the web local-search service (GET /uds/GlocalSearch?hl=&q=&near=(lat,lng)&v=1.0)
// that VoiceControlFragment.getLatAndLngByPlace asks for a place's coordinates. It searches the
// places of places.tsv beside this file (name, address lines, lat, lng; tab-separated): a place
// matches when its name or address holds every word of q; given near, the nearest comes first.
package glocalsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the public service, which takes hl as the result language and v as the protocol version,
 * this stub stores both in the query map but never reads them, so only q and near change which
 * places come back and in what order.
 */
public class GlocalSearchServer {
	private final List<String[]> places = new ArrayList<String[]>();
	private final HttpServer server;

	/** Serves the places of data on a free port of 127.0.0.1. */
	public GlocalSearchServer(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath())) {
			places.add(line.split("\t"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/uds/GlocalSearch", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/uds/GlocalSearch";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(nameAndValue[0], URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", "UTF-8"));
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] place : places) {
			String text = String.join(" ", Arrays.copyOf(place, place.length - 2)).toLowerCase();
			boolean all = true;
			for (String word : query.get("q").toLowerCase().split("\\s+")) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(place);
			}
		}
		if (query.containsKey("near")) {
			String[] near = query.get("near").replaceAll("[()]", "").split(",");
			double lat = Double.parseDouble(near[0]);
			double lng = Double.parseDouble(near[1]);
			double lngScale = Math.cos(Math.toRadians(lat));
			found.sort(Comparator.comparingDouble(place -> Math.hypot(Double.parseDouble(place[place.length - 2]) - lat,
					(Double.parseDouble(place[place.length - 1]) - lng) * lngScale)));
		}

		byte[] body;
		try {
			JSONArray results = new JSONArray();
			for (String[] place : found) {
				results.put(new JSONObject().put("titleNoFormatting", place[0])
						.put("addressLines", new JSONArray(Arrays.asList(place).subList(1, place.length - 2)))
						.put("lat", place[place.length - 2]).put("lng", place[place.length - 1]));
			}
			body = new JSONObject().put("responseData", new JSONObject().put("results", results)).toString()
					.getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
