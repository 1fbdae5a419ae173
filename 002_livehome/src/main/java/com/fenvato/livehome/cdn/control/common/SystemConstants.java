/*
 * Mutable static settings shared across the program. SystemInit.initConfig fills the system,
 * mobile and module entries from configuration, and SYSTEM_ID stays null until that call.
 */
package com.fenvato.livehome.cdn.control.common;

/**
 * 系统常量
 *
 */
public class SystemConstants {
	
	//系统
	public static String SYSTEM_ID;
	
	/**
	 * Read by SystemInit.initSocketServer to build the mobile listener; each value is 0 until
	 * initConfig runs.
	 */
	public static int MOBILE_BOSS_GROUP 	= 0;
	public static int MOBILE_WORKER_GROUP 	= 0;
	public static int MOBILE_BIND_PORT 		= 0;
	public static int MOBILE_TIMEOUT_IDLE = 0;
	public static int MOBILE_LOGIN_WAIT = 0;
	
	/**
	 * Read by initSocketServer to build the appliance module listener.
	 */
	public static int MODULE_BOSS_GROUP 	= 0;
	public static int MODULE_WORKER_GROUP 	= 0;
	public static int MODULE_BIND_PORT 		= 0;
	public static int MODULE_TIMEOUT_IDLE	= 0;
	public static int MODULE_LOGIN_WAIT		= 0;
	public static int MODULE_SEND_TIMEOUT	= 0;
	
	public static int SMARTBOX_BOSS_GROUP 	= 0;
	public static int SMARTBOX_WORKER_GROUP = 0;
	public static int SMARTBOX_BIND_PORT 	= 0;
	
	public static int CHILDCDN_BOSS_GROUP 		= 0;
	public static int CHILDCDN_WORKER_GROUP 	= 0;
	public static int CHILDCDN_BIND_PORT 		= 0;

	public static boolean BIND_MOBILE_SERVER  = false;
	public static boolean BIND_MODULE_SERVER  = false;
	public static boolean BIND_SMARTBOX_SERVER  = false;
	public static boolean BIND_CHILDCDN_SERVER  = false;	
}
