package com.fenvato.livehome.util;

import com.fenvato.livehome.bean.ZBean;

import org.json.JSONException;
import org.json.JSONObject;

public class ZJsonObject extends JSONObject {
	public ZJsonObject(final String json) throws JSONException {
		super(json);
	}

	/**
	 * A new instance of the ZBean class given, filled by its fromJson from this object.
	 */
	public Object getBean(final Class beanClass) throws Exception {
		// beanClass needs an accessible no-argument constructor. A class that is not a ZBean
		// throws ClassCastException.
		final ZBean bean = (ZBean) beanClass.getDeclaredConstructor().newInstance();
		bean.fromJson(this);
		return bean;
	}
}
