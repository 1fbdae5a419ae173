/*
 * Runs a module's login phase. On activation it creates a CdnCmd for the channel and sends the
 * login command. It then feeds each incoming line to that CdnCmd. When the CdnCmd reports the
 * module active, it stores a new ChannelInfo in the shared channelTypes map under the module's CDN
 * id and links it to both the channel and the CdnCmd. It then replaces itself and the login codecs
 * with CRLF framing, two idle handlers, byte-level codecs and a ModuleBusinessHandler. A line that
 * fails to parse, or one that parses but leaves the module inactive, closes the channel.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.cdn.control.common.CdnCmd;
import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.common.SystemConstants;
import com.fenvato.livehome.cdn.control.communication.codec.MsgDecoderDirect;
import com.fenvato.livehome.cdn.control.communication.codec.MsgEncoderDirect;
import com.fenvato.livehome.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleLoginHandler extends  SimpleChannelInboundHandler<String> {
	private static final String TAG = "[ModuleLoginHandler] ";
	
	private CdnCmd cdnCmd = null;
	private ConcurrentHashMap<String, ChannelInfo> channelTypes = null;
	private String remoteAddress;
	
    ByteBuf[] delimiters = null;

	public ModuleLoginHandler(ConcurrentHashMap<String,ChannelInfo> channelTypes){
		this.channelTypes = channelTypes;
		
		
        delimiters = new ByteBuf[1];
        delimiters[0] = Unpooled.wrappedBuffer( new byte[]{'\r','\n'});
        
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Cached so that log lines in later callbacks can name the peer.
		remoteAddress = ctx.channel().remoteAddress().toString().trim();
		
		super.channelActive(ctx);
		
		//首先发现发送未登录， 要求终端发送注册命令
		cdnCmd = new CdnCmd(ctx.channel());
		
		// sync() waits for the login command to be written; if the write fails, the cause is
		// rethrown and reaches exceptionCaught.
		ctx.channel().writeAndFlush(cdnCmd.packLoginCommand()).sync();
		
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String s) throws Exception {
	
		LogUtils.i(TAG, "模块注册==> remoteAddress["+remoteAddress+"],注册响应["+s+"]!");
		
		if(cdnCmd.parseAtCommand(s))
		{
			if(cdnCmd.GetNeedUpdateStatus())
			{
				//发送响应
				ctx.channel().writeAndFlush(cdnCmd.GetResponse());
				
			}
			// Activation has to happen on the first parsed line, because the else branch closes
			// the channel.
			if(cdnCmd.GetCdnActive())
			{
				//当模块注册完后，本地保存通道的状态
				ChannelInfo channelInfo = new ChannelInfo();
				if(null != channelInfo)
				{
					//保存通道
					channelTypes.put(cdnCmd.GetCdnID(), channelInfo);
					channelInfo.setChannel(ctx.channel());
					cdnCmd.SetDeviceChannel(channelInfo);
					channelInfo.setChannelId(cdnCmd.GetCdnID());
					LogUtils.i(TAG, "模块注册==> remoteAddress["+remoteAddress+"],新建信息["+cdnCmd.GetCdnID()+"]!");
	
					// Removal by name expects the pipeline setup to have installed timeout,
					// Decoder and Encoder; if one is missing, remove throws
					// NoSuchElementException.
					ctx.pipeline().remove(this);
					//增加模块数据包解码
					ctx.pipeline().remove("timeout");
					ctx.pipeline().remove("Decoder");
					ctx.pipeline().remove("Encoder");
					
					// Both idle handlers see every read, so each keeps its own idle clock.
					ctx.pipeline().addLast("delay", new ModuleDataTimeoutHandler(channelInfo,SystemConstants.MODULE_SEND_TIMEOUT));
					ctx.pipeline().addLast("timeout",new MessageTimeoutHandler(SystemConstants.MODULE_TIMEOUT_IDLE));
					
					// Frames end at CRLF, which is stripped, and are at most 1024 bytes; a longer
					// frame makes the decoder throw.
					ctx.pipeline().addLast("Framer",    new DelimiterBasedFrameDecoder(1024, delimiters));
					ctx.pipeline().addLast("DecoderDirect", new MsgDecoderDirect());
					// The business handler gets this cdnCmd with its device channel already set.
					ctx.pipeline().addLast("command",  new ModuleBusinessHandler(channelTypes,cdnCmd));
					//服务器发送的应答消息
					ctx.pipeline().addLast("EncoderDirect", new MsgEncoderDirect());
				}

			}
			else{
				LogUtils.i(TAG, "模块注册==> remoteAddress["+remoteAddress+"],注册未完成!");
				
				// Before closing, unlink any ChannelInfo and drop the id from the map.
				if(null != cdnCmd.channelInfo){
					 cdnCmd.channelInfo.setChannel(null);
				
					 if (channelTypes.containsKey(cdnCmd.GetCdnID())) {
						channelTypes.remove(cdnCmd.GetCdnID());
					 }
			    }

				//直接断开链路，避免未知的错误
				ctx.channel().close();
			}
		}	
		else{
			LogUtils.i(TAG, "模块注册==> remoteAddress["+remoteAddress+"],注册失败!");
			if(null != cdnCmd.channelInfo){
				 cdnCmd.channelInfo.setChannel(null);
			
				 if (channelTypes.containsKey(cdnCmd.GetCdnID())) {
					channelTypes.remove(cdnCmd.GetCdnID());
				 }
		    }
			//直接断开链路，避免未知的错误
			ctx.channel().close();
		}
	}
	
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		LogUtils.w(TAG, "module login unregister ctx[" + ctx.channel() + "]!");
		
		// This only runs while the channel is still in login; once activation removes the handler,
		// it gets no further events.
		if(null != cdnCmd.channelInfo){
			 cdnCmd.channelInfo.setChannel(null);
			 cdnCmd.channelInfo = null;
			 channelTypes.remove(cdnCmd.GetCdnID());
		}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		// Closing the channel triggers unregistration, which runs the cleanup in
		// channelUnregistered.
		ctx.channel().close();
	}
}
