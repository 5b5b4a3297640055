package com.valrenex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TokKnox API server, which can't be had here: a small working replacement that
 * answers the endpoints the app's requests call, with real state seeded from the JSON files in
 * stubs/server/data. It listens on the loopback address only.
 *
 * Each API is a POST to /NAME with a form (url-encoded or multipart); the reply is JSON with
 * "result" ("OK" or "ERROR"), "errorCode" and "errorMessage" beside the API's own fields. A session
 * is the cookie "sid" that login sets. Files are served by GET under /files/.
 *
 * Run: java ... com.valrenex.stubs.server.ApiServer [port] (default 8642, or -Dserver.port).
 */
public class ApiServer
{
	public static final int DEFAULT_PORT = 8642;

	/** An API's work: it reads the call and adds its fields to the reply, or throws ApiError. */
	public interface Handler
	{
		void handle(Call call, JsonObject reply) throws ApiError;
	}

	/** A refusal: the reply carries the code and message. */
	public static class ApiError extends Exception
	{
		final int code;

		public ApiError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/** One request: its form fields, uploaded files and the signed-in user, if any. */
	public static class Call
	{
		public final Map<String, List<String>> params = new LinkedHashMap<>();
		public final Map<String, Upload> files = new LinkedHashMap<>();
		public final HttpExchange exchange;
		public JsonObject user;
		String newSessionId;

		Call(HttpExchange exchange)
		{
			this.exchange = exchange;
		}

		/** @return The form field, or null. */
		public String param(String name)
		{
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** @return The form field; refuses the call without it. */
		public String required(String name) throws ApiError
		{
			String value = param(name);
			if (value == null || value.isEmpty())
				throw new ApiError(400, "Missing parameter " + name);
			return value;
		}

		public List<String> all(String name)
		{
			List<String> values = params.get(name);
			return values != null ? values : new ArrayList<String>();
		}

		/** @return The signed-in user; refuses the call without a session. */
		public JsonObject requireUser() throws ApiError
		{
			if (user == null)
				throw new ApiError(401, "Not signed in");
			return user;
		}

		/** Starts a session for the user: the reply sets its cookie. */
		public void signIn(ApiServer server, JsonObject user)
		{
			newSessionId = UUID.randomUUID().toString();
			server.sessions.put(newSessionId, user.get("id").getAsString());
		}

		/** Ends the call's session. */
		public void signOut(ApiServer server)
		{
			String sid = sessionId();
			if (sid != null)
				server.sessions.remove(sid);
		}

		String sessionId()
		{
			List<String> cookies = exchange.getRequestHeaders().get("Cookie");
			if (cookies == null)
				return null;
			for (String header : cookies)
				for (String cookie : header.split(";"))
				{
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("sid"))
						return pair[1];
				}
			return null;
		}
	}

	/** An uploaded file: its name and content. */
	public static class Upload
	{
		public final String fileName;
		public final String contentType;
		public final byte[] content;

		Upload(String fileName, String contentType, byte[] content)
		{
			this.fileName = fileName;
			this.contentType = contentType;
			this.content = content;
		}
	}

	public final Gson gson = new GsonBuilder().create();
	/** All state: the data files' top-level keys, merged. Handlers run one at a time on it. */
	public final JsonObject data = new JsonObject();
	/** Where files served under /files/ live: seeded ones and uploads. */
	public final File filesDir;
	final Map<String, String> sessions = new HashMap<>();
	private final Map<String, Handler> handlers = new HashMap<>();
	private final HttpServer http;

	public ApiServer(File dataDir, int port) throws IOException
	{
		File[] seeds = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(seeds);
		for (File seed : seeds)
			try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8))
			{
				merge(new JsonParser().parse(reader).getAsJsonObject());
			}
		filesDir = Files.createTempDirectory("stub-server-files").toFile();
		File seedFiles = new File(dataDir, "files");
		File[] seedList = seedFiles.listFiles();
		if (seedList != null)
			for (File f : seedList)
				Files.copy(f.toPath(), new File(filesDir, f.getName()).toPath());

		AuthApi.register(this);
		EventsApi.register(this);
		FeedApi.register(this);
		PostApi.register(this);
		SubscriptionsApi.register(this);
		AccountApi.register(this);
		MessagesApi.register(this);
		CalendarApi.register(this);
		UsersApi.register(this);

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
	}

	private void merge(JsonObject seed)
	{
		for (Map.Entry<String, JsonElement> entry : seed.entrySet())
		{
			JsonElement old = data.get(entry.getKey());
			if (old != null && old.isJsonArray() && entry.getValue().isJsonArray())
				old.getAsJsonArray().addAll(entry.getValue().getAsJsonArray());
			else
				data.add(entry.getKey(), entry.getValue());
		}
	}

	public void on(String apiName, Handler handler)
	{
		if (handlers.put(apiName, handler) != null)
			throw new IllegalStateException("Two handlers of " + apiName);
	}

	public ApiServer start()
	{
		http.start();
		return this;
	}

	public void stop()
	{
		http.stop(0);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	/** @return The array of that key in the state, made if missing. */
	public JsonArray list(String key)
	{
		if (!data.has(key))
			data.add(key, new JsonArray());
		return data.getAsJsonArray(key);
	}

	/** @return The element of the array whose "id" is that id, or null. */
	public JsonObject find(String key, String id)
	{
		for (JsonElement e : list(key))
			if (e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** @return The element of the array whose "id" is that id; refuses the call when there is none. */
	public JsonObject require(String key, String id) throws ApiError
	{
		JsonObject found = id != null ? find(key, id) : null;
		if (found == null)
			throw new ApiError(404, "Unknown " + key + " id " + id);
		return found;
	}

	/** Keeps an uploaded file under a new name, served under /files/. */
	public String store(Upload upload) throws IOException
	{
		String name = UUID.randomUUID() + "_" + (upload.fileName != null ? upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_") : "file");
		Files.write(new File(filesDir, name).toPath(), upload.content);
		return name;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/"))
			{
				serveFile(exchange, path.substring("/files/".length()));
				return;
			}
			Handler handler = handlers.get(path.substring(1));
			if (handler == null)
			{
				send(exchange, 404, "text/plain", ("No API " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Call call = new Call(exchange);
			parseForm(call);
			JsonObject reply = new JsonObject();
			synchronized (this)
			{
				String sid = call.sessionId();
				String userId = sid != null ? sessions.get(sid) : null;
				call.user = userId != null ? find("users", userId) : null;
				try
				{
					handler.handle(call, reply);
					reply.addProperty("result", "OK");
				}
				catch (ApiError e)
				{
					reply = new JsonObject();
					reply.addProperty("result", "ERROR");
					reply.addProperty("errorCode", e.code);
					reply.addProperty("errorMessage", e.getMessage());
				}
			}
			System.out.println("[server] " + path + " -> " + reply.get("result").getAsString());
			if (call.newSessionId != null)
				exchange.getResponseHeaders().add("Set-Cookie", "sid=" + call.newSessionId + "; Path=/; HttpOnly");
			send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException
	{
		File file = new File(filesDir, URLDecoder.decode(name, "UTF-8"));
		if (!file.getParentFile().equals(filesDir) || !file.isFile())
		{
			send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file.toPath());
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static void parseForm(Call call) throws IOException
	{
		byte[] body = readAll(call.exchange.getRequestBody());
		String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
		String query = call.exchange.getRequestURI().getRawQuery();
		if (query != null)
			parseUrlEncoded(call, query);
		if (type != null && type.startsWith("multipart/"))
			parseMultipart(call, body, type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", ""));
		else if (body.length > 0)
			parseUrlEncoded(call, new String(body, StandardCharsets.UTF_8));
	}

	private static void parseUrlEncoded(Call call, String form) throws IOException
	{
		for (String pair : form.split("&"))
		{
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			add(call, URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static void parseMultipart(Call call, byte[] body, String boundary)
	{
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0)
		{
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;	// CRLF
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			String contentType = null;
			for (String line : headers.split("\r\n"))
				if (line.toLowerCase().startsWith("content-type:"))
					contentType = line.substring("content-type:".length()).trim();
			if (fileName != null)
				call.files.put(name, new Upload(fileName, contentType, content));
			else
				add(call, name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String headerValue(String headers, String key)
	{
		String marker = " " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0)
			marker = ";" + key + "=\"";
		i = headers.indexOf(marker);
		if (i < 0)
			return null;
		int end = headers.indexOf('"', i + marker.length());
		return headers.substring(i + marker.length(), end);
	}

	private static void add(Call call, String name, String value)
	{
		List<String> values = call.params.get(name);
		if (values == null)
			call.params.put(name, values = new ArrayList<>());
		values.add(value);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", DEFAULT_PORT);
		File dataDir = new File(System.getProperty("server.data", "stubs/server/data"));
		ApiServer server = new ApiServer(dataDir, port).start();
		System.out.println("API server stand-in listening on port " + server.getPort());
	}
}
