/*
 * Runs the login phase of a terminal connection. On activation it creates a CdnCmd bound to the
 * channel and sends it the login command, then passes each incoming line to that CdnCmd. When the
 * parsed command asks for a device, it looks that id up in the shared channelTypes map, attaches
 * the ChannelInfo it finds or marks the device offline, and packs the online reply. Once the
 * CdnCmd reports online, the handler swaps itself and the login codecs for CRLF framing, a mobile
 * idle timeout and a MobileBusinessHandler that shares the same CdnCmd.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.cdn.control.common.CdnCmd;
import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.common.SystemConstants;
import com.fenvato.livehome.cdn.control.communication.codec.MsgDecoder;
import com.fenvato.livehome.cdn.control.communication.codec.MsgEncoder;
import com.fenvato.livehome.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.util.concurrent.ConcurrentHashMap;

public class MobileLoginHandler extends SimpleChannelInboundHandler<String> {
	private static final String TAG = "[MobileLoginHandler] ";
	
	private CdnCmd cdnCmd = null;
	private ConcurrentHashMap<String, ChannelInfo> channelTypes = null;
	private String remoteAddress;
	
    /**
     * A single CRLF delimiter, built once per handler and handed to the frame decoder installed
     * after login.
     */
    ByteBuf[] delimiters = null;
	
	public MobileLoginHandler(ConcurrentHashMap<String,ChannelInfo> channelTypes){
		this.channelTypes = channelTypes;
	
        delimiters = new ByteBuf[1];
        delimiters[0] = Unpooled.wrappedBuffer( new byte[]{'\r','\n'});
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Cached so that log lines in later callbacks can name the peer.
		remoteAddress = ctx.channel().remoteAddress().toString().trim();
		LogUtils.d(TAG, "终端连接==> remoteAddress["+remoteAddress+"]!");
		super.channelActive(ctx);
		
		//首先发现发送未登录， 要求终端发送注册命令
		cdnCmd = new CdnCmd(ctx.channel());
		// sync() waits for the write to finish; if it fails, the cause is rethrown here and
		// reaches exceptionCaught.
		ctx.channel().writeAndFlush(cdnCmd.packLoginCommand()).sync();
		LogUtils.d(TAG, "终端连接==> remoteAddress["+remoteAddress+"],"+cdnCmd.packLoginCommand()+"!");

	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String s) throws Exception {
		LogUtils.i(TAG, "终端注册==> remoteAddress["+remoteAddress+"],注册请求["+s+"]!");

		// A false result counts as a failed login, and the else branch closes the channel.
		if(cdnCmd.parseAtCommand(s))
		{
			if(cdnCmd.GetNeedFindDevice())
			{
				 if (null != channelTypes) 
				 {
					LogUtils.i(TAG, "终端注册查询==> remoteAddress["+remoteAddress+"],查询通道 channel["+cdnCmd.GetDeviceAddress()+"]!");
					 // Modules are stored in this map under their CDN id by ModuleLoginHandler, so
					 // a terminal can only reach a module that is logged in.
					 ChannelInfo channelInfo = channelTypes.get(cdnCmd.GetDeviceAddress());
					 if(null != channelInfo)
					 {
						 //发送在线命令
						 LogUtils.d(TAG, "终端注册查询==> remoteAddress["+remoteAddress+"],设备在线device["+cdnCmd.GetDeviceAddress()+"]!");
						 cdnCmd.SetDeviceChannel(channelInfo);
						 cdnCmd.packIdCommand();
					 }
					 else
					 {
						 //终端需要的设备未启动
						 LogUtils.d(TAG, "终端注册查询==> remoteAddress["+remoteAddress+"],设备不在线  device["+cdnCmd.GetDeviceAddress()+"]!");
						 cdnCmd.SetOffLine();
					 }
					 // The reply is packed whether or not the device was found, so the terminal
					 // learns either state.
					 cdnCmd.packResponOnlineCommand();					 
				 }
				 else
				 {
					 LogUtils.d(TAG, "终端注册查询==> remoteAddress["+remoteAddress+"],获取通道列表失败!");
					 ctx.channel().close();
				 }
			}
			// The listener only logs the result; a failed write does not close the channel.
			if(cdnCmd.GetNeedUpdateStatus())
			{
				
				LogUtils.d(TAG, "终端注册==> remoteAddress["+remoteAddress+"],注册响应["+cdnCmd.Cdn_response+"]!");
				//发送响应
				ctx.channel().writeAndFlush(cdnCmd.GetResponse())
				  		.addListener(new ChannelFutureListener() {
							
							@Override
							public void operationComplete(ChannelFuture future) throws Exception {
								if (future.isSuccess()) {
									 LogUtils.d(TAG,"终端注册  ==>remoteAddress["+ctx.channel().remoteAddress()+"] success]!");
								 } else {
									 LogUtils.i(TAG,"终端注册  ==>remoteAddress["+ctx.channel().remoteAddress()+"] fail ]!");
									 future.cause().printStackTrace();
								 }
							}
						});
			}
			if(cdnCmd.GetCdnOnline())
			{
				//调整响应PIPELINE
				ctx.pipeline().remove(this);
				ctx.pipeline().remove("timeout");
				ctx.pipeline().remove("Decoder");
				ctx.pipeline().remove("Encoder");
				//增加终端数据包解码
				ctx.pipeline().addLast("timeout",new MessageTimeoutHandler(SystemConstants.MOBILE_TIMEOUT_IDLE));
				
				// Frames end at CRLF, which is stripped, and are at most 1024 bytes; a longer
				// frame makes the decoder throw.
				ctx.pipeline().addLast("Framer",    new DelimiterBasedFrameDecoder(1024, delimiters));
				ctx.pipeline().addLast("DecoderString", new MsgDecoder());
				// Passing the same cdnCmd carries the device attachment made during login into the
				// business phase.
				ctx.pipeline().addLast("command",  new MobileBusinessHandler(channelTypes,cdnCmd));
				//服务器发送的应答消息
				ctx.pipeline().addLast("EncoderString", new MsgEncoder());
			}
		}	
		else{
			LogUtils.w(TAG, "终端注册==> remoteAddress["+remoteAddress+"],注册失败!");
			ctx.channel().close();
		}
	}
	
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		LogUtils.w(TAG, "moblie login unregister ctx[" + ctx.channel() + "]!");
		// This only runs while the channel is still in login; after the swap, this handler is out
		// of the pipeline and gets no more events.
		if(null != cdnCmd.channelInfo){
			 cdnCmd.SetDeviceChannel(null);
		}
		cdnCmd = null;
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// Closing the channel leads to unregistration, which runs the cleanup in
		// channelUnregistered.
		ctx.channel().close();
	}	
}
