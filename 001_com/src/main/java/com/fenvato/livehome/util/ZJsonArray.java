/*
 * Extends org.json's JSONArray so elements come back as ZJsonObject, by reparsing each element's
 * text, or as a bean built through ZJsonObject.getBean.
 */
package com.fenvato.livehome.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZJsonArray extends JSONArray {
	public ZJsonArray(final String json) throws JSONException {
		super(json);
	}

	public JSONObject getJsonObject(final int pos) throws Exception {
		return new ZJsonObject(this.get(pos).toString());
	}

	public Object getObject(final int pos, final Class beanClass) throws JSONException, Exception {
		final ZJsonObject object = new ZJsonObject(this.get(pos).toString());
		return object.getBean(beanClass);
	}
}
