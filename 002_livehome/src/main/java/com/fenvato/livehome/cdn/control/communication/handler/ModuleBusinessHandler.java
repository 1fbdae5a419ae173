/*
 * Handles a logged-in module's traffic once ModuleLoginHandler has installed it. It shares that
 * login's CdnCmd and the channelTypes map. Each frame is decoded as UTF-8 and stamps the
 * ChannelInfo's time. Text that CdnCmd parses as an AT command may produce a reply on the module's
 * own channel, and any other text is written as the same string to every open channel in the
 * ChannelInfo's hashmap. On unregistration it unlinks the channel and removes the map entry only
 * while that entry is still this login's ChannelInfo.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.cdn.control.common.CdnCmd;
import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.util.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleBusinessHandler extends SimpleChannelInboundHandler<byte[]> {
	private static final String TAG = "[ModuleBusinessHandler] ";
	
	private CdnCmd cdnCmd = null;
	private ConcurrentHashMap<String, ChannelInfo> channelTypes = null;
	
	public ModuleBusinessHandler(ConcurrentHashMap<String,ChannelInfo> channelTypes,CdnCmd cdnCmd)
	{
		this.channelTypes = channelTypes;
		this.cdnCmd = cdnCmd;
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, byte[] data) throws Exception {
		// Frames arrive as bytes after CRLF framing has stripped the delimiter.
		String s = new String(data, "UTF-8");
		LogUtils.i(TAG, "模块数据 ==> message["+s+"]!");
		
		// Stamping the time on every frame records when the module last sent data.
		cdnCmd.channelInfo.setCreateTime(System.currentTimeMillis());
		if(null != cdnCmd)
		{
			// A true result takes the AT reply path; a false result sends the text to the
			// broadcast path below.
			if(cdnCmd.parseAtCommand(s))
			{
				if(cdnCmd.GetNeedUpdateStatus())
				{
					//发送响应
					LogUtils.d(TAG, "设备命令==> >remoteAddress["+ctx.channel().remoteAddress()+"] message["+cdnCmd.Cdn_response+"]!");
					// The reply listener only logs; a failed write leaves the channel open.
					ctx.channel().writeAndFlush(cdnCmd.Cdn_response)
					  		.addListener(new ChannelFutureListener() {
								
								@Override
								public void operationComplete(ChannelFuture future) throws Exception {
									if (future.isSuccess()) {
										 LogUtils.d(TAG,"设备命令  ==>remoteAddress["+ctx.channel().remoteAddress()+"] success]!");
									 } else {
										 LogUtils.i(TAG,"设备命令==>remoteAddress["+ctx.channel().remoteAddress()+"] fail ]!");
										 future.cause().printStackTrace();
									 }
								}
							});
				}
			}
			else{
				//不是AT命令数据包，转向模块的所有终端
				//1、查询通道是否合法，终端是否完成注册
				if(null == cdnCmd.channelInfo)
				{
					LogUtils.e(TAG, "设备未完成注册  Channel["+ctx.channel()+"],数据丢弃!");
					return;
				}
				else if(null == cdnCmd.channelInfo.hashmap)
				{
					LogUtils.e(TAG, "设备命令==> Channel["+ctx.channel()+"] 通道不可用!");
					return;
				}
				
				//群发模块数据到所有的终端
				//注意：群发的数据，终端需要区分本终端的数据
				for(Map.Entry<String, Channel> entry:cdnCmd.channelInfo.hashmap.entrySet())
				{
					Channel channel = entry.getValue();
		
					if((channel != null) && channel.isOpen())
					{
						channel.writeAndFlush(s)
						  		.addListener(new ChannelFutureListener() {
									
									@Override
									public void operationComplete(ChannelFuture future) throws Exception {
										if (future.isSuccess()) {
											 LogUtils.d(TAG,"模块群回数据  ==>remoteAddress["+channel.remoteAddress()+"] [ success]!");
										 } else {
											 LogUtils.i(TAG,"模块群回数据  ==>remoteAddress["+channel.remoteAddress()+"] [ fail ]!");
											 future.cause().printStackTrace();
										 }
									}
								});
					}
					else{
						LogUtils.e(TAG,"模块群回数据  ==>remoteAddress["+channel.remoteAddress()+"] [ 通道失效]!");
					}
				}
			}
		}
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		LogUtils.w(TAG, "module business unregister ctx[" + ctx.channel() + "]!");
		
		if(null != cdnCmd.channelInfo){
			 // Clearing the channel inside the shared ChannelInfo lets other code still holding it
			 // see that the module has no live channel.
			 cdnCmd.channelInfo.setChannel(null);
			 // Only this login's entry: a module that logged in again under the id keeps its own.
			 channelTypes.remove(cdnCmd.GetCdnID(), cdnCmd.channelInfo);
			 // With the link cleared, any later non-AT frame on this handler stops at the
			 // registration check.
			 cdnCmd.channelInfo = null;
		}
		
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		LogUtils.e(TAG, "module channel exceptionCaught ctx[" + ctx.channel() + "]!\r\n" + cause.getMessage());
		// Closing the channel leads to unregistration, which removes this login's map entry.
		ctx.channel().close();
	}
}
