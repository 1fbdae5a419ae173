/*
 * Watches a logged-in module for read idleness. After idleTime seconds with no reads,
 * IdleStateHandler's default channelIdle passes the event on down the pipeline.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.cdn.control.common.ChannelInfo;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

public class ModuleDataTimeoutHandler extends IdleStateHandler  {
	private static final String TAG = "[ModuleDataTimeoutHandler] ";	
	
	ChannelInfo channelInfo = null;
	
	public ModuleDataTimeoutHandler(ChannelInfo channelInfo,int idleTime) {
		// Zeros turn off the writer and all-idle checks.
		super(idleTime,0,0);
	
		this.channelInfo = channelInfo;
	}

	@Override
	protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) throws Exception {
		super.channelIdle(ctx, evt);
	}
}
