/*
 * Holds the cdn, mqtt, cloud and device endpoint settings and converts them to and from JSON
 * through the ZBean methods. toJson writes short keys that differ from the field names, and
 * fromJson reads those same keys. A toJson result passed back into fromJson therefore restores
 * every non-null field. The fixed serialVersionUID keeps Java-serialized forms readable while the
 * fields stay the same.
 */
package com.fenvato.livehome.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerAddress implements ZBean,Serializable {
	private static final long serialVersionUID = -437416034665673760L;
	private String cdn_server;
	private int cdn_mobile_port;
	private int cdn_module_port;
	
	private String mqtt_server;
	private int mqtt_port;
	
	private String cloud_server;
	
	private String device_url;
	
	public String getCdn_server() {
		return cdn_server;
	}
	public void setCdn_server(String cdn_server) {
		this.cdn_server = cdn_server;
	}
	public int getCdn_mobile_port() {
		return cdn_mobile_port;
	}
	public void setCdn_mobile_port(int cdn_mobile_port) {
		this.cdn_mobile_port = cdn_mobile_port;
	}
	public int getCdn_module_port() {
		return cdn_module_port;
	}
	public void setCdn_module_port(int cdn_module_port) {
		this.cdn_module_port = cdn_module_port;
	}
	public String getMqtt_server() {
		return mqtt_server;
	}
	public void setMqtt_server(String mqtt_server) {
		this.mqtt_server = mqtt_server;
	}
	public int getMqtt_port() {
		return mqtt_port;
	}
	public void setMqtt_port(int mqtt_port) {
		this.mqtt_port = mqtt_port;
	}
	public String getCloud_server() {
		return cloud_server;
	}
	public void setCloud_server(String cloud_server) {
		this.cloud_server = cloud_server;
	}
	public String getDevice_url() {
		return device_url;
	}
	public void setDevice_url(String device_url) {
		this.device_url = device_url;
	}
	
	@Override
	public String toString() {
		// device_url is not part of this text, unlike in toJson.
		return "ServerAddress [cdn=" + cdn_server + ", mobile_port=" + cdn_mobile_port + 
				", module_port=" + cdn_module_port + ", mqtt=" + mqtt_server + 
				", mqtt_port=" + mqtt_port + ", cloud=" + cloud_server + "]";
	}
	
	@Override
	public JSONObject toJson() {
		// org.json's put removes the key when the value is null, so a null string field yields no
		// key and fromJson later reads it as an empty string.
		JSONObject jo = new JSONObject();
		jo.put("cdn", cdn_server);
		jo.put("mobile_port", cdn_mobile_port);
		jo.put("module_port", cdn_module_port);
		jo.put("mqtt", mqtt_server);
		jo.put("mqtt_port", mqtt_port);
		jo.put("cloud", cloud_server);
		jo.put("device", device_url);
		return jo;
	}
	
	@Override
	public void fromJson(JSONObject jo) {
		// A null object leaves every field unchanged. A missing or unconvertible key sets strings
		// to an empty string and ports to 0, so {"cdn":"h"} gives cdn_server "h", with both cdn
		// ports and mqtt_port at 0.
		if(jo != null){
			cdn_server = jo.optString("cdn","");
			cdn_mobile_port = jo.optInt("mobile_port",0);
			cdn_module_port = jo.optInt("module_port",0);
			mqtt_server = jo.optString("mqtt","");
			mqtt_port = jo.optInt("mqtt_port",0);
			cloud_server = jo.optString("cloud","");
			device_url = jo.optString("device","");
		}
	}


}
