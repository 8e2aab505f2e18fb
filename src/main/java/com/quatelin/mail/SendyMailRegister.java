/*
 * Registers a subscriber with a mailing-list service over HTTP. initialize sets the base URL from
 * the url config key, and subscribe form-encodes the fields and POSTs them to that base plus
 * /subscribe. Any reply other than true or 1 is thrown as an exception.
 */
package com.quatelin.mail;

import com.quatelin.config.AbstractImmutableConfig;
import com.quatelin.net.NetworkManager;
import com.quatelin.net.NetworkResponse;
import com.quatelin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendyMailRegister extends MailRegister {

	private static final String	CFG_URL				= "url";
	private static final String	SUBSCRIBE_URL		= "/subscribe";
	private static final String	CONTENT_TYPE		= "application/x-www-form-urlencoded";

	private NetworkManager		manager				= NetworkManager.getInstance();

	public SendyMailRegister() {
		super();
	}

	public SendyMailRegister(String baseUrl) {
		super(baseUrl);
	}

	@Override
	public void initialize(AbstractImmutableConfig config) throws Exception {
		String apiUrl = config.getString(CFG_URL);
		setBaseUrl(apiUrl);
	}

	@Override
	public void subscribe(String name, String email, String listId) throws Exception {
		// Passes a fresh mutable map, because the four-argument form writes its fields into
		// whatever map it receives.
		subscribe(name, email, listId, new HashMap<String, String>());
	}

	@Override
	public void subscribe(String name, String email, String listId, Map<String, String> parameters) throws Exception {
		if (name != null) {
			parameters.put("name", name);
		}
		// Email and list ID are required; a null or empty value stops the call before any request
		// is sent.
		if (email == null || listId == null || email.isEmpty() || listId.isEmpty()) {
			throw new Exception("Email and listId must not be null or empty");
		}
		parameters.put("email", email);
		parameters.put("list", listId);
		// A caller value under name, email, list or boolean is overwritten by these puts.
		parameters.put("boolean", "true");

		StringBuffer body = new StringBuffer();
		// Only values are UTF-8 URL-encoded and each pair ends with &, so email a@b with list L1
		// yields email=a%40b&list=L1&boolean=true& in the map's iteration order.
		for (String key : parameters.keySet()) {
			body.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8")).append("&");
		}

		NetworkResponse response = manager.submitRequest(NetworkManager.RequestType.POST, new URL(baseApiUrl + SUBSCRIBE_URL), CONTENT_TYPE, body, null);

		InputStream in = response.getStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.streamCopy(in, out);
		// The whole reply is buffered and decoded with the platform default charset before the
		// comparison.
		String msg = out.toString();
		// The subscribe endpoint answers "true" or "1" on success
		if (!msg.equals("true") && !msg.equals("1")) {
			throw new Exception(msg + ": " + body);
		}
	}

}
