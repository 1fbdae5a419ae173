// The gateway stand-in's launcher: does the gateway platform's part for a plug-in and no more. It
// creates the plug-in class named on the command line, calls start(), and calls stop() when standard
// input ends or the process is asked to stop.
package com.huawei.smarthome.localapi;

import java.util.concurrent.atomic.AtomicBoolean;

public class PluginLauncher {
    public static void main(String[] args) throws Exception {
        final Class<?> type = Class.forName(args[0]);
        final Object plugin = type.getDeclaredConstructor().newInstance();
        final AtomicBoolean stopped = new AtomicBoolean(false);
        Runnable stop = () -> {
            if (stopped.compareAndSet(false, true)) {
                try {
                    type.getMethod("stop").invoke(plugin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(stop));
        type.getMethod("start").invoke(plugin);
        while (System.in.read() != -1) {
            // runs until the input ends
        }
        stop.run();
        System.exit(0);
    }
}
