package com.selmerex.android.db;

import android.content.Context;

import org.apache.http.entity.StringEntity;

/**
 * Thin wrapper over JSONParser.
 */
public class UserFunctions {
	
	private JSONParser jsonParser;

	public UserFunctions(){
		jsonParser = new JSONParser();
	}

	public String getFromUrl(String url, String autoKey, Context context) {

		String json = jsonParser.getJSONFromUrlUsingGetMethod(url, autoKey, context);

		// return json
		return json;
	}

	public String getDevicesFromUrl(String url, String autoKey, Context context) {

		String json = jsonParser.getDevicesJSONFromUrlUsingGetMethod(url, autoKey, context);

		// return json
		return json;
	}

	public boolean deleteFromUrl(String url, String autoKey, Context context) {

		return jsonParser.deleteJSONFromUrlUsing(url, autoKey, context);

	}

	public boolean deleteFromUrl(String url, String autoKey, StringEntity strEntity, Context context) {


		return jsonParser.deleteJSONFromUrlUsing(url, autoKey, strEntity, context);

	}


	public boolean updateFromUrl(String url, String autoKey, StringEntity strEntity) {

		// The key is sent as "Token token=<key>", the same form postToUrl uses.
		return jsonParser.updateJSONFromUrl(url, "Token token=" + autoKey, strEntity);
	}

	public String postToUrl(String url, String autoKey, StringEntity strEntity) {
		String json = "";
		json = jsonParser.getJSONFromUrlUsingPostMethod(url, "Token token=" + autoKey, strEntity);

		// return json
		return json;
	}

	public String postForLogin(String url, String autoKey, StringEntity strEntity) {
		String json = "";
		// Login uses the "Basic " form instead of the token form.
		json = jsonParser.getJSONFromUrlUsingPostMethod(url, "Basic " + autoKey, strEntity);

		// return json
		return json;
	}

	public String postForSignUp(String url, String autoKey, StringEntity strEntity) {

		String json = "";
		// autoKey is ignored and an empty authorization string is passed, since sign-up has no key
		// yet.
		json = jsonParser.getJSONFromUrlUsingPostMethod(url, "", strEntity);

		// return json
		return json;
	}

	/**
	 * autoKey is passed to the parser unchanged, as in the get and delete calls above.
	 */
	public String getLatest(String url, String autoKey, Context context) {
		String json = jsonParser.getLatestFromUrlUsingGetMethod(url, autoKey, context);
		// return json
		return json;
	}

}
