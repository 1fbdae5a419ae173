/*
 * Encodes outbound Strings either as binary or as plain text. A message that starts with the hex
 * marker F4F5 and ends with F4FB is converted from hex to bytes. Any other non-empty message is
 * written as its characters, and an empty one writes nothing.
 */
package com.fenvato.livehome.cdn.control.communication.codec;

import com.fenvato.livehome.cdn.control.common.BitUtils;
import com.fenvato.livehome.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class MsgEncoderDirect extends MessageToByteEncoder<String> {
    private static final String TAG = "[MsgEncoderDirect] ";

    protected void encode(ChannelHandlerContext ctx,
                          String msg, ByteBuf out) throws Exception {

        LogUtils.d(TAG, "直编码数据 ==>remoteAddress[" + ctx.channel().remoteAddress() + "]   msg[" + msg + "] size[" + msg.length() + "]!");
        if (!msg.isEmpty()) {
            // The length must exceed 8. So a message made only of the two markers, such as
            // "F4F5F4FB", fails this test and is sent as text.
            if (msg.length() > 8 && msg.charAt(0) == 'F' && msg.charAt(1) == '4' && msg.charAt(2) == 'F' && msg.charAt(3) == '5'
                    && msg.charAt(msg.length() - 4) == 'F' && msg.charAt(msg.length() - 3) == '4' && msg.charAt(msg.length() - 2) == 'F' && msg.charAt(msg.length() - 1) == 'B') {
                byte[] bytes = BitUtils.hexStringToBinary(msg);
                if (null != bytes) {
                    LogUtils.d(TAG, "直编码填string ==>remoteAddress[" + ctx.channel().remoteAddress() + "]   data[" + new String(bytes, "UTF-8") + "] size[" + bytes.length + "]!");
                    out.writeBytes(bytes);

                } else {
                    // When the hex conversion returns null, nothing is written for this message
                    // and only a warning is logged.
                    LogUtils.w(TAG, "直编码填string ==>remoteAddress[" + ctx.channel().remoteAddress() + "]   msg[" + msg + "] 转码失败!");
                }
            } else {
                LogUtils.d(TAG, "直编码填byte ==>remoteAddress[" + ctx.channel().remoteAddress() + "]   msg[" + msg + "] size[" + msg.length() + "]!");
                // This branch uses the platform default charset, not UTF-8.
                out.writeBytes(msg.getBytes());
            }
        }

    }
}
