/* The project's replacement for the backend (stubs/server): one small in-memory HTTP server on 127.0.0.1 that answers
 * every /api path on any host, serves uploads at /files/<name> and the terms page, and runs the IM service (/im/*)
 * and the push queue (/push/poll) that the SDK stand-ins call.
 *
 * Envelope of every /api answer: {"status":int,"msg":"...","data":...}
 *   0  success (data = the handler's value)
 *   1  failure; msg is the Chinese text the app shows
 *   2  unknown or expired token ("请重新登录")
 *   15 no more data (feeds)
 * /im/* and /push/poll answer the JSON value itself, or HTTP 400 with a text body. */
package com.valrirex.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {
	static volatile Server current;
	public final Store store = new Store(this);
	public final Im im = new Im(this);
	public final Push push = new Push();
	final Map<String, Api> routes = new HashMap<String, Api>();
	final Map<String, Api> raws = new HashMap<String, Api>();
	HttpServer http;

	/** Starts a server on 127.0.0.1 (port 0 = a free port). */
	public static Server start(int port) {
		Server s = new Server();
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Accounts.register(s);
		Friends.register(s);
		s.im.register(s);
		s.push.register(s);
		Rooms.register(s);
		Shows.register(s);
		s.http.createContext("/", s::serve);
		s.http.start();
		current = s;
		return s;
	}

	public static Server current() {
		return current;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		if (current == this)
			current = null;
	}

	/** A JSON path of /api, answered in the envelope. */
	public void route(String path, Api api) {
		routes.put(path, api);
	}

	/** A path that answers its value as is (IM service, push). */
	void raw(String path, Api api) {
		raws.put(path, api);
	}

	void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] file = path.startsWith("/files/") ? store.files.get(path.substring(7)) : null;
			if (file != null)
				send(ex, 200, type(path), file);
			else if (path.equals("/api/login/terms.html"))
				send(ex, 200, "text/html; charset=utf-8", TERMS.getBytes(StandardCharsets.UTF_8));
			else if (raws.containsKey(path) || routes.containsKey(path)) {
				Req r = new Req(this, path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
				if (raws.containsKey(path))
					synchronized (this) {
						try {
							send(ex, 200, "application/json; charset=utf-8", JSON.toJSONBytes(raws.get(path).handle(r), SerializerFeature.DisableCircularReferenceDetect));
						} catch (ApiError e) {
							send(ex, 400, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
						}
					}
				else
					send(ex, 200, "application/json; charset=utf-8", JSON.toJSONBytes(envelope(routes.get(path), r), SerializerFeature.DisableCircularReferenceDetect));
			} else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	synchronized JSONObject envelope(Api api, Req r) {
		JSONObject o = new JSONObject(true);
		try {
			String token = r.s("token");
			if (token != null && store.userByToken(token) == null)
				throw new ApiError(2, "请重新登录");
			Object data = api.handle(r);
			o.put("status", 0);
			o.put("msg", "成功");
			o.put("data", data);
		} catch (ApiError e) {
			o.put("status", e.status);
			o.put("msg", e.getMessage());
		}
		return o;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "gif":
			return "image/gif";
		case "webp":
			return "image/webp";
		case "amr":
			return "audio/amr";
		case "mp3":
			return "audio/mpeg";
		case "aac":
		case "m4a":
			return "audio/mp4";
		case "wav":
			return "audio/wav";
		default:
			return "application/octet-stream";
		}
	}

	static final String TERMS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>服务条款</title></head><body>"
			+ "<h3>服务条款</h3>"
			+ "<p>1. 注册即表示您同意遵守本条款，并对账号下的一切行为负责。</p>"
			+ "<p>2. 请勿在聊天室、私聊和动态中发布违法、广告、骚扰或侵犯他人权益的内容。</p>"
			+ "<p>3. 您的座位信息仅在您选择公开时向同车乘客显示；我们不会向第三方提供您的手机号。</p>"
			+ "<p>4. 我们可能根据需要修改本条款，修改后的条款在本页公布后生效。</p>"
			+ "</body></html>";

	public static void main(String[] args) {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("server at " + s.url());
	}
}
