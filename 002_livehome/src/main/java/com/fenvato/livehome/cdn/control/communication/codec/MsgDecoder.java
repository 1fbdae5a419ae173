/*
 * Turns each chunk of inbound bytes into a byte[] message with no framing, and logs the chunk as
 * UTF-8 text.
 */
package com.fenvato.livehome.cdn.control.communication.codec;

import com.fenvato.livehome.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class MsgDecoder extends ByteToMessageDecoder {
    private static final String TAG = "[MsgDecoder] ";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) throws Exception {
        // All readable bytes are taken at once. A message split across two reads reaches later
        // handlers as two arrays, and two messages in one read arrive as one array.
        if (in.readableBytes() > 0) {
            byte[] bytes = new byte[in.readableBytes()];
            in.readBytes(bytes);

            Channel incoming = ctx.channel();
            LogUtils.i(TAG, "解码数据 ==>remoteAddress[" + incoming.remoteAddress() + "]  data[" + new String(bytes, "UTF-8") + "]!");

            list.add(bytes);
        }
    }
}
