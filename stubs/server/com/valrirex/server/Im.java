/* The project's replacement for the backend (stubs/server): the IM service that the LeanCloud stand-in calls
 * (clients, conversations with members and attributes, message history, an inbox per client id). */
package com.valrirex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Im {
	/** The pseudo client that sends the server's own messages (votes). */
	public static final String TESTUSER = "testuser";
	final Server server;
	final Map<String, JSONObject> conversations = new LinkedHashMap<String, JSONObject>();
	final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();
	final Map<String, Long> lastSeen = new HashMap<String, Long>();
	int lastMessage;

	Im(Server server) {
		this.server = server;
	}

	public synchronized String createConversation(List<String> members, String name, JSONObject attrs, boolean isTransient) {
		String id = server.store.hex(12);
		JSONObject c = new JSONObject(true);
		c.put("objectId", id);
		c.put("name", name);
		c.put("members", new JSONArray(new ArrayList<Object>(new java.util.LinkedHashSet<String>(members))));
		c.put("attributes", attrs == null ? new JSONObject() : attrs);
		c.put("transient", isTransient);
		conversations.put(id, c);
		messages.put(id, new ArrayList<JSONObject>());
		return id;
	}

	/** The live conversation (its members and attributes may be changed), null if unknown. */
	public synchronized JSONObject conversation(String id) {
		return id == null ? null : conversations.get(id);
	}

	public synchronized void addMember(String id, String clientId) {
		JSONArray m = conversation(id).getJSONArray("members");
		if (!m.contains(clientId))
			m.add(clientId);
	}

	public synchronized void removeMember(String id, String clientId) {
		conversation(id).getJSONArray("members").remove(clientId);
	}

	/** Stores a message from `from` and puts {conversation, message} into every other member's inbox. */
	public synchronized JSONObject send(String id, String from, JSONObject msg) {
		JSONObject c = conversation(id);
		JSONObject m = new JSONObject(true);
		m.put("messageId", String.valueOf(++lastMessage));
		m.put("conversationId", id);
		m.put("from", from);
		m.put("timestamp", System.currentTimeMillis());
		m.put("type", msg.getString("type") == null ? "text" : msg.getString("type"));
		m.put("text", msg.getString("text"));
		m.put("attrs", msg.getJSONObject("attrs") == null ? new JSONObject() : msg.getJSONObject("attrs"));
		m.put("fileUrl", msg.getString("fileUrl"));
		m.put("duration", msg.getDoubleValue("duration"));
		messages.get(id).add(m);
		for (Object member : c.getJSONArray("members"))
			if (!member.equals(from)) {
				JSONObject item = new JSONObject(true);
				item.put("conversation", c);
				item.put("message", m);
				inbox(String.valueOf(member)).add(item);
			}
		return m;
	}

	/** Whether the client has called the service in the last minute (its client polls while open). */
	public synchronized boolean isOpen(String clientId) {
		Long t = clientId == null ? null : lastSeen.get(clientId);
		return t != null && System.currentTimeMillis() - t < 60000;
	}

	List<JSONObject> inbox(String clientId) {
		List<JSONObject> l = inboxes.get(clientId);
		if (l == null)
			inboxes.put(clientId, l = new ArrayList<JSONObject>());
		return l;
	}

	JSONObject member(Req r, boolean mustBeMember) throws ApiError {
		JSONObject c = conversation(r.s("id"));
		if (c == null)
			throw new ApiError("no such conversation");
		if (mustBeMember && !c.getJSONArray("members").contains(r.s("clientId")) && !TESTUSER.equals(r.s("clientId")))
			throw new ApiError("not a member");
		return c;
	}

	static boolean same(JSONObject a, JSONObject b) {
		if (!a.keySet().equals(b.keySet()))
			return false;
		for (String k : a.keySet())
			if (!String.valueOf(a.get(k)).equals(String.valueOf(b.get(k))))
				return false;
		return true;
	}

	synchronized JSONArray query(String client, JSONObject where, int limit) {
		JSONArray out = new JSONArray();
		for (JSONObject c : conversations.values()) {
			if (out.size() >= limit)
				break;
			JSONArray members = c.getJSONArray("members");
			boolean ok = true;
			for (String k : where.keySet()) {
				Object v = where.get(k);
				if (k.equals("objectId"))
					ok &= c.getString("objectId").equals(v);
				else if (k.equals("m")) {
					Set<Object> want = new HashSet<Object>((JSONArray) v);
					ok &= members.containsAll(want);
					if (where.getBooleanValue("mExact")) {
						want.add(client);
						ok &= new HashSet<Object>(members).equals(want);
					}
				} else if (k.startsWith("attr."))
					ok &= String.valueOf(c.getJSONObject("attributes").get(k.substring(5))).equals(String.valueOf(v));
			}
			if (ok)
				out.add(c);
		}
		return out;
	}

	void register(Server server) {
		server.raw("/im/open", r -> {
			seen(r);
			JSONObject o = new JSONObject();
			o.put("ok", true);
			return o;
		});
		server.raw("/im/create", r -> {
			String client = seen(r);
			List<String> members = new ArrayList<String>();
			members.add(client);
			if (r.s("members") != null && !r.s("members").isEmpty())
				for (Object m : JSON.parseArray(r.s("members")))
					members.add(String.valueOf(m));
			JSONObject attrs = obj(r.s("attrs"));
			if ("true".equals(r.s("unique")))
				synchronized (this) {
					for (JSONObject c : conversations.values())
						if (new HashSet<Object>(c.getJSONArray("members")).equals(new HashSet<Object>(members))
								&& same(c.getJSONObject("attributes"), attrs))
							return c;
				}
			return conversation(createConversation(members, r.s("name"), attrs, "true".equals(r.s("transient"))));
		});
		server.raw("/im/query", r -> {
			String client = seen(r);
			JSONObject where = obj(r.s("where"));
			return query(client, where, r.i("limit") > 0 ? r.i("limit") : 10);
		});
		server.raw("/im/join", r -> {
			addMember(member(r, false).getString("objectId"), seen(r));
			return conversation(r.s("id"));
		});
		server.raw("/im/quit", r -> {
			removeMember(member(r, false).getString("objectId"), seen(r));
			return conversation(r.s("id"));
		});
		server.raw("/im/send", r -> {
			String client = seen(r);
			JSONObject c = member(r, true);
			return send(c.getString("objectId"), client, obj(r.s("msg")));
		});
		server.raw("/im/messages", r -> {
			seen(r);
			JSONObject c = member(r, false);
			synchronized (this) {
				List<JSONObject> l = messages.get(c.getString("objectId"));
				int limit = r.i("limit") > 0 ? r.i("limit") : 20;
				return new JSONArray(new ArrayList<Object>(l.subList(Math.max(0, l.size() - limit), l.size())));
			}
		});
		server.raw("/im/poll", r -> {
			String client = seen(r);
			synchronized (this) {
				JSONArray a = new JSONArray(new ArrayList<Object>(inbox(client)));
				inboxes.remove(client);
				return a;
			}
		});
		server.raw("/im/upload", r -> {
			if (r.file("file") == null)
				throw new ApiError("no file");
			JSONObject o = new JSONObject();
			o.put("url", server.store.saveFile(r.file("file"), r.ext("file")));
			return o;
		});
	}

	static JSONObject obj(String json) {
		JSONObject o = json == null || json.isEmpty() ? null : JSON.parseObject(json);
		return o == null ? new JSONObject() : o;
	}

	String seen(Req r) throws ApiError {
		String client = r.s("clientId");
		if (client == null || client.isEmpty())
			throw new ApiError("clientId");
		synchronized (this) {
			lastSeen.put(client, System.currentTimeMillis());
		}
		return client;
	}
}
