/*
 * Parses the server's authentication JSON into three optional strings; any key the answer lacks is
 * kept as null.
 */
package com.velrotor.reader.model.content.parsers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an authentication: {"token","message"} or {"error","message"}.
 */
public class AuthenticateParser {

	private final String error;
	private final String message;
	private final String token;

	public AuthenticateParser(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public AuthenticateParser(JSONObject json) {
		// The null fallback keeps an absent key as null instead of an empty string, so callers can
		// test getError() against null.
		error = json.optString("error", null);
		message = json.optString("message", null);
		token = json.optString("token", null);
	}

	/** null when access is granted */
	public String getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public String getToken() {
		return token;
	}
}
