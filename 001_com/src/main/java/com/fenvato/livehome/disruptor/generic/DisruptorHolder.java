/*
 * Holds default Disruptor setup values: a 1024-slot buffer, a generic event factory and the JDK
 * default thread factory.
 */
package com.fenvato.livehome.disruptor.generic;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Disruptor初始化参数设置类
 */
public class DisruptorHolder<T> {
	private int bufferSize = 1024;
	private GenericEventFactory<T> eventFactory = new GenericEventFactory<T>();
	private ThreadFactory threadFactory = Executors.defaultThreadFactory();
}
