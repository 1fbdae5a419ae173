package com.fenvato.livehome.disruptor.generic;

import com.lmax.disruptor.EventFactory;

/**
 * Fills the ring buffer with empty GenericEvent slots.
 */
public class GenericEventFactory<T> implements EventFactory<GenericEvent<T>> {
	@Override
	public GenericEvent<T> newInstance() {
		// Runs once per slot when the ring buffer is built; slots are then reused.
		return new GenericEvent<T>();
	}
}
