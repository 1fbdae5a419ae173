// Stand-in for the smart-home gateway platform's API: a device driver that carries out an action.
package com.huawei.smarthome.driver;

import org.json.JSONObject;

public interface IDeviceDriver {
    void doAction(String sn, String action, JSONObject parameter, String deviceClass) throws Exception;
}
