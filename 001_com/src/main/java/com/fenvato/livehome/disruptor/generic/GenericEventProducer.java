package com.fenvato.livehome.disruptor.generic;

import com.lmax.disruptor.RingBuffer;

/**
 * Publishes values into the ring buffer: claims the next slot, sets the value and publishes it.
 */
public class GenericEventProducer<T> {
	private final RingBuffer<GenericEvent<T>> ringBuffer;

	public GenericEventProducer(RingBuffer<GenericEvent<T>> ringBuffer) {
		this.ringBuffer = ringBuffer;
	}

	public void onData(T data) {
		// Blocks while the ring is full.
		long sequence = ringBuffer.next();
		try {
			ringBuffer.get(sequence).set(data);
		} finally {
			// In finally because a claimed sequence must be published, or consumers stall waiting
			// for it.
			ringBuffer.publish(sequence);
		}
	}
}
