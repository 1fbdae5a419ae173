/*
 * Holds the state of one connection that exchanges CRLF-terminated AT-style text commands, and
 * builds the text replies for it. parseAtCommand matches an incoming message against the known
 * commands in a fixed order, updates the handshake, online and device fields, and leaves any reply
 * in Cdn_response; the caller then reads GetResponse and GetNeedUpdateStatus. needRefreshData is a
 * read-and-clear flag: parsing sets it when a reply or state change is ready, and both
 * GetNeedUpdateStatus and GetResponse clear it. SetDeviceChannel must be called before an
 * AT+CDNGETID=? message arrives.
 */
package com.fenvato.livehome.cdn.control.common;

import com.fenvato.livehome.util.LogUtils;

import io.netty.channel.Channel;

public class CdnCmd {

	private static final String TAG = "[CdnCmd] ";
	
	// CDN命令
	public static final String CDN_SHARK_HAND_CLIENT = "mobile"; 
	public static final String CDN_CONNECT_TYPE_SA = "SA";
	public static final String CDN_CONNECT_TYPE_PUSH = "PUSH";
	
	public static final String CDN_SHARK_HAND_COMMAND = "AT+WHO=?";	//连接成功查询命令
	public static final String CDN_HEART_JUMP_COMMAND = "AT+XMID=?";	//查询心跳包命令
	public static final String CDN_SHARK_HAND_SUCCESS = "AT+WHO=SUCCEED";	//链接成功命令
	public static final String AT_SHARK_HAND_RETURE = "RET";	//链接成功应答命令
	//设备握手
	private String Cdn_id = "";
	private String Cdn_ver = "";
	private String Cdn_domain = "";
	private String Cdn_port = "";

	/**
	 * Null until an AT+ONLINE= message supplies an id. SetOffLine stores "" rather than null, so
	 * afterwards packResponOnlineCommand and GetNeedFindDevice still treat the device as known.
	 */
	private String device_id = null;
	private String clinet_type = "";	//客户端类型
	/**
	 * 0 means not fetched yet; packIdCommand caches the first nonzero number here.
	 */
	private int clinet_id = 0;	//客户端id

	public static final String CMD_AT_MARK = "AT+";
	public static final String CMD_AT_MARK_ADD = "+";
	public static final String CMD_AT_WRAP = "\r\n";
	public static final String CMD_AT_COLON = ":";
	public static final String CMD_AT_EQUALS_SINGNAL = "=";
	public static final String CMD_AT_GET_STATUS_MARK = "?";
	public static final String PARAM_VALUE_SPLIT = ",";
	public static final String AT_COMMAND_RETURN_SUCCESS = "SUCCEED";
	public static final String AT_COMMAND_RETURN_FAIL = "ERROR";
	
	private String  AtResult = "";
	private String	AtErrorNo = "";
	private String	AtCmd = "";
	/**
	 * Starts true, so the first GetNeedUpdateStatus call reports an update even before any command
	 * is parsed.
	 */
	private boolean needRefreshData = true;
	//updata
	public ChannelInfo channelInfo = null;
	public Channel clientChannel = null;
	//子CDN
	private boolean Cdn_active = false; //设备是否握手成功
	private boolean Cdn_route = false; //设备是否经过路由 
	public String Cdn_response = "";
	private boolean Cdn_online = false; //设备是否在线
	
	//校验识别参数
	private String Cdn_user = "";
	private String Cdn_version = "";

	public CdnCmd(Channel clientChannel) {
		this.clientChannel = clientChannel;
	}

	public void SetDeviceChannel(ChannelInfo channelInfo)
	{
		this.channelInfo = channelInfo;	
	}

	public String  GetDeviceAddress()
	{
		if(null != this.device_id)	{
			return  this.device_id;
		}
		return "";
	}
	
	public String  GetCdnID()
	{
		return  this.Cdn_id;
	}
	
	public String  GetCdnVer()
	{
		return  this.Cdn_ver;
	}

	public String  GetCdnDomain()
	{
		return  this.Cdn_domain;
	}

	public boolean GetCdnActive()
	{
		return  this.Cdn_active;
	}

	public boolean GetCdnRoute()
	{
		return  this.Cdn_route;
	}

	public boolean GetCdnOnline()
	{	
		return  this.Cdn_online;
	}

	public String getCdnModuleVersion() {
		return this.Cdn_ver;
	}
	//sa路由鉴权所需用户名
	public void SetCdnUser(String CDN_user)
	{
		this.Cdn_user = CDN_user;
	}
	//sa路由鉴权所需app版本号
	public void SetappVer(String CDN_appVer)	{
		this.Cdn_version = CDN_appVer;
	}

	//查询Cdn是否需要更新数据
	public boolean GetNeedUpdateStatus()	{
		// Read-and-clear: a second call returns false until parseAtCommand or
		// packResponOnlineCommand sets the flag again.
		boolean needUpEnabled = this.needRefreshData;
		this.needRefreshData = false;
		return needUpEnabled;
	}
	
	public boolean GetNeedFindDevice() {
		// True at most once per parsed ONLINE command, because clearing AtCmd makes the next call
		// return false. Both the +ONLINE: reply and the AT+ONLINE= request set AtCmd to ONLINE.
		if (null == this.device_id || !"ONLINE".equals(this.AtCmd)) {
			return false;
		}
		this.AtCmd = "";
		return true;
	}
	
	//获取应答数据
	public String  GetResponse()	{
		// Reading the reply also clears the pending-update flag, just as GetNeedUpdateStatus does.
		this.needRefreshData = false;
		return this.Cdn_response;
	}

	// 设备下线，清除相关信息
	public void SetOffLine( ) {
		this.device_id = "";	
		this.Cdn_online = false;	
		this.channelInfo = null;
	}

	// 更新设备信息
	public boolean	packResponOnlineCommand( ) {
		// With no device id, returns false and leaves Cdn_response unchanged. When channelInfo is
		// null the reply is +ONLINE:0 but Cdn_online keeps its old value, since only the online
		// case assigns it.
		if (null != this.device_id) {
			if (null != this.channelInfo) {
				this.Cdn_response = "+ONLINE:1" + CMD_AT_WRAP;
				this.Cdn_online = true;
			} else {
				this.Cdn_response = "+ONLINE:0" + CMD_AT_WRAP;
			}
			this.needRefreshData = true;
			return true;
			
		}
		return false;
	}

	//SA连接握手命令
	public String  packHandSharkCommand( )
	{
		// With user "u1" and version "2.0" this yields "AT+RET=mobile,u1,2.0,SA\r\n". SetCdnUser
		// and SetappVer must run first, or those fields stay empty.
		return "AT+RET=" + CDN_SHARK_HAND_CLIENT+ CdnCmd.PARAM_VALUE_SPLIT
				+ Cdn_user + CdnCmd.PARAM_VALUE_SPLIT + Cdn_version
				+ CdnCmd.PARAM_VALUE_SPLIT + CDN_CONNECT_TYPE_SA + CdnCmd.CMD_AT_WRAP;
	}

	//心跳包
	public String  packHeartJumpCommand( ){
		return "AT+RET=" + CDN_SHARK_HAND_CLIENT + PARAM_VALUE_SPLIT
				+ Cdn_user + CdnCmd.CMD_AT_WRAP ;	
	}
	
	//心跳回复
	public String  packHBCommand( ){
		return "+XMHB:1" + CdnCmd.CMD_AT_WRAP ;	
	}
	
	//在线命令请求
	public String  packOnlineCommand( ){
		return "AT+ONLINE=?" + CdnCmd.CMD_AT_WRAP;
	}
	
	//退出
	public String  packExitCommand( ){
		return "AT+EXIT"+ CdnCmd.CMD_AT_WRAP;
	}
	
	//取消
	public String  packQuitCommand( ){
		return "AT+QUIT"+ CdnCmd.CMD_AT_WRAP;
	}
	
	//AT命令处理
	//1.获取id
	//2.ID维护
	//3.连接状态发送
	//4.心跳包更新
	public String  packLoginCommand( ){
		return CDN_SHARK_HAND_COMMAND + CdnCmd.CMD_AT_WRAP;
	}
	
	public String  packLoginsuccessCommand( ){
		return "+WHO:SUCCEED" + CdnCmd.CMD_AT_WRAP;
	}
	
	public static String packTimeoutCommand(String str_id){
		return "+TIMEOUT:" + str_id + CdnCmd.CMD_AT_WRAP;
	}
	
	public static String packDisconnetCommand(String str_id){
		return "+DISCONNECT:" + str_id + CdnCmd.CMD_AT_WRAP;
	}
	
	public static String packOffLineCommand(String str_id){
		return "+OFFLINE:" + str_id + CdnCmd.CMD_AT_WRAP;
	}
	
	/**
	 * The id is fetched once and cached. A client number of 0 is fetched again on each call.
	 * Throws if SetDeviceChannel was not called first.
	 */
	public String  packIdCommand( ){
		if (0 == this.clinet_id){
			this.clinet_id = channelInfo.getClientNo(clientChannel);
		}
		return "+CDNGETID:" + this.clinet_id + CdnCmd.CMD_AT_WRAP;
	}
	
	public String GetOnlineCmd( ) {
		return "ONLINE";
	}
	
	// 解析CDN命令
	public boolean parseAtCommand(String message) {
		// The equals checks need the message without its trailing CRLF, while the indexOf checks
		// match anywhere in it. The first matching branch wins, and an unmatched message returns
		// false with needRefreshData cleared.
		if (null == message) {
			return false;
		}
		this.needRefreshData = false;
		//1、查询模组命令
		if (CdnCmd.CDN_SHARK_HAND_COMMAND.equals(message)) {
			//获取握手命令	用来检测通讯是否正常
			this.Cdn_response = this.packHandSharkCommand();

			// A fresh handshake query marks the link inactive until AT+WHO=SUCCEED or a +WHO:
			// message sets it active again.
			this.Cdn_active = false;	//通讯质量状态为未连接
			this.needRefreshData = true;	//状态改变，需发送命令给手机app，更新质量状态
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "WHO";
			return true;
		}
		//2、握手成功应答
		if (CDN_SHARK_HAND_SUCCESS.equals(message)) {
			this.Cdn_active = true;
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "WHO";
			return true;
		}
		//3、握手请求
		if (-1 != message.indexOf("+WHO:")) {
			// The reply and refresh flag are set before the parameters are parsed, so they stay
			// set even when parsing fails below.
			this.Cdn_response = this.packLoginsuccessCommand();
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "WHO";
			this.needRefreshData = true;	//更新子CDN质量命令
			// 截取字符串获取参数
			if (-1 == message.indexOf(CMD_AT_MARK_ADD)) {
				this.AtResult = CdnCmd.AT_COMMAND_RETURN_FAIL;
				return false;
			}
			int beginIndex = message.indexOf(CMD_AT_COLON);
			if (-1 == beginIndex) {
				this.AtResult = CdnCmd.AT_COMMAND_RETURN_FAIL;
				return false;
			}
			// Parameters end at the first CRLF, or at the end of the message when none is present.
			int endIndex = message.indexOf(CMD_AT_WRAP);
			if (-1 == endIndex) {
				endIndex = message.length();
			}
			// For "+WHO:ab12,mobile\r\n" this yields ["ab12","mobile"], so Cdn_id becomes "AB12"
			// and clinet_type becomes "MOBILE". A parameter part made only of commas splits into
			// an empty array, and the message then falls through to the later checks.
			String[] items = message.substring(beginIndex + 1,
					endIndex).split(CdnCmd.PARAM_VALUE_SPLIT);
			if (items.length > 0) {
				this.Cdn_id = items[0].toUpperCase();
				if (items.length > 1) {
					this.clinet_type = items[1].toUpperCase();
				}
				this.Cdn_active = true;
				return true;
			}
		}
		//4、cdn标识命令
		if (CdnCmd.CDN_HEART_JUMP_COMMAND.equals(message)) {
			this.Cdn_response = this.packHeartJumpCommand();
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "XMID";
			this.needRefreshData = true;
			return true;
		}
		//获取客户端id
		if ("AT+CDNGETID=?".equals(message)) {
			// Calls into channelInfo, so this branch needs SetDeviceChannel to have run.
			this.Cdn_response = this.packIdCommand();
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "CDNGETID";
			this.needRefreshData = true;
			return true;
		}
		//5、处理心跳包
		if ("AT+XMHB=1".equals(message)) {
			this.Cdn_response = this.packHBCommand();
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "XMHB";
			this.needRefreshData = true;
			return true;
		}
		//6、处理app状态查询结果
		if (-1 != message.indexOf("+ONLINE:")) {
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "ONLINE";
			// 截取字符串获取参数
			if (-1 == message.indexOf(CMD_AT_MARK_ADD)) {
				this.AtResult = CdnCmd.AT_COMMAND_RETURN_FAIL;
				return false;
			}
			int beginIndex = message.indexOf(CMD_AT_COLON);
			if (-1 == beginIndex) {
				this.AtResult = CdnCmd.AT_COMMAND_RETURN_FAIL;
				return false;
			}
			int endIndex = message.indexOf(CMD_AT_WRAP);
			if (-1 == endIndex) {
				endIndex = message.length();
			}
			String	Str_Online = message.substring(beginIndex + 1, endIndex);
			// Only the exact text "1" counts as online; "0", "" and "1 " all set the device
			// offline.
			if (Str_Online.equals("1")) {
				this.Cdn_online = true;
			} else {
				this.Cdn_online = false;
			}
			return true;
		}
		//7、处理退出命令
		if (-1 != message.indexOf("+EXIT")) {
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "EXIT";
			this.Cdn_active = false;
			this.Cdn_online = false;
			return true;
		}
		//7、处理退出命令
		if (-1 != message.indexOf("+QUIT")) {
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "QUIT";
			this.Cdn_active = false;
			this.Cdn_online = false;
			return true;
		}
		//8、处理客户端状态查询
		if (-1 != message.indexOf(CdnCmd.CMD_AT_MARK + "ONLINE=")) {
			this.AtResult = CdnCmd.AT_COMMAND_RETURN_SUCCESS;
			this.AtErrorNo = "0";
			this.AtCmd = "ONLINE";
			// 截取字符串获取参数
			int beginIndex = message.indexOf(CdnCmd.CMD_AT_EQUALS_SINGNAL);
			if (-1 == beginIndex) {
				this.AtResult = CdnCmd.AT_COMMAND_RETURN_FAIL;
				if (null != clientChannel){
					LogUtils.w(TAG, "CDN解析失败 ==>remoteAddress[" + this.clientChannel.remoteAddress() + "]   data["
							+ message + "] !");
				}
				return false;
			}
			int endIndex = message.indexOf(CMD_AT_WRAP);
			if (-1 == endIndex) {
				endIndex = message.length();
			}
			// 获取命令参数
			String[] items = message.substring(beginIndex + 1, endIndex).split(CdnCmd.PARAM_VALUE_SPLIT);
			if (items.length > 0) {
				// "AT+ONLINE=ab12\r\n" stores "AB12"; only the first comma-separated value is
				// used.
				this.device_id = items[0].toUpperCase();
				if (null != clientChannel){
				}
				//查询设备的状态
				this.packResponOnlineCommand();
				return true;
			}
		}
		return false;
	}

}
