/*
 * Stand-in for the app's HTTP backend (SERVER_URL in the manifest, http://127.0.0.1:18080/).
 * A small server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, keeping its data in
 * memory. The app calls SERVER_URL + "api/" + the relative URL of an action file
 * (res/xml/action_*.xml) with the arguments form-encoded (UTF-8) in a POST, and reads
 * {"code":0,"success":true,"hasMore":false,"data":...}; an app-level error is HTTP 200 with a
 * non-zero code. It also serves the pictures it draws itself: avatars and plain colour squares.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public final class StandInServer implements HttpHandler {

	public static final int DEFAULT_PORT = 18080;

	public static final String CODE_PROPERTY_PREFIX = "standin.server.code.";

	private static final String API_PREFIX = "/api/";

	/** One store for the process, whichever ports serve it. */
	static final Store STORE = new Store();

	private static final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

	private final Actions actions = new Actions(STORE);
	private final int port;

	private StandInServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		if (!serve(port)) {
			System.out.println("Stand-in backend: port " + port + " is already in use");
			return;
		}
		System.out.println("Stand-in backend listening on http://127.0.0.1:" + port + "/ (API under /api/)");
	}

	/**
	 * Starts the server on the port, for tests. Calling it again for a port this process already
	 * serves, or for a port bound by someone else, returns without failing.
	 */
	public static synchronized void start(int port) {
		try {
			serve(port);
		} catch (IOException e) {
			throw new IllegalStateException("Stand-in backend could not start on port " + port, e);
		}
	}

	private static synchronized boolean serve(int port) throws IOException {
		if (servers.containsKey(port)) {
			return true;
		}
		System.setProperty("java.awt.headless", "true");
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", new StandInServer(port));
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stand-in-backend");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
		servers.put(port, server);
		return true;
	}

	/** Stops the server on the port, if this process serves it. The data stays. */
	public static synchronized void stop(int port) {
		HttpServer server = servers.remove(port);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The last verification code sent to a mobile number or email address, or null when none was
	 * sent. The stand-in SMS step only prints it on the console, and also keeps it as the system
	 * property CODE_PROPERTY_PREFIX + address, so that a test reads it whichever class loader
	 * loaded the server that sent it.
	 */
	public static String lastCode(String address) {
		return System.getProperty(CODE_PROPERTY_PREFIX + address);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(API_PREFIX)) {
				handleApi(exchange, path.substring(API_PREFIX.length()));
			} else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith(".png")) {
				handleImage(exchange, path.substring(1));
			} else {
				send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes("UTF-8"));
			}
		} finally {
			exchange.close();
		}
	}

	private void handleApi(HttpExchange exchange, String action) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), args);
		parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), args);
		JSONObject reply = new JSONObject();
		try {
			Actions.Result result = actions.run(action, args, baseUrl(exchange));
			if (result == null) {
				send(exchange, 404, "text/plain; charset=UTF-8", ("no action " + action).getBytes("UTF-8"));
				return;
			}
			reply.put("code", 0);
			reply.put("success", true);
			reply.put("hasMore", result.hasMore);
			reply.put("data", result.data);
		} catch (ApiError e) {
			reply.put("code", e.code);
			reply.put("success", false);
			reply.put("hasMore", false);
			reply.put("data", null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply.put("code", ApiError.SERVER_ERROR);
			reply.put("success", false);
			reply.put("hasMore", false);
			reply.put("data", null);
		}
		byte[] body = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect).getBytes("UTF-8");
		send(exchange, 200, "application/json; charset=UTF-8", body);
	}

	private String baseUrl(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host) + "/";
	}

	private static void parseForm(String form, Map<String, String> args) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			args.put(name, value);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ------------------------------------------------------------------ pictures

	/** image/solid/RRGGBB.png, or avatar/UID-VERSION.png. */
	private void handleImage(HttpExchange exchange, String path) throws IOException {
		BufferedImage image = null;
		if (path.startsWith("image/solid/")) {
			Color color = parseColor(path.substring("image/solid/".length(), path.length() - 4));
			if (color != null) {
				image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(color);
				g.fillRect(0, 0, 64, 64);
				g.dispose();
			}
		} else if (path.startsWith("avatar/")) {
			String name = path.substring("avatar/".length(), path.length() - 4);
			int dash = name.indexOf('-');
			Store.User user = null;
			try {
				synchronized (STORE) {
					user = STORE.users.get(Integer.parseInt(dash < 0 ? name : name.substring(0, dash)));
				}
			} catch (NumberFormatException e) {
				user = null;
			}
			if (user != null) {
				image = drawAvatar(user.avatarText, user.avatarColor, user.avatarBgColor, user.avatarBgImage);
			}
		}
		if (image == null) {
			send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes("UTF-8"));
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(exchange, 200, "image/png", out.toByteArray());
	}

	/** The avatar as the avatar editor sets it: the text in its colour over a colour or picture. */
	static BufferedImage drawAvatar(String text, String color, String bgColor, String bgImage) {
		int size = 240;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color background = parseColor(bgColor);
		g.setColor(background == null ? new Color(0x5fb0e6) : background);
		g.fillRect(0, 0, size, size);
		BufferedImage picture = bgImage == null || bgImage.isEmpty() ? null : readPicture(bgImage);
		if (picture != null) {
			g.drawImage(picture, 0, 0, size, size, null);
		}
		if (text != null && !text.isEmpty()) {
			try {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				Font font = new Font(Font.SANS_SERIF, Font.BOLD, text.length() > 2 ? 60 : 90);
				// A character the fonts of this machine cannot draw is left out, not drawn as a box.
				if (font.canDisplayUpTo(text) == -1) {
					g.setFont(font);
					Color foreground = parseColor(color);
					g.setColor(foreground == null ? Color.WHITE : foreground);
					FontMetrics metrics = g.getFontMetrics();
					g.drawString(text, (size - metrics.stringWidth(text)) / 2,
							(size - metrics.getHeight()) / 2 + metrics.getAscent());
				}
			} catch (Throwable t) {
				// No usable font on this machine: the avatar keeps its background only.
			}
		}
		g.dispose();
		return image;
	}

	private static BufferedImage readPicture(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			InputStream in = connection.getInputStream();
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** "#RRGGBB", "#AARRGGBB" or the same without "#"; null when it is none of these. */
	static Color parseColor(String value) {
		if (value == null) {
			return null;
		}
		String hex = value.startsWith("#") ? value.substring(1) : value;
		try {
			if (hex.length() == 6) {
				return new Color(Integer.parseInt(hex, 16));
			}
			if (hex.length() == 8) {
				return new Color((int) Long.parseLong(hex, 16), true);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}
}
