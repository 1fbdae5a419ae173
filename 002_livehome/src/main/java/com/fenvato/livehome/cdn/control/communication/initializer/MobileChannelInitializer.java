/*
 * Sets up the pipeline of each socket accepted for mobile clients: a MessageTimeoutHandler built
 * with the mobile login wait, a string decoder and encoder, and a MobileLoginHandler that gets the
 * shared channelTypes map.
 */
package com.fenvato.livehome.cdn.control.communication.initializer;

import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.cdn.control.common.SystemConstants;
import com.fenvato.livehome.cdn.control.communication.handler.MessageTimeoutHandler;
import com.fenvato.livehome.cdn.control.communication.handler.MobileLoginHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.concurrent.ConcurrentHashMap;

public class MobileChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final String TAG = "[MobileChannelInitializer] ";

    /**
     * The caller's map, handed by reference to every MobileLoginHandler created here, so all
     * mobile channels work on the same instance.
     */
    ConcurrentHashMap<String, ChannelInfo> channelTypes = null;

    public MobileChannelInitializer(ConcurrentHashMap<String, ChannelInfo> channelTypes) {
        this.channelTypes = channelTypes;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline pipeline = socketChannel.pipeline();
        socketChannel.pipeline().addLast("timeout", new MessageTimeoutHandler(SystemConstants.MOBILE_LOGIN_WAIT));

        // Inbound data runs timeout, decoder, login in that order, so the login handler reads
        // Strings, while anything it writes leaves through the encoder.
        pipeline.addLast("Decoder", new StringDecoder());
        pipeline.addLast("Encoder", new StringEncoder());
        pipeline.addLast("login", new MobileLoginHandler(channelTypes));
    }
}
