// Stand-in for the smart-home gateway platform's API: where plug-ins register for device events.
package com.huawei.smarthome.api.event;

public interface IDeviceEventService {
    void addDeviceListener(IDeviceEventListener listener);

    void removeDeviceListener(IDeviceEventListener listener);
}
