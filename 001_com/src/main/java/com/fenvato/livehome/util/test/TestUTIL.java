/*
 * Stress-drives the disruptor executor. main sets up the executor singleton with two threads, a
 * 1024-slot ring buffer and TestMonitorQuery, then hands 1000 DeviceQuery tasks (5 groups × 200)
 * to scheduleTask. After that it loops forever, publishing a five-byte message and queuing an
 * Employee runnable on each pass. DeviceQuery tasks update per-group keys in the shared
 * LocalJsonConfig singleton, and TestMonitorQuery reads the same keys back to log them with the
 * executor's error string and the ring buffer's remaining capacity.
 */
package com.fenvato.livehome.util.test;

import com.fenvato.livehome.bean.DeviceMessage;
import com.fenvato.livehome.disruptor.callback.MessageCallBack;
import com.fenvato.livehome.disruptor.callback.QueryCallBack;
import com.fenvato.livehome.disruptor.executor.DisruptorExecutor;
import com.fenvato.livehome.util.LocalJsonConfig;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.StringUtils;
import com.fenvato.livehome.util.Util;

import java.util.Date;

import org.json.JSONObject;

public class TestUTIL {

    private static final String TAG = "[TestUTIL] ";
    /**
     * These two limits set the task count (MAX_THREAD_GROUP × MAX_THREAD = 1000). The monitor also
     * loops over groups 0 to 4, so the groups it logs match the groups the tasks write.
     */
    private static int MAX_THREAD = 200;
    private static int MAX_THREAD_GROUP = 5;


    public static void main(String[] args) {

        LogUtils.setDebugLevel(LogUtils.DEBUG);
        DeviceMessageCB cb = new DeviceMessageCB("数据");
        int threadCore = 2;
        int ringbufSize = 1024;
        int i = 0;
        int j = 0;
        int comeNum = 0;

        // This three-argument instance call comes before every no-argument instance() call below,
        // so the executor has its thread count, buffer size and monitor query before any task is
        // scheduled or event published.
        DisruptorExecutor.instance(threadCore, ringbufSize, new TestMonitorQuery());

        for(i = 0; i < MAX_THREAD_GROUP; i ++){
            for(j = 0; j < MAX_THREAD; j ++){
                // Tasks get only the group index i, so all 200 tasks of one group share one
                // LocalJsonConfig section. The name is for labelling only, for example "组:2_测试:7".
                DisruptorExecutor.instance().scheduleTask(new DeviceQuery(i, "组:" + i + "_测试:" + j), 0, 200);
            }
        }

        // Each pass uses the current epoch milliseconds as the message serial and DIR_RECV as the
        // direction, so DeviceMessageCB.cb sends it to recv. The Employee index rises by one on
        // each pass.
        while (true) {
            DisruptorExecutor.instance().publishEvent(new DeviceMessage(String.valueOf(new Date().getTime()), new byte[5], DeviceMessage.ConnectType.HTTP_PUT, DeviceMessage.SendDir.DIR_RECV, cb));

            DisruptorExecutor.instance().addRunnable(new Employee(comeNum ++));

            Util.sleep(1);
        }
    }
    
    
    
    static class DeviceQuery implements QueryCallBack{
        private static final String TAG = "[DeviceQuery] ";
        String name;
        String group;
        int currInt = 0;
        int currLong = 0;
        double currDouble;
        String currString;
        JSONObject currJSONObject ;
        
        /**
         * The group is stored as a decimal string, which matches the String.valueOf(i) keys the
         * monitor reads.
         */
        DeviceQuery(int group, String name){
            this.name = name;
            this.group = String.valueOf(group);
        }

        @Override
        public void query() {
            if(this.name != null){
                
                int seek = 0;
                // Each call does a read-then-write of the group's values, adding 1 to currInt, 0.1
                // to currDouble and 10 to currLong.
                LocalJsonConfig.instance().putInt(group, "currInt", LocalJsonConfig.instance().getInt(group, "currInt") + 1);
                LocalJsonConfig.instance().putDouble(group, "currDouble", LocalJsonConfig.instance().getDouble(group, "currDouble") + 0.1);
                LocalJsonConfig.instance().putLong(group, "currLong", LocalJsonConfig.instance().getLong(group, "currLong") + 10);
                
                // Keep the previous end time and append the current time after the separator
                String tempStr = LocalJsonConfig.instance().getString(group, "currString");
                // If the string is empty or has no "到", it becomes "now到now". Otherwise only the
                // text after the first "到" is kept and the current time is appended: "A到B" becomes
                // "B到C".
                if(StringUtils.isEmpty(tempStr) || tempStr.indexOf("到") == -1){
                    tempStr = new Date().toString() + "到" + new Date().toString();
                }else{
                    seek = tempStr.indexOf("到");
                    String preStr = tempStr.substring(seek + 1, tempStr.length());
                    tempStr = preStr + "到" + new Date().toString();
                }
                
                LocalJsonConfig.instance().putString(group, "currString", tempStr);
            }
        }

    }
    
    static class DeviceMessageCB implements MessageCallBack{
        private static final String TAG = "[DeviceMessage] ";
        String name;
        
        DeviceMessageCB(String name){
            this.name = name;
        }
        
        @Override
        public void send(DeviceMessage dm) {
            LogUtils.d(TAG, "发送(" + dm.getSn() + ")" +":" + dm.getMessage().length + ":" + dm.getType());
        }

        @Override
        public void recv(DeviceMessage dm) {
            LogUtils.d(TAG, "接收(" + dm.getSn() + ")" +":" + dm.getMessage().length + ":" + dm.getType());
        }

        /**
         * Any direction other than DIR_RECV is treated as a send.
         */
        @Override
        public void cb(DeviceMessage dm) {
            if(dm.getDir() == DeviceMessage.SendDir.DIR_RECV)
                recv(dm);
            else 
                send(dm);
        }
       
    }

    public static class TestMonitorQuery implements QueryCallBack{
        private static final String TAG = "[MonitorQuery] ";
        @Override
        public void query() {
            // The error string is logged only when it is non-empty. The capacity line and the four
            // values for each group are logged on every call.
            String errStr = DisruptorExecutor.instance().getErr();
            if(!StringUtils.isEmpty(errStr))
                LogUtils.e(TAG, "根据返回值捕获：" + errStr);
            
            LogUtils.i(TAG, "待处理报文：" + DisruptorExecutor.instance().remainingCapacity());
            
            for(int i = 0; i < MAX_THREAD_GROUP; i ++){
                LogUtils.i(TAG, i+ " int:" + LocalJsonConfig.instance().getInt(String.valueOf(i), "currInt"));
                LogUtils.i(TAG, i+ " long:" + LocalJsonConfig.instance().getLong(String.valueOf(i), "currLong"));
                LogUtils.i(TAG, i+ " double:" + LocalJsonConfig.instance().getDouble(String.valueOf(i), "currDouble"));
                LogUtils.i(TAG, i+ " String:" + LocalJsonConfig.instance().getString(String.valueOf(i), "currString"));
            }

        }
        
    }
    
    public static class Employee implements Runnable{
        private int employeeIndex;
        public Employee(int employeeIndex){
            this.employeeIndex = employeeIndex;
        }

        @Override
        public void run() {
            try {
                System.out.println("员工：" + employeeIndex +"，" + "正在前往公司大门口集合...");
                Thread.sleep(10);
                System.out.println("员工：" + employeeIndex +"，" + "已到达。");
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    Thread.sleep(10);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("员工：" + employeeIndex +"，" +"吃饭、喝水、拍照。");
            }
        }
    }
}
