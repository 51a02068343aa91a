/*
 * Covers two shared utilities. Utils.serverUrl rewrites any configured URL to the server named by
 * the ralvara.server system property, which Shop.start sets. GenereicPostResponseTask posts form
 * parameters and hands the answer to one of three callbacks: a JSON object, a JSON array or an
 * error.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.ralvara.apps.utils.GenereicPostResponseTask;
import it.ralvara.apps.utils.OnNotificationInfoResponse;
import it.ralvara.apps.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

	@Before
	public void start() throws Exception {
		Shop.start("simple_search");
	}

	@After
	public void stop() {
		Shop.stop();
	}

	@Test
	public void theSettingReplacesSchemeHostAndPortOnlyWhenSet() {
		String port = "" + Shop.server.port();
		// With the property set, the scheme, host and port are replaced while the path and query
		// are kept; once it is cleared, the URL comes back unchanged.
		assertEquals("http://127.0.0.1:" + port + "/ShopWS2.2/ProdottiRest?a=b", Utils.serverUrl("http://203.0.113.10:8080/ShopWS2.2/ProdottiRest?a=b"));
		System.clearProperty("ralvara.server");
		assertEquals("http://203.0.113.10/api/", Utils.serverUrl("http://203.0.113.10/api/"));
	}

	/** What the task handed on: the JSON object, the JSON array, or "error". */
	private static Object post(String url, String method) {
		// A one-element array lets the anonymous callback hand back a value. Every callback must
		// store something non-null, which is why an error stores "error": otherwise the wait below
		// would time out.
		Object[] outcome = { null };
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", method);
		params.put("lastReadId", "0");
		params.put("uid1", "7");
		params.put("uid2", "354");
		params.put("uidFrom", "7");
		params.put("uidTo", "354");
		// The message is given already form-encoded; reading it back as "caffè & latte" shows it
		// is decoded once on the way.
		params.put("msg", "caff%C3%A8+%26+latte");
		Utils.execute(new GenereicPostResponseTask(url, params, new OnNotificationInfoResponse() {
			@Override
			public void onNotificationInfoComplete(JSONObject object) {
				outcome[0] = object;
			}

			@Override
			public void onNotificationInfoComplete(JSONArray array) {
				outcome[0] = array;
			}

			@Override
			public void onNotificationInfoError() {
				outcome[0] = "error";
			}
		}));
		await(() -> outcome[0] != null);
		return outcome[0];
	}

	@Test
	public void theTaskHandsOnAnObjectAnArrayOrAnError() throws Exception {
		JSONObject game = (JSONObject) post("http://203.0.113.10/api/", "get_game");
		assertEquals("simple_search", game.getString("game_typology"));
		assertTrue(Shop.logged("/api/", "method=get_game"));
		// The message sent here is the one getMessages returns as the first element of the array.
		post("http://203.0.113.10/api/", "sendMessage");
		JSONArray messages = (JSONArray) post("http://203.0.113.10/api/", "getMessages");
		assertEquals("caffè & latte", messages.getJSONObject(0).getString("messaggio"));
		// An unknown path and a non-JSON image answer both end in the error callback.
		assertEquals("error", post("http://203.0.113.10/nothing/", "get_game"));
		assertEquals("error", post("http://203.0.113.10/img/11.png", "get_game"));
	}
}
