/*
 * Forwards every request to a single JSONParser created in the constructor, so all calls on one
 * instance share that parser. GET and delete calls pass the key and context through unchanged,
 * while update and post calls build the second argument from the key with a prefix chosen per
 * call.
 */
package com.selmerex.android.db;

import android.content.Context;

import org.apache.http.entity.StringEntity;

public class UserFunctions {
	
	private JSONParser jsonParser;

	public UserFunctions(){
		jsonParser = new JSONParser();
	}

	public String getFromUrl(String url, String autoKey, Context context) {

		return jsonParser.getJSONFromUrlUsingGetMethod(url, autoKey, context);
	}

	public String getDevicesFromUrl(String url, String autoKey, Context context) {

		return jsonParser.getDevicesJSONFromUrlUsingGetMethod(url, autoKey, context);
	}

	public boolean deleteFromUrl(String url, String autoKey, Context context) {

		return jsonParser.deleteJSONFromUrlUsing(url, autoKey, context);

	}

	/**
	 * Overload that also hands a request body to the parser's delete call.
	 */
	public boolean deleteFromUrl(String url, String autoKey, StringEntity strEntity, Context context) {


		return jsonParser.deleteJSONFromUrlUsing(url, autoKey, strEntity, context);

	}


	public boolean updateFromUrl(String url, String autoKey, StringEntity strEntity) {

		// The key goes out as "Token token=" followed by the key, the same form postToUrl uses.
		return jsonParser.updateJSONFromUrl(url, "Token token=" + autoKey, strEntity);
	}

	public String postToUrl(String url, String autoKey, StringEntity strEntity) {
		return jsonParser.getJSONFromUrlUsingPostMethod(url, "Token token=" + autoKey, strEntity);
	}

	public String postForLogin(String url, String autoKey, StringEntity strEntity) {
		// Login sends the key with the "Basic " prefix instead.
		return jsonParser.getJSONFromUrlUsingPostMethod(url, "Basic " + autoKey, strEntity);
	}

	public String postForSignUp(String url, String autoKey, StringEntity strEntity) {

		// Sign-up ignores autoKey and passes an empty string in its place.
		return jsonParser.getJSONFromUrlUsingPostMethod(url, "", strEntity);
	}

	public String getLatest(String url, String autoKey, Context context) {
		return jsonParser.getLatestFromUrlUsingGetMethod(url, autoKey, context);
	}

}
