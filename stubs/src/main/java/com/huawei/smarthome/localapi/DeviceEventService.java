// Stand-in for the smart-home gateway platform's device-event service: it keeps the registered listeners.
package com.huawei.smarthome.localapi;

import com.huawei.smarthome.api.event.IDeviceEventListener;
import com.huawei.smarthome.api.event.IDeviceEventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventService implements IDeviceEventService {
    private final List<IDeviceEventListener> listeners = new CopyOnWriteArrayList<IDeviceEventListener>();

    @Override
    public void addDeviceListener(IDeviceEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDeviceListener(IDeviceEventListener listener) {
        listeners.remove(listener);
    }

    public List<IDeviceEventListener> getDeviceListeners() {
        return listeners;
    }
}
