/*
 * Loads startup settings from a JSON object into the static fields of SystemConstants, then starts
 * two WorkerServer listeners, one for mobile clients and one for appliance modules, and can stop
 * them again. initConfig must run before initSocketServer, because the servers are built from the
 * ports and group sizes it stores. Both listeners' channel initializers receive the same
 * ConcurrentHashMap, so their channel records live in one shared map. The static server fields
 * double as started flags: initSocketServer skips any server already present, and stopSocketServer
 * nulls them so a later start rebuilds everything.
 */
package com.fenvato.livehome.cdn.control;

import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.common.SystemConstants;
import com.fenvato.livehome.cdn.control.communication.bootstrap.WorkerServer;
import com.fenvato.livehome.cdn.control.communication.initializer.MobileChannelInitializer;
import com.fenvato.livehome.cdn.control.communication.initializer.ModuleChannelInitializer;
import com.fenvato.livehome.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SystemInit {
	private static final String TAG = "[SystemInit] ";

	/**
	 * Created lazily by initSocketServer and dropped by stopSocketServer, so it is null whenever
	 * no servers are running.
	 */
	public static ConcurrentHashMap<String, ChannelInfo> channelTypes = null;
	
	public static WorkerServer mobileWorkerServer = null;
	public static WorkerServer airconWorkerServer = null;
	
	public static final void initConfig(JSONObject config) throws Exception {
		//系统配置部分
		LogUtils.i(TAG, "##########################初始化<<系统配置>>开始##########################");
		// optString returns the default "0" when a key is absent. Each value is trimmed, so " 9000
		// " parses as 9000. A non-numeric value makes Integer.valueOf throw NumberFormatException,
		// which aborts the remaining assignments.
		SystemConstants.SYSTEM_ID						= config.optString("SYSTEM_ID", "0").trim();
		//接收移动终端数据
		SystemConstants.MOBILE_BOSS_GROUP			= Integer.valueOf(config.optString("MOBILE_BOSS_GROUP", "0").trim());
		SystemConstants.MOBILE_WORKER_GROUP		= Integer.valueOf(config.optString("MOBILE_WORKER_GROUP", "0").trim());
		SystemConstants.MOBILE_BIND_PORT			= Integer.valueOf(config.optString("MOBILE_BIND_PORT", "0").trim());
		SystemConstants.MOBILE_TIMEOUT_IDLE		= Integer.valueOf(config.optString("MOBILE_TIMEOUT_IDLE", "0").trim()) ;//空闲的超时时间
		SystemConstants.MOBILE_LOGIN_WAIT			= Integer.valueOf(config.optString("MOBILE_LOGIN_WAIT", "0").trim()) ;//登陆等待时间
		
		//接收家电模块数据
		SystemConstants.MODULE_BOSS_GROUP			= Integer.valueOf(config.optString("MODULE_BOSS_GROUP", "0").trim());
		SystemConstants.MODULE_WORKER_GROUP		= Integer.valueOf(config.optString("MODULE_WORKER_GROUP", "0").trim());
		SystemConstants.MODULE_BIND_PORT			= Integer.valueOf(config.optString("MODULE_BIND_PORT", "0").trim());
		SystemConstants.MODULE_TIMEOUT_IDLE		= Integer.valueOf(config.optString("MOBILE_TIMEOUT_IDLE", "0").trim()) ;//空闲的超时时间
		SystemConstants.MODULE_LOGIN_WAIT		= Integer.valueOf(config.optString("MOBILE_LOGIN_WAIT", "0").trim()) ;//登陆等待时间
		SystemConstants.MODULE_SEND_TIMEOUT		= Integer.valueOf(config.optString("MODULE_SEND_TIMEOUT", "0").trim()) ;//发送数据超时时间

		LogUtils.i(TAG, "##########################初始化<<系统配置>>结束##########################");
	}

	/**
	 * Only logs a start and an end marker; it schedules nothing.
	 */
	public static final void initTask() throws Exception {
		LogUtils.i(TAG, "##########################初始化<<系统任务>>开始##########################");

		LogUtils.i(TAG, "##########################初始化<<系统任务>>结束##########################");
	}
	
	public static final void initSocketServer() throws Exception  {
		LogUtils.i(TAG, "##########################初始化<<socket服务监听>>开始##########################");
		// Created before either server so that both initializers get the same map instance.
		if (channelTypes == null) {
			channelTypes = new ConcurrentHashMap<String, ChannelInfo>();
		}
		
		//服务器接收手机客户端的数据
		LogUtils.i(TAG, "绑定移动终端端口 ==> port[" + SystemConstants.MOBILE_BIND_PORT + "] bossGroup["
				+ SystemConstants.MOBILE_BOSS_GROUP + "] workerGroup[" + SystemConstants.MOBILE_WORKER_GROUP + "]");
		// A second call leaves a running server untouched instead of binding its port again.
		if (mobileWorkerServer == null) {
			mobileWorkerServer = new WorkerServer(SystemConstants.MOBILE_BIND_PORT,
					SystemConstants.MOBILE_BOSS_GROUP, SystemConstants.MOBILE_WORKER_GROUP,
					new MobileChannelInitializer(channelTypes));
			mobileWorkerServer.bind();
		}
		
		//服务器接收家电模块的数据
		LogUtils.i(TAG, "家电模块4004端口 ==> port[" + SystemConstants.MODULE_BIND_PORT + "] bossGroup["
				+ SystemConstants.MODULE_BOSS_GROUP + "] workerGroup[" + SystemConstants.MODULE_WORKER_GROUP + "]");
		if (airconWorkerServer == null) {
			airconWorkerServer = new WorkerServer(SystemConstants.MODULE_BIND_PORT,
					SystemConstants.MODULE_BOSS_GROUP, SystemConstants.MODULE_WORKER_GROUP,
					new ModuleChannelInitializer(channelTypes));
			airconWorkerServer.bind();
		}
		
		LogUtils.i(TAG, "##########################初始化<<socket服务监听>>结束##########################");
	}

	/**
	 * Only logs a start and an end marker; it opens no client connection.
	 */
	public static final void initSocketClient() throws Exception  {
		LogUtils.i(TAG, "##########################初始化<<socket客户端监听>>开始##########################");
		
		LogUtils.i(TAG, "##########################初始化<<socket客户端监听>>结束##########################");
	}

	public static final void stopSocketServer() throws Exception {
		LogUtils.i(TAG, "##########################停止<<stopSocketServer>>开始##########################");
		// Each server is stopped before its field is cleared, so a later initSocketServer starts a
		// fresh one instead of skipping it.
		if (mobileWorkerServer != null) {
			mobileWorkerServer.stop();
			mobileWorkerServer = null;
		}
		if (airconWorkerServer != null) {
			airconWorkerServer.stop();
			airconWorkerServer = null;
		}
		// Cleared and nulled last, after both servers are stopped, so the next start builds a new
		// empty map.
		if (channelTypes != null) {
			channelTypes.clear();
			channelTypes = null;
		}
		
		LogUtils.i(TAG, "##########################停止<<stopSocketServer>>结束##########################");
	}

}
