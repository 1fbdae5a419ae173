/*
 * Starts a Netty TCP server on one port and hands each accepted connection to a caller-supplied
 * ChannelInitializer. bind creates a boss and a worker NioEventLoopGroup on each call, blocks
 * until the port is bound, and stores the server channel in the channel field. A listener on that
 * channel's close future shuts down both groups. As a result, stop only has to close the channel,
 * and the thread groups are released afterward. stop does nothing until a bind has set the
 * channel.
 */
package com.fenvato.livehome.cdn.control.communication.bootstrap;

import com.fenvato.livehome.util.LogUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Arrays;

public class WorkerServer {
    private static final String TAG = "[WorkerServer] ";

    private final int port;
    private final int workerGroupCount;
    private final int bossGroupCount;
    private final ChannelInitializer<SocketChannel> channelInitializer;

    Channel channel = null;

    /**
     * Arguments come in the order port, boss count, worker count, which differs from the field
     * order. A count of zero lets NioEventLoopGroup pick its default thread count.
     */
    public WorkerServer(
            int port,
            int bossGroupCount,
            int workerGroupCount,
            ChannelInitializer<SocketChannel> channelInitializer) {

        this.port = port;
        this.bossGroupCount = bossGroupCount;
        this.workerGroupCount = workerGroupCount;
        this.channelInitializer = channelInitializer;
    }

    public Channel bind() throws Exception {

        LogUtils.i(TAG, "WorkerServer 绑定[" + port + "]端口开始!");

        final NioEventLoopGroup bossGroup = new NioEventLoopGroup(bossGroupCount);
        final NioEventLoopGroup workerGroup = new NioEventLoopGroup(workerGroupCount);

        try {
            ServerBootstrap b = new ServerBootstrap();
            // childOption settings apply to each accepted connection, while option applies to the
            // listening socket itself.
            b.childOption(ChannelOption.TCP_NODELAY, true);
            b.childOption(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.SO_REUSEADDR, true);

            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class);
            b.childHandler(channelInitializer);

            // sync blocks the caller until the bind finishes. It rethrows a bind failure, such as
            // a port already in use, into the catch block.
            ChannelFuture f = b.bind(port).sync();
            channel = f.channel();

            // 通道关闭后释放线程组
            channel.closeFuture().addListener(new GenericFutureListener<Future<Void>>() {
                @Override
                public void operationComplete(Future<Void> free) throws Exception {
                    LogUtils.i(TAG, "WorkerServer channel关闭事件监听,关闭bossGroup,workerGroup开始!");
                    bossGroup.shutdownGracefully();
                    workerGroup.shutdownGracefully();
                    LogUtils.i(TAG, "WorkerServer channel关闭事件监听,关闭bossGroup,workerGroup结束!");
                }
            });

            LogUtils.i(TAG, "WorkerServer 绑定[" + port + "]端口结束!");

        } catch (Exception e) {
            LogUtils.e(TAG, "WorkerServer 绑定[" + port + "]端口失败:\r\n" + e + Arrays.toString(e.getStackTrace()));

            if (null != channel) {
                channel.close();
            }
            // Both groups are created before the try block, so they are shut down here as well.
            // Otherwise their threads would stay alive after the failed bind.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();

            throw e;

        }

        return channel;
    }

    public void stop() throws Exception {
        // After a failed bind there is no channel, and its groups are already shut down.
        if (null != channel) {
            channel.close();
        }
    }
}
