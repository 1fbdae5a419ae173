// Stand-in for the smart-home gateway platform's API: hands out a logger named after a class.
package com.huawei.smarthome.log;

public class LogServiceFactory {
    public static LogService getLogService(Class<?> clazz) {
        return new LogService(clazz.getName());
    }
}
