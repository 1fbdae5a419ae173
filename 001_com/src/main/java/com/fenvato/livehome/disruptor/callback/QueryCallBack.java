/*
 * Single no-argument hook that DisruptorExecutor schedules to run repeatedly.
 */
package com.fenvato.livehome.disruptor.callback;

public interface QueryCallBack {
	public void query();
}
