/*
 * Builds UMS host names and WebSocket URLs. The subscribe URL gets a randomized host prefix, while
 * the plain URL uses the host as given.
 */
package tv.velbedex.ums;

import java.net.URI;
import java.util.Locale;

public final class Ums {

	static final String UMS_BASE_HOST = "ums.velbedex.tv";

	public static final URI ORIGIN_URL = URI.create("http://player.velbedex.tv/android-player-sdk");

	public static final String DEFAULT_CLUSTER = "live";
	/**
	 * Resolves to "live.ums.velbedex.tv".
	 */
	public static final String DEFAULT_HOST = String.format(Locale.US, "%s.%s", DEFAULT_CLUSTER, UMS_BASE_HOST);

	static String umsUrlForHost(String host) {
		return String.format(Locale.US, "wss://%s/1/velbedex", host);
	}

	/**
	 * A new random prefix is drawn on each call, so repeated calls usually give different hosts.
	 */
	public static String umsSubscribeUrlForHost(String host) {
		return String.format(Locale.US, "wss://%s/1/subscribe", randomizeHost(host));
	}

	/**
	 * For example, 42 and "live.ums.velbedex.tv" give "r42-1-live.ums.velbedex.tv".
	 */
	private static String randomizeHost(String host) {
		return String.format(Locale.US, "r%d-1-%s", randomForDomain(), host);
	}

	static long randomForDomain() {
		// Math.random is in [0, 1), so after scaling and rounding the result lies from 0 to
		// 100,000,000 inclusive.
		return Math.round(Math.random() * 100_000_000);
	}

}
