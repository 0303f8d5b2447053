/* The project's replacement for the backend (stubs/server): one request's fields (query, form-urlencoded or multipart) and its user. */
package com.valrirex.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Req {
	public final Server server;
	public final String path;
	final Map<String, String> fields = new HashMap<String, String>();
	final List<Part> parts = new ArrayList<Part>();

	static class Part {
		String name, filename;
		byte[] data;
	}

	public Req(Server server, String path, String query, String contentType, InputStream body) throws IOException {
		this.server = server;
		this.path = path;
		form(query);
		byte[] b = read(body);
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
			multipart(b, contentType);
		else if (b.length > 0)
			form(new String(b, StandardCharsets.UTF_8));
	}

	/** The field, null when absent. */
	public String s(String k) {
		return fields.get(k);
	}

	/** The field as an int, 0 when absent or no number. */
	public int i(String k) {
		return (int) l(k);
	}

	public long l(String k) {
		return (long) d(k);
	}

	public double d(String k) {
		String v = s(k);
		try {
			return v == null ? 0 : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The first uploaded file of that multipart field, null when none. */
	public byte[] file(String k) {
		Part p = part(k);
		return p == null ? null : p.data;
	}

	/** The extension of the uploaded file's name ("jpg" when it has none). */
	public String ext(String k) {
		Part p = part(k);
		String n = p == null || p.filename == null ? "" : p.filename;
		int dot = n.lastIndexOf('.');
		return dot < 0 || dot == n.length() - 1 ? "jpg" : n.substring(dot + 1).toLowerCase();
	}

	/** Every uploaded file, in the order sent. */
	public List<byte[]> files() {
		List<byte[]> l = new ArrayList<byte[]>();
		for (Part p : parts)
			l.add(p.data);
		return l;
	}

	/** The user of the request's token; status 2 when it is unknown. */
	public Store.User me() throws ApiError {
		Store.User u = server.store.userByToken(s("token"));
		if (u == null)
			throw new ApiError(2, "请重新登录");
		u.lastActive = server.store.now();
		return u;
	}

	Part part(String k) {
		for (Part p : parts)
			if (k.equals(p.name))
				return p;
		return null;
	}

	void form(String s) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			if (!k.isEmpty())
				fields.put(dec(k), eq < 0 ? "" : dec(kv.substring(eq + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			o.write(buf, 0, n);
		return o.toByteArray();
	}

	/** Splits a multipart/form-data body: text parts become fields, parts with a filename become files. */
	void multipart(byte[] b, String contentType) {
		String boundary = param(contentType, "boundary");
		if (boundary == null)
			return;
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, sep, 0);
		while (at >= 0) {
			int start = at + sep.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				break;
			start += 2; // CRLF after the boundary
			int next = indexOf(b, sep, start);
			if (next < 0)
				break;
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2; // CRLF before the boundary
			byte[] data = new byte[Math.max(0, end - headEnd - 4)];
			System.arraycopy(b, headEnd + 4, data, 0, data.length);
			String disposition = null;
			for (String h : head.split("\r\n"))
				if (h.toLowerCase().startsWith("content-disposition:"))
					disposition = h;
			String name = disposition == null ? null : param(disposition, "name");
			String filename = disposition == null ? null : param(disposition, "filename");
			if (name != null) {
				if (filename == null)
					fields.put(name, new String(data, StandardCharsets.UTF_8));
				else {
					Part p = new Part();
					p.name = name;
					p.filename = filename;
					p.data = data;
					parts.add(p);
				}
			}
			at = next;
		}
	}

	/** The value of `key=value` or `key="value"` in a header. */
	static String param(String header, String key) {
		for (String s : header.split(";")) {
			s = s.trim();
			if (s.toLowerCase().startsWith(key + "=")) {
				String v = s.substring(key.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	static int indexOf(byte[] b, byte[] p, int from) {
		outer: for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (b[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
