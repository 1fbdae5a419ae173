/*
 * Contract for beans that convert themselves to and from an org.json JSONObject.
 */
package com.fenvato.livehome.bean;

import org.json.JSONObject;

public interface ZBean {
	public JSONObject toJson();
	public void fromJson(JSONObject jo);
}
