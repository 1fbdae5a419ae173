/*
 * Keeps a static, process-wide list of route MAC strings seeded with four entries, which callers
 * can extend, clear and search.
 */
package com.fenvato.livehome.util;

import java.util.ArrayList;
import java.util.List;

public class LocalMacConfig {

	private static List<String> routeMac = new ArrayList<String>();

	static{
		routeMac.add("BC3F8FCB52BE");
		routeMac.add("28A6DBDBD629");
		routeMac.add("68CC6E8B5821");
		routeMac.add("28A6DBDBD56E");
	}

	public static void add(String mac){
		routeMac.add(mac);
	}
	
	public static void clean() {
		routeMac.clear();
	}

	public static boolean isContainMac(String mac){
		// Matching uses String.equals, so case and separators must match exactly.
		return routeMac.contains(mac);
	}

}
