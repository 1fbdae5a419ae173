// Stand-in for the smart-home gateway platform's API: callbacks for device events.
package com.huawei.smarthome.api.event;

import org.json.JSONObject;

public interface IDeviceEventListener {
    boolean deviceAlarmed(JSONObject device, String alarmName, JSONObject alarmInfo);

    void deviceAdded(JSONObject device);

    void deviceRemoved(JSONObject device);

    void deviceOnlined(JSONObject device);

    void deviceOfflined(JSONObject device);

    boolean deviceProerptyChanged(JSONObject device, String dataClass, String propertyName, Object propertyValue);
}
