/*
 * Encodes each outbound String as UTF-8 bytes followed by a CR LF pair, so the peer receives
 * line-terminated text.
 */
package com.fenvato.livehome.cdn.control.communication.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class MsgEncoder extends MessageToByteEncoder<String> {
    private static final String TAG = "[MsgEncoder] ";
    byte[] crlf = null;


    public MsgEncoder() {
        crlf = new byte[2];
        crlf[0] = 0x0d;
        crlf[1] = 0x0a;
    }

    /**
     * An empty message still writes the two-byte line ending.
     */
    protected void encode(ChannelHandlerContext ctx,
                          String msg, ByteBuf out) throws Exception {
        out.writeBytes(msg.getBytes("UTF-8"));
        out.writeBytes(crlf);
    }
}
