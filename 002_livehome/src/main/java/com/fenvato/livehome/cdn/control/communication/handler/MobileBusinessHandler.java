/*
 * Handles byte[] messages from a mobile terminal connection and uses a CdnCmd to tell its own
 * commands apart from data meant for a device. When parseAtCommand accepts the text, a lookup in
 * the shared channelTypes map may record the device entry or mark the device offline. A response
 * held in Cdn_response may then be written back to the terminal. Text that is not a command is
 * forwarded, with CR LF appended, to the device channel held in cdnCmd.channelInfo.
 */
package com.fenvato.livehome.cdn.control.communication.handler;

import com.fenvato.livehome.cdn.control.common.CdnCmd;
import com.fenvato.livehome.cdn.control.common.ChannelInfo;
import com.fenvato.livehome.util.LogUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 移动终端业务处理
 */
public class MobileBusinessHandler extends SimpleChannelInboundHandler<byte[]> {

    private static final String TAG = "[MobileBusinessHandler] ";

    /**
     * Command parser and state for this connection. If it is null, every read closes the channel.
     */
    private CdnCmd cdnCmd = null;
    /**
     * Map shared by the caller and keyed by the device address string that GetDeviceAddress
     * returns. A missing key means the device is treated as offline.
     */
    private ConcurrentHashMap<String, ChannelInfo> channelTypes = null;

    public MobileBusinessHandler(
            ConcurrentHashMap<String, ChannelInfo> channelTypes,
            CdnCmd cdnCmd
    ) {
        this.channelTypes = channelTypes;
        this.cdnCmd = cdnCmd;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, byte[] pkgBuff)
            throws Exception {


        String mobileCmd = new String(pkgBuff, "UTF-8");
        Channel incoming = ctx.channel();

        LogUtils.i(TAG, "终端数据 ==> >remoteAddress[" + incoming.remoteAddress() + "] message[" + mobileCmd + "]!");

        if (null != cdnCmd) {
            // A false result means the text is not a command, so it takes the pass-through branch
            // below.
            if (cdnCmd.parseAtCommand(mobileCmd)) {

                if (cdnCmd.GetNeedFindDevice()) {
                    //查询设备
                    if (null != channelTypes) {
                        LogUtils.d(TAG, "终端查询==> remoteAddress[" + incoming.remoteAddress() + "],查询通道 channel[" + cdnCmd.GetDeviceAddress() + "]!");

                        ChannelInfo cInfo = channelTypes.get(cdnCmd.GetDeviceAddress());
                        if (cInfo != null) {
                            LogUtils.d(TAG, "终端查询==> remoteAddress[" + incoming.remoteAddress() + "],设备在线 device[" + cdnCmd.GetDeviceAddress() + "]!");
                            cdnCmd.SetDeviceChannel(cInfo);
                        } else {
                            LogUtils.d(TAG, "终端查询==> remoteAddress[" + incoming.remoteAddress() + "],设备不在线  device[" + cdnCmd.GetDeviceAddress() + "]!");
                            cdnCmd.SetOffLine();
                        }
                        // The response is packed in both cases, but only after the device entry or
                        // the offline flag has been set.
                        cdnCmd.packResponOnlineCommand();
                    } else {
                        LogUtils.w(TAG, "终端查询==> remoteAddress[" + incoming.remoteAddress() + "],获取通道列表失败!");
                        // Without the map no lookup can be answered, so the terminal connection is
                        // closed.
                        ctx.channel().close();
                    }
                }

                if (cdnCmd.GetNeedUpdateStatus()) {
                    LogUtils.d(TAG, "终端命令==>>remoteAddress[" + incoming.remoteAddress() + "] message[" + cdnCmd.Cdn_response + "]!");
                    // The write is asynchronous. The listener only logs the outcome and leaves the
                    // channel open on failure.
                    ctx.channel().writeAndFlush(cdnCmd.Cdn_response).addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future)
                                throws Exception {
                            if (future.isSuccess()) {
                                LogUtils.d(TAG, "终端命令  ==>remoteAddress[" + incoming.remoteAddress() + "] success]!");
                            } else {
                                LogUtils.e(TAG, "终端命令 ==>remoteAddress[" + incoming.remoteAddress() + "] fail ]!");
                                future.cause().printStackTrace();
                            }

                        }
                    });
                }

            } else {
                //透明传输
                LogUtils.i(TAG, "终端控制 ==>>remoteAddress[" + incoming.remoteAddress() + "]  message[" + new String(pkgBuff, "UTF-8") + "]!");
                // Forwarding needs a device entry in cdnCmd.channelInfo. With no entry, or with an
                // entry whose channel is null, the message is logged and dropped.
                if(null == cdnCmd.channelInfo){
                    LogUtils.e(TAG, "终端控制发送 ==>>remoteAddress[" + incoming.remoteAddress() + "] 设备离线");
                }
                else if (null != cdnCmd.channelInfo.getChannel()) {
                    LogUtils.e(TAG, "终端控制发送 ==>>remoteAddress[" + incoming.remoteAddress() + "] 设备发送"+" message["+new String(pkgBuff, "UTF-8")+"]" +" to ["+ cdnCmd.channelInfo.getChannel().remoteAddress() + "]");
                    // The text goes to the device's channel, not to this one, with CR LF appended.
                    // The device pipeline's encoders decide which bytes are actually sent.
                    ChannelFuture channelFuture = cdnCmd.channelInfo.getChannel().writeAndFlush(mobileCmd + "\r\n");
                    channelFuture.addListener(new ChannelFutureListener() {

                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (future.isSuccess()) {
                                LogUtils.d(TAG, "终端控制发送 ==>remoteAddress[" + incoming.remoteAddress() + "] success]!");
                            } else {
                                LogUtils.e(TAG, "终端控制发送==>remoteAddress[" + incoming.remoteAddress() + "] fail ]!");
                                future.cause().printStackTrace();
                            }

                        }
                    });
                } else {
                    LogUtils.e(TAG, "终端控制发送 ==>>remoteAddress[" + incoming.remoteAddress() + "] 设备通道未找到");
                }
            }


        } else {
            LogUtils.w(TAG, "设备控制未就绪 ==>>remoteAddress[" + incoming.remoteAddress() + "]  message[" + new String(pkgBuff, "UTF-8") + "]!");

            ctx.channel().close();

        }

    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx)
            throws Exception {
        Channel mobileChannel = ctx.channel();
        LogUtils.w(TAG, "moblie business unregister ctx[" + mobileChannel + "]!");

        //找到关联的设备command，赋空
        if (null != cdnCmd.channelInfo) {
            cdnCmd.SetDeviceChannel(null);
        }
        cdnCmd = null;
    }


    @Override
    /**
     *异常情况处理
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception closes the terminal connection, which then leads to channelUnregistered
        // and the reset of the device entry.
        cause.printStackTrace();
        ctx.channel().close();
    }

}
