/*
 * Builds a urlencoded form from the catalog key, if any, and the login fields kept in
 * user_preferences, posts it to the authentication URL and parses the reply body into an
 * AuthenticateParser. A body that is not JSON surfaces as IOException, and the connection is
 * disconnected whatever the outcome.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Asks the server whether the stored login gives access to a catalog (or, without a catalog, whether it is valid).
 */
public final class Authenticate {

	private Authenticate() {}

	public static AuthenticateParser authenticate(Context context, AbstractCatalogData catalog) throws IOException {
		final SharedPreferences preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		final StringBuilder form = new StringBuilder();
		// Without a catalog only the login fields are sent, which checks the login itself.
		if (catalog != null) {
			addField(form, "customer", catalog.getCustomer());
			addField(form, "catalog", String.valueOf(catalog.getCatalog()));
		}
		addField(form, "email", preferences.getString("user_email", null));
		addField(form, "password", preferences.getString("user_password", null));
		addField(form, "subscription_number", preferences.getString("user_subscription_number", null));
		addField(form, "alternative_input", preferences.getString("user_alternative_input", null));

		final HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.url_authenticate)).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			final OutputStream out = connection.getOutputStream();
			// Closing the stream finishes the body before getResponseCode reads the reply.
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// A refusal may come with an error status; its body holds the server's message.
			final boolean ok = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
			return new AuthenticateParser(StreamHandling.getContent(ok ? connection.getInputStream() : connection.getErrorStream()));
		} catch (JSONException e) {
			// Wrapped so callers handle one exception type for both network and parsing failures.
			throw new IOException(e);
		} finally {
			connection.disconnect();
		}
	}

	/** Missing values are left out. */
	private static void addField(StringBuilder form, String name, String value) throws IOException {
		if (value != null) {
			// The ampersand goes before every field but the first; for example email a@b and
			// password "x y" give email=a%40b&password=x+y.
			form.append(form.length() > 0 ? "&" : "").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}
}
