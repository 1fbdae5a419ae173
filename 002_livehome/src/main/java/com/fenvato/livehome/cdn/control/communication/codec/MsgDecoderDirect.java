/*
 * Decodes inbound bytes in one of two ways. Data matching the two-byte frame head is passed on as
 * a hex string encoded to UTF-8 bytes, and anything else is passed on as the raw bytes.
 */
package com.fenvato.livehome.cdn.control.communication.codec;

import com.fenvato.livehome.cdn.control.common.BitUtils;
import com.fenvato.livehome.util.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class MsgDecoderDirect extends ByteToMessageDecoder {
    private static final String TAG = "[MsgDecoderDirect] ";

    /**
     * The frame head, set to 0xf4 0xf5 by the constructor.
     */
    byte[] head = null;

    public MsgDecoderDirect(){
        head = new byte[2];
        head[0] = (byte) 0xf4;
        head[1] = (byte) 0xf5;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) throws Exception {
        int len = in.readableBytes();
        // With two or fewer readable bytes nothing is read. ByteToMessageDecoder keeps those bytes
        // buffered and calls again once more data arrives.
        if (len > 2) {
            byte[] bytes = new byte[len];
            in.readBytes(bytes);

            Channel incoming = ctx.channel();
            String s = null;
            // Both the received bytes and the head go through the same BitUtils conversion, so the
            // two values are compared in the same form.
            int received = BitUtils.byteArrayToShort(bytes);
            int expected = BitUtils.byteArrayToShort(head);
            // 以帧头开头的二进制数据转为十六进制字符串
            if(received == expected){
                s =  BitUtils.binaryToHexString(bytes);
                LogUtils.i(TAG, "直解码数据 byte==>remoteAddress[" + incoming.remoteAddress() + "]   data["+s+"] !");
                list.add(s.getBytes("UTF-8"));
            }
            else {
                s = new String(bytes, "UTF-8");
                LogUtils.i(TAG, "直解码数据 string==>remoteAddress[" + incoming.remoteAddress() + "] data ["+ s+ "] !");
                list.add(bytes);
            }


        }


    }
}
