// Stand-in for the smart-home gateway platform's API: the platform's logger, one printed line a call.
package com.huawei.smarthome.log;

public class LogService {
    private final String name;

    LogService(String name) {
        this.name = name;
    }

    public void d(String format, Object... args) {
        print("D", format, args);
    }

    public void i(String format, Object... args) {
        print("I", format, args);
    }

    public void w(String format, Object... args) {
        print("W", format, args);
    }

    private void print(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        line.append(format.substring(from));
        System.out.println(level + "/" + name + ": " + line);
    }
}
