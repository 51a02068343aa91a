/*
 * Stand-in for the shop's servers, which can't be had here: the /api/ methods,
 * ShopWS2.2's ProdottiRest and CarrelloRest (bodies in base64-reverse-base64),
 * imagesUploader.php, the picture-recognition service's upload and search, and
 * the images they hand out. One port, state in memory, products and game read
 * from a data file (stubs/shop.json). Each call served is logged in one line.
 *
 * By hand: java stubs/server/shopserver/ShopServer.java stubs/shop.json 8765
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {

	/** Two colours nearer than this are the same product. */
	private static final double MAX_COLOUR_DISTANCE = 80;

	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;
	private final List<Map<String, Object>> products;
	private final Map<String, Object> game;
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final Map<String, Set<String>> deviceTokens = new HashMap<String, Set<String>>();
	private final Map<String, String> wins = new HashMap<String, String>();
	private final List<Map<String, Object>> cartRows = new ArrayList<Map<String, Object>>();
	private final List<int[]> uploadedColours = new ArrayList<int[]>();
	private final List<byte[]> uploadedFiles = new ArrayList<byte[]>();

	@SuppressWarnings("unchecked")
	public ShopServer(String dataFile, int port) throws IOException {
		Map<String, Object> data = (Map<String, Object>) new Json(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).value();
		products = (List<Map<String, Object>>) (List<?>) data.get("products");
		game = (Map<String, Object>) data.get("game");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = new ShopServer(args.length > 0 ? args[0] : "stubs/shop.json", args.length > 1 ? Integer.parseInt(args[1]) : 8765);
		System.out.println("shop stand-in on http://127.0.0.1:" + server.port());
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String type = path.startsWith("/img/") ? "image/png" : path.startsWith("/uploads/") ? "image/jpeg"
				: path.startsWith("/ShopWS2.2/") || path.equals("/app/upload") ? "text/plain" : "application/json";
		StringBuilder call = new StringBuilder(path);
		Object answer;
		synchronized (this) {
			try {
				answer = route(exchange, path, body, base, call);
			} catch (RuntimeException e) {
				answer = null;
				call.append(" ").append(e);
			}
		}
		int status = answer == null ? 404 : 200;
		byte[] bytes = answer == null ? "not found".getBytes(StandardCharsets.UTF_8) : answer instanceof byte[] ? (byte[]) answer
				: (answer instanceof String ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
		String line = exchange.getRequestMethod() + " " + call + " -> " + status;
		log.add(line);
		System.out.println("[shop stand-in] " + line);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object route(HttpExchange exchange, String path, byte[] body, String base, StringBuilder call) throws IOException {
		if (path.equals("/api/")) {
			Map<String, String> form = form(body);
			call.append(" ").append(form);
			return api(form, base);
		}
		if (path.startsWith("/ShopWS2.2/")) {
			Map<String, String> form = form(body);
			Map<String, Object> input = asMap(new Json(decode(form.get("x"))).value());
			call.append(" ").append(form.get("method")).append(" ").append(input);
			return encode(Json.write(rest(form.get("method"), input, base)));
		}
		if (path.equals("/imagesUploader.php"))
			return upload(exchange.getRequestHeaders().getFirst("Content-Type"), body, base);
		if (path.equals("/app/upload"))
			return recognitionUpload(body);
		if (path.equals("/app/search"))
			return recognitionSearch(form(body).get("id"), base);
		if (path.startsWith("/img/"))
			return productImage(path.substring(5).replace(".png", ""));
		if (path.startsWith("/uploads/")) {
			int n = Integer.parseInt(path.substring(9));
			return n < uploadedFiles.size() ? uploadedFiles.get(n) : null;
		}
		return null;
	}

	// ---- /api/ ----

	private Object api(Map<String, String> form, String base) {
		String method = String.valueOf(form.get("method"));
		long now = System.currentTimeMillis() / 1000;
		switch (method) {
		case "sendMessage": {
			Map<String, Object> msg = new LinkedHashMap<String, Object>();
			msg.put("id", String.valueOf(messages.size() + 1));
			msg.put("id_mittente", form.get("uidFrom"));
			msg.put("id_destinatario", form.get("uidTo"));
			msg.put("messaggio", form.get("msg"));
			msg.put("time", String.valueOf(now));
			msg.put("letto", "0");
			msg.put("device_sent", form.containsKey("time") ? form.get("time") : String.valueOf(now));
			msg.put("device_read", "");
			messages.add(msg);
			return map("response", 1, "created_id", messages.size(), "time", String.valueOf(now));
		}
		case "getMessages": {
			List<Object> found = new ArrayList<Object>();
			long last = Long.parseLong(form.get("lastReadId"));
			String uid1 = form.get("uid1"), uid2 = form.get("uid2");
			for (Map<String, Object> msg : messages) {
				boolean between = uid1.equals(msg.get("id_mittente")) && uid2.equals(msg.get("id_destinatario"))
						|| uid2.equals(msg.get("id_mittente")) && uid1.equals(msg.get("id_destinatario"));
				if (between && Long.parseLong((String) msg.get("id")) > last) {
					Map<String, Object> row = new LinkedHashMap<String, Object>(msg);
					row.put("conversation_id", Math.min(Long.parseLong(uid1), Long.parseLong(uid2)) + "_" + Math.max(Long.parseLong(uid1), Long.parseLong(uid2)));
					row.put("last_in_conv", "0");
					found.add(row);
				}
			}
			if (!found.isEmpty())
				asMap(found.get(found.size() - 1)).put("last_in_conv", "1");
			return found;
		}
		case "readMessage": {
			long upTo = Long.parseLong(form.get("msg"));
			for (Map<String, Object> msg : messages) {
				if (form.get("uidFrom").equals(msg.get("id_destinatario")) && form.get("uidTo").equals(msg.get("id_mittente"))
						&& Long.parseLong((String) msg.get("id")) <= upTo && "0".equals(msg.get("letto"))) {
					msg.put("letto", String.valueOf(now));
					msg.put("device_read", String.valueOf(form.get("device")));
				}
			}
			return map("response", 1);
		}
		case "sendDeviceToken":
			deviceTokens.computeIfAbsent(form.get("user_id"), k -> new HashSet<String>()).add(form.get("DeviceToken"));
			return map("response", 1);
		case "removeDeviceToken":
			deviceTokens.getOrDefault(form.get("user_id"), new HashSet<String>()).remove(form.get("DeviceToken"));
			return map("response", 1);
		case "get_game": {
			if (game == null)
				return map("response", 0);
			Map<String, Object> answer = new LinkedHashMap<String, Object>(game);
			List<Object> gameProducts = new ArrayList<Object>();
			for (Object item : (List<?>) game.get("game_products")) {
				Map<String, Object> product = product(asMap(item).get("product_id"));
				gameProducts.add(map("product_id", product.get("id"), "product_img_path", base + "/img/" + product.get("id") + ".png",
						"product_name", product.get("nomeProdotto"), "product_description", product.get("descrizione"),
						"to_find", asMap(item).get("to_find"), "price", product.get("prezzo"), "winning_ord", asMap(item).get("winning_ord")));
			}
			answer.put("game_products", gameProducts);
			answer.put("response", 1);
			return answer;
		}
		case "game_won": {
			String key = form.get("game_id") + "/" + form.get("user_id");
			if (wins.containsKey(key))
				return map("response", 0, "error", "Hai gia' vinto questo gioco il " + wins.get(key));
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			wins.put(key, date);
			String code = "G" + form.get("game_id") + "U" + form.get("user_id") + "-" + Long.toString(Math.abs(key.hashCode() * 31L + System.nanoTime()) % 1679616, 36).toUpperCase();
			return map("response", 1, "discount_code", code, "won_date", date);
		}
		default:
			return map("response", 0, "error", "Metodo sconosciuto: " + method);
		}
	}

	// ---- ShopWS2.2 ----

	private Object rest(String method, Map<String, Object> input, String base) {
		String user = String.valueOf(input.get("id"));
		if ("getProductById".equals(method)) {
			Map<String, Object> product = product(input.get("idProdotto"));
			if (product == null)
				return map("status", "error", "message", "Prodotto " + input.get("idProdotto") + " non trovato");
			Map<String, Object> answer = new LinkedHashMap<String, Object>(product);
			answer.remove("colore");
			answer.put("img", base + "/img/" + product.get("id") + ".png");
			return answer;
		}
		if ("insertDeleteCarrello".equals(method)) {
			Map<String, Object> product = product(input.get("idProdotto"));
			Map<String, Object> row = asMap(new Json(String.valueOf(input.get("jsonCarrello"))).value());
			if (product == null)
				return map("status", "error", "message", "Prodotto non trovato");
			if ("insert".equals(input.get("operation"))) {
				row.put("id", cartRows.size() + 1);
				row.put("idCarrello", user);
				row.put("idUtente", user);
				cartRows.add(row);
				return map("status", "success");
			}
			for (Map<String, Object> old : cartRows) {
				if ("update".equals(input.get("operation")) && String.valueOf(old.get("id")).equals(String.valueOf(row.get("id")))
						&& user.equals(String.valueOf(old.get("idUtente")))) {
					old.put("quantita", row.get("quantita"));
					return map("status", "success");
				}
			}
			return map("status", "error", "message", "Riga del carrello non trovata");
		}
		if ("getCarrelloByUtente".equals(method)) {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> row : cartRows) {
				if (user.equals(String.valueOf(row.get("idUtente"))))
					rows.add(row);
			}
			return rows;
		}
		return map("status", "error", "message", "Metodo sconosciuto: " + method);
	}

	// ---- uploads and recognition ----

	private Object upload(String contentType, byte[] body, String base) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"userfile\"")) {
				String content = part.substring(headersEnd + 4, part.length() - 2);
				uploadedFiles.add(content.getBytes(StandardCharsets.ISO_8859_1));
				return map("response", 1, "url", base + "/uploads/" + (uploadedFiles.size() - 1));
			}
		}
		return map("response", 0, "error", "userfile mancante");
	}

	private Object recognitionUpload(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
		if (image == null)
			return null;
		long r = 0, g = 0, b = 0, n = (long) image.getWidth() * image.getHeight();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				r += (rgb >> 16) & 0xff;
				g += (rgb >> 8) & 0xff;
				b += rgb & 0xff;
			}
		}
		uploadedColours.add(new int[] { (int) (r / n), (int) (g / n), (int) (b / n) });
		return "up" + uploadedColours.size();
	}

	private Object recognitionSearch(String uploadId, String base) {
		int n = uploadId == null || !uploadId.startsWith("up") ? 0 : Integer.parseInt(uploadId.substring(2));
		if (n < 1 || n > uploadedColours.size())
			return null;
		int[] colour = uploadedColours.get(n - 1);
		Map<String, Object> best = null;
		double bestDistance = MAX_COLOUR_DISTANCE;
		for (Map<String, Object> product : products) {
			int rgb = Integer.parseInt(((String) product.get("colore")).substring(1), 16);
			double distance = Math.sqrt(Math.pow(colour[0] - (rgb >> 16 & 0xff), 2) + Math.pow(colour[1] - (rgb >> 8 & 0xff), 2) + Math.pow(colour[2] - (rgb & 0xff), 2));
			if (distance < bestDistance) {
				bestDistance = distance;
				best = product;
			}
		}
		List<Object> pictures = new ArrayList<Object>();
		if (best != null) {
			String img = base + "/img/" + best.get("id") + ".png";
			pictures.add(map("id", String.valueOf(best.get("id")), "uri", img, "width", 64, "height", 64, "tbwidth", 64, "tbheight", 64,
					"thumbUri", img, "title", best.get("nomeProdotto"), "description", best.get("descrizione")));
		}
		return map("pictures", pictures);
	}

	private byte[] productImage(String id) throws IOException {
		Map<String, Object> product = product(id);
		if (product == null)
			return null;
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(((String) product.get("colore")).substring(1), 16);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// ---- helpers ----

	private Map<String, Object> product(Object id) {
		for (Map<String, Object> product : products) {
			if (Json.write(product.get("id")).equals(String.valueOf(id).replace("\"", "")))
				return product;
		}
		return null;
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** The ShopWS2.2 encoding: base64, reversed, base64 again. */
	public static String encode(String json) {
		String step1 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(new StringBuilder(step1).reverse().toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String encoded) {
		String step1 = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		return new String(Base64.getDecoder().decode(new StringBuilder(step1).reverse().toString()), StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		return (Map<String, Object>) value;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		private final String text;
		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = text.charAt(at);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				at++;
				for (skip(); text.charAt(at) != '}'; skip()) {
					String key = (String) value();
					skip();
					at++; // ':'
					map.put(key, value());
					skip();
					if (text.charAt(at) == ',')
						at++;
				}
				at++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				at++;
				for (skip(); text.charAt(at) != ']'; skip()) {
					list.add(value());
					skip();
					if (text.charAt(at) == ',')
						at++;
				}
				at++;
				return list;
			}
			if (c == '"') {
				StringBuilder s = new StringBuilder();
				for (at++; text.charAt(at) != '"'; at++) {
					char ch = text.charAt(at);
					if (ch == '\\') {
						ch = text.charAt(++at);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
							at += 4;
						} else if ("nrtbf".indexOf(ch) >= 0) {
							ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
						}
					}
					s.append(ch);
				}
				at++;
				return s.toString();
			}
			int start = at;
			while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0)
				at++;
			String word = text.substring(start, at);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		private void skip() {
			while (at < text.length() && Character.isWhitespace(text.charAt(at)))
				at++;
		}

		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder s = new StringBuilder("{");
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
					s.append(s.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
				return s.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder s = new StringBuilder("[");
				for (Object item : (List<?>) value)
					s.append(s.length() > 1 ? "," : "").append(write(item));
				return s.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder s = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray())
					s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				return s.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}
