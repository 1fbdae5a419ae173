package com.fenvato.livehome.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZJsonArray extends JSONArray {
	public ZJsonArray(final String Jsons) throws JSONException {
		super(Jsons);
	}

	public JSONObject getJsonObject(final int pos) throws Exception {
		// Re-parses the element's text so a ZJsonObject is returned instead of the stored object.
		return new ZJsonObject(this.get(pos).toString());
	}

	/**
	 * A non-object element fails when its text is parsed as a JSON object.
	 */
	public Object getObject(final int pos, final Class classt) throws JSONException, Exception {
		final ZJsonObject JO = new ZJsonObject(this.get(pos).toString());
		return JO.getBean(classt);
	}
}
