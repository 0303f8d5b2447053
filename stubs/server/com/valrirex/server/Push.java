/* The project's replacement for the backend (stubs/server): the push queue per device token, drained by /push/poll. */
package com.valrirex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Push {
	public static final String ACTION = "com.valrirex.valrirex.PUSH";
	final Map<String, List<JSONObject>> queues = new HashMap<String, List<JSONObject>>();

	/** Queues a payload {"action","type","data"} for a device; no token, no push. */
	public synchronized void send(String deviceToken, JSONObject payload) {
		if (deviceToken == null || deviceToken.length() == 0)
			return;
		List<JSONObject> q = queues.get(deviceToken);
		if (q == null)
			queues.put(deviceToken, q = new ArrayList<JSONObject>());
		q.add(payload);
	}

	/** The payload of a push of the given type. */
	public static JSONObject payload(String type, JSONObject data) {
		JSONObject p = new JSONObject(true);
		p.put("action", ACTION);
		p.put("type", type);
		p.put("data", data == null ? new JSONObject() : data);
		return p;
	}

	public synchronized JSONArray poll(String deviceToken) {
		JSONArray a = new JSONArray();
		List<JSONObject> q = queues.remove(deviceToken);
		if (q != null)
			a.addAll(q);
		return a;
	}

	void register(Server server) {
		server.raw("/push/poll", new Api() {
			public Object handle(Req r) throws ApiError {
				String id = r.s("installationId");
				if (id == null)
					throw new ApiError("installationId");
				return poll(id);
			}
		});
	}
}
