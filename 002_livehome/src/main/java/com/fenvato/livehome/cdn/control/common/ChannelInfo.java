package com.fenvato.livehome.cdn.control.common;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The CDN's record of one logged-in appliance module: its channel (null once the module is gone) and
 * the phone channels attached to it, keyed by their client number.
 */
public class ChannelInfo {
	private Channel channel = null;
	private String channelId = null;
	private long createTime = 0;
	private final AtomicInteger lastClientNo = new AtomicInteger(0);

	/**
	 * Keys are client numbers as decimal strings, as written by getClientNo.
	 */
	public ConcurrentHashMap<String, Channel> hashmap = new ConcurrentHashMap<String, Channel>();

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Gives the phone the next client number, starting at 1, and attaches its channel to the module.
	 */
	public int getClientNo(Channel clientChannel) {
		// Atomic, so phones logging in at the same moment get distinct numbers. A number is never
		// reused within this record.
		int clientNo = lastClientNo.incrementAndGet();
		hashmap.put(String.valueOf(clientNo), clientChannel);
		return clientNo;
	}
}
