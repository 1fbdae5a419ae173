package com.fenvato.livehome.disruptor.generic;

/**
 * One ring-buffer slot holding a value of type T.
 */
public class GenericEvent<T> {
	/**
	 * Stays set after the slot is handled, until a later publish writes this slot again.
	 */
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
