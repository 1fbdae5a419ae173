/*
 * Drives one executor shared by all tests: a published DeviceMessage must reach its callback's cb,
 * scheduled work must repeat, a one-off runnable must run, a throwing scheduled task must show up
 * in getErr and keep running, and shutdown must end the threads that ran the work. The tests never
 * cancel the throwing task, so it may keep reporting until the shutdown test.
 */
package com.fenvato.livehome.disruptor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.bean.DeviceMessage;
import com.fenvato.livehome.disruptor.callback.MessageCallBack;
import com.fenvato.livehome.disruptor.executor.DisruptorExecutor;
import com.fenvato.livehome.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// by name, so the shutdown test runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DisruptorExecutorTest {
	// a monitor that leaves the error list alone, so the test is the one that reads it
	private static final DisruptorExecutor executor = DisruptorExecutor.instance(1, 64, () -> { });

	@Test
	public void publishedMessageReachesItsCallbackAndScheduledWorkRuns() throws Exception {
		BlockingQueue<DeviceMessage> received = new LinkedBlockingQueue<DeviceMessage>();
		MessageCallBack cb = new MessageCallBack() {
			public void send(DeviceMessage message) { }
			public void recv(DeviceMessage message) { }
			public void cb(DeviceMessage message) { received.add(message); }
		};
		DeviceMessage sent = new DeviceMessage("SN1", new byte[] {1, 2}, DeviceMessage.ConnectType.TCP_ACCEPT, DeviceMessage.SendDir.DIR_RECV, cb);
		executor.publishEvent(sent);
		// poll gives null after 5 seconds without a delivery, which fails assertSame; the very
		// object published must arrive.
		assertSame(sent, received.poll(5, TimeUnit.SECONDS));

		CountDownLatch queried = new CountDownLatch(2);
		executor.scheduleTask(queried::countDown, 0, 50);
		// A latch of 2 needs at least two runs, so a task that runs only once fails after the
		// 5-second wait.
		assertTrue("a scheduled query runs again and again", queried.await(5, TimeUnit.SECONDS));

		CountDownLatch ran = new CountDownLatch(1);
		executor.addRunnable(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void aQueryThatThrowsIsReportedByGetErrAndRunsAgain() {
		executor.scheduleTask(() -> { throw new IllegalStateException("boom"); }, 0, 50);
		String err = "";
		// Polls getErr every 100 ms, at most 50 times (about 5 seconds), stopping at the first
		// non-empty report.
		for (int i = 0; i < 50 && err.isEmpty(); i++) {
			Util.sleep(100);
			err = executor.getErr();
		}
		assertTrue(err, err.contains("运行异常") && err.contains("boom"));
		Util.sleep(300);
		assertTrue("the failed task runs again", executor.getErr().contains("boom"));
	}

	@Test
	public void shutdownEndsTheTaskAndHandlerThreads() throws Exception {
		BlockingQueue<Thread> threads = new LinkedBlockingQueue<Thread>();
		executor.addRunnable(() -> threads.add(Thread.currentThread()));
		MessageCallBack cb = new MessageCallBack() {
			public void send(DeviceMessage message) { }
			public void recv(DeviceMessage message) { }
			public void cb(DeviceMessage message) { threads.add(Thread.currentThread()); }
		};
		executor.publishEvent(new DeviceMessage("SN2", new byte[1], DeviceMessage.ConnectType.TCP_ACCEPT, DeviceMessage.SendDir.DIR_RECV, cb));
		// The runnable's thread and the callback's thread may arrive in either order; the test
		// only needs both.
		Thread first = threads.poll(5, TimeUnit.SECONDS);
		Thread second = threads.poll(5, TimeUnit.SECONDS);
		executor.shutdown();
		// join waits up to 5 seconds for each, after which both threads must be dead.
		first.join(5000);
		second.join(5000);
		assertFalse(first.getName(), first.isAlive());
		assertFalse(second.getName(), second.isAlive());
	}
}
