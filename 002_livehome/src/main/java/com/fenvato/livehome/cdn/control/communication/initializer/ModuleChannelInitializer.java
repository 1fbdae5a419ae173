/*
 * Builds the pipeline for each accepted module socket the same way as the mobile side, except that
 * the timeout handler takes the module login wait and the last handler is a ModuleLoginHandler.
 */
package com.fenvato.livehome.cdn.control.communication.initializer;

import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.common.SystemConstants;
import com.fenvato.livehome.cdn.control.communication.handler.MessageTimeoutHandler;
import com.fenvato.livehome.cdn.control.communication.handler.ModuleLoginHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "[ModuleChannelInitializer] ";

    /**
     * Passed by reference to every ModuleLoginHandler created here, so all module channels see the
     * same entries.
     */
    ConcurrentHashMap<String, ChannelInfo> channelTypes = null;

    public ModuleChannelInitializer(ConcurrentHashMap<String, ChannelInfo> channelTypes) {
        this.channelTypes = channelTypes;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline pipeline = socketChannel.pipeline();
        socketChannel.pipeline().addLast("timeout", new MessageTimeoutHandler(SystemConstants.MODULE_LOGIN_WAIT));
        // StringDecoder() and StringEncoder() with no argument use the platform default charset,
        // so both peers must agree on it for non-ASCII text.
        pipeline.addLast("Decoder", new StringDecoder());
        pipeline.addLast("Encoder", new StringEncoder());
        pipeline.addLast("login", new ModuleLoginHandler(channelTypes));
    }
}
