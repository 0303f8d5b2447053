// Stand-in for the LeanCloud SDK, talking to the project's replacement server (stubs/server).
// Only the cache policy enum is used; the replacement server has no cache, every query goes to the network.
package com.avos.avoscloud;

public class AVQuery {
	public enum CachePolicy {
		NETWORK_ONLY
	}
}
