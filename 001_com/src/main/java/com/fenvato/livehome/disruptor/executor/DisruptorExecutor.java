/*
 * Builds one process-wide Disruptor that hands published DeviceMessage events to a
 * MessageWorkHandler. It also builds a scheduled pool for repeating QueryCallBack tasks and a
 * single-thread executor for one-off Runnables. All of this state is static and is created by
 * whichever constructor the first instance() call runs, and later calls return that same object.
 * Each constructor registers the handler, schedules a query every 3 s after a 1 s delay, builds
 * the producer, and only then starts the Disruptor. Scheduled DeviceTasks share the errRet vector,
 * which getErr drains.
 */
package com.fenvato.livehome.disruptor.executor;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.fenvato.livehome.bean.DeviceMessage;
import com.fenvato.livehome.disruptor.callback.QueryCallBack;
import com.fenvato.livehome.disruptor.generic.GenericEvent;
import com.fenvato.livehome.disruptor.generic.GenericEventFactory;
import com.fenvato.livehome.disruptor.generic.GenericEventProducer;
import com.fenvato.livehome.disruptor.handler.MessageWorkHandler;
import com.fenvato.livehome.disruptor.task.DeviceTask;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.StringUtils;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DisruptorExecutor {
	static final private String TAG = "[DisruptorExecutor] ";
	
	/**
	 * Volatile so the double-checked locking in instance() never hands out a reference to a
	 * half-built object.
	 */
	static volatile private DisruptorExecutor instance=null;
	static private Disruptor<GenericEvent<DeviceMessage>> disruptor=null;
	static private RingBuffer<GenericEvent<DeviceMessage>> ringBuffer=null;
	static private GenericEventProducer<DeviceMessage> producer=null;
	
	static private ScheduledExecutorService taskTimer = null;
	static private ExecutorService taskSingle = null;
	/**
	 * Default ring size. The Disruptor requires a power of two, so any size passed to the
	 * three-argument constructor must be one too.
	 */
	static private int bufferSize = 128;
	static private int coreNum = 1;
	
	/**
	 * Incremented on each scheduleTask call, so each DeviceTask gets its own number.
	 */
	static private int queryThreadNum = 0;
	/**
	 * Instance field that guards run(), so disruptor.start() happens only once.
	 */
	private boolean started = false;
	static private Vector<String> errRet = null;	//捕获的异常,由监控线程定时获取.
	
	/*
	 *  构造单例线程池disruptor,和一个定时调度的线程池,使用缺省参数
	 */
	DisruptorExecutor(){
		errRet = new Vector<String>();
		taskTimer = Executors.newScheduledThreadPool(coreNum);
		GenericEventFactory<DeviceMessage> eventFactory = new GenericEventFactory<DeviceMessage>();
		taskSingle = Executors.newSingleThreadExecutor();
		// With the SINGLE producer type, publishEvent must not be called from several threads at
		// once. BlockingWaitStrategy parks the handler thread on a lock while the ring is empty.
		disruptor = new Disruptor<GenericEvent<DeviceMessage>>(
				eventFactory, bufferSize, Executors.defaultThreadFactory(), 
				ProducerType.SINGLE, new BlockingWaitStrategy()
				);
		
        // Handlers must be added before run() starts the Disruptor, which comes last.
        addHandler();
		ringBuffer = disruptor.getRingBuffer();
		doAfterDisruptorStart(new MonitorQuery());
		// The producer wraps the ring buffer, so it must be created after getRingBuffer.
		producer = new GenericEventProducer<DeviceMessage>(ringBuffer);
		run();
	}
	
	/**
	 * 构造DisruptorExecutor单例线程池disruptor,和一个定时调度的线程池
	 * @param core
	 * @param size
	 * @param mcb 系统运行时状态查询回调处理
	 */
	DisruptorExecutor(int core,int size,QueryCallBack mcb){
		errRet = new Vector<String>();
		taskTimer = Executors.newScheduledThreadPool(core);
		taskSingle = Executors.newSingleThreadExecutor();
		GenericEventFactory<DeviceMessage> eventFactory = new GenericEventFactory<DeviceMessage>();
		// size must be a power of two, otherwise the Disruptor constructor throws
		// IllegalArgumentException.
		disruptor = new Disruptor<GenericEvent<DeviceMessage>>(
				eventFactory, size, Executors.defaultThreadFactory(), 
				ProducerType.SINGLE, new BlockingWaitStrategy()
				);
		
        addHandler();
		ringBuffer = disruptor.getRingBuffer();
		// mcb takes the place of MonitorQuery, so with this constructor errRet is drained only if
		// something else calls getErr.
		doAfterDisruptorStart(mcb);
		producer = new GenericEventProducer<DeviceMessage>(ringBuffer);
		run();
	}
	
	public static DisruptorExecutor instance(){
    	if(instance==null){
		    synchronized (DisruptorExecutor.class) {
		    	// The second check inside the lock stops two threads that both saw null from each
		    	// constructing an executor.
		    	if(instance==null){
		    		instance = new DisruptorExecutor();
		    	}
		    }
    	}
    	return instance;
     }
	
	/**
	 * core, size and mcb are used only when no instance exists yet; otherwise they are ignored.
	 */
	public static DisruptorExecutor instance(int core,int size,QueryCallBack mcb){
    	if(instance==null){
		    synchronized (DisruptorExecutor.class) {
		    	if(instance==null){
		    		instance = new DisruptorExecutor(core,size,mcb);
		    	}
		    }
    	}
    	return instance;
     }
	
	private void addHandler(){
		// handleEventsWith runs this handler on its own thread from the default thread factory,
		// and the handler sees every event in sequence order.
		disruptor.handleEventsWith(new MessageWorkHandler("MessageWorkHandler"));
	}
	
	public void addRunnable(Runnable run){
		// Tasks run one after another in submission order on one thread. The returned Future is
		// discarded, so an exception a task throws stays inside that Future.
		taskSingle.submit(run, null);
	}
	
	public long remainingCapacity(){
		// Counts free slots, not queued events. With 128 slots, 128 means nothing is waiting, and
		// 0 means publishEvent must wait for the handler to free a slot.
		return ringBuffer.remainingCapacity();
	}
	
	public String getErr(){
		String ret="";
		// Locked as DeviceTask locks it to append, so no entry lands between toString and clear.
		synchronized (errRet) {
			// Returns an empty string when nothing was recorded. Otherwise entries a and b give
			// "[a, b]", and the vector is emptied.
			if(errRet.size()>0){
				ret = errRet.toString();
				errRet.clear();
			}
		}
		return ret;
	}
	
	/**
	 * Default QueryCallBack used by the no-argument constructor.
	 */
	public class MonitorQuery implements QueryCallBack{
		private static final String TAG="[MonitorQuery] ";
		@Override
		public void query() {
			String errStr = DisruptorExecutor.instance().getErr();
			if(!StringUtils.isEmpty(errStr)){
				LogUtils.e(TAG,"根据返回值捕获："+errStr);
			}
			
			LogUtils.d(TAG,"待处理报文："+DisruptorExecutor.instance().remainingCapacity());
		}
		
	}
	
	private void doAfterDisruptorStart(QueryCallBack cb){
		// The first query runs 1000 ms after scheduling, then 3000 ms pass between the end of one
		// run and the start of the next.
		scheduleTask(cb,1000,3000);
	}
	
	
	public void  run(){
		// The constructors start the Disruptor through here; a second start would throw.
		if(!started){
			started = true;
			disruptor.start();
		}
	}

	public RingBuffer<GenericEvent<DeviceMessage>> getRingBuffer() {
		return disruptor.getRingBuffer();
	}
	
	public void publishEvent(DeviceMessage msg){
		// Publishes over the SINGLE-type ring, so calls must not overlap across threads.
		producer.onData(msg);
	}
	
	public void shutdown(){
		try {
			// The timer shuts down first. This stops further repeating runs, and the wait lets a
			// running query finish.
			taskTimer.shutdown();
			taskTimer.awaitTermination(1, TimeUnit.DAYS);
			// Runnables already submitted still run, but this call does not wait for them.
			taskSingle.shutdown();
			// disruptor.shutdown() returns after the handler has processed all published events;
			// the handler's thread then ends.
			disruptor.shutdown();
		} catch (InterruptedException e) {
			// If the wait is interrupted, taskSingle.shutdown() and disruptor.shutdown() are both
			// skipped.
			LogUtils.printfErrorLong(TAG,Arrays.toString(e.getStackTrace()));
			e.printStackTrace();
		}
	}
	
	public void scheduleTask(QueryCallBack cb,long delay,long period){
        try {
        	if(taskTimer != null){
        		// Every task shares errRet with getErr.
        		DeviceTask tk = new DeviceTask((queryThreadNum++),errRet,cb);
        		// With a fixed delay, the period counts from the end of each run, so a slow query
        		// pushes later runs back instead of letting them pile up.
        		taskTimer.scheduleWithFixedDelay(tk,delay,period, TimeUnit.MILLISECONDS);
        	}
		} catch (Exception e) {
			LogUtils.e(TAG,"加入定时队列失败！");
			LogUtils.printfErrorLong(TAG,Arrays.toString(e.getStackTrace()));
			
		}
    }
}
