/*
 * Closes a connection when nothing has been read from it for the given number of seconds. Passing
 * zero for the write and all-idle times turns those checks off.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.util.LogUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * 消息超时控制
 */
public class MessageTimeoutHandler extends IdleStateHandler {
    private static final String TAG = "[MessageTimeoutHandler] ";

    public MessageTimeoutHandler(int readIdleTimeSeconds) {
        super(readIdleTimeSeconds, 0, 0);
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt)
            throws Exception {
        // The super call passes the idle event on to later handlers before the channel is closed.
        super.channelIdle(ctx, evt);
        if (IdleState.READER_IDLE == evt.state()) {
            if (ctx.channel().isOpen()) {
                LogUtils.w(TAG, "MessageTimeout==> remoteAddress[" + ctx.channel().remoteAddress() + "],通道将被断开!");
                ctx.channel().close();
            }
        }
    }
}
