// Stand-in for the smart-home gateway platform's API: the platform's service registry.
package com.huawei.smarthome.localapi;

import com.huawei.smarthome.api.event.IDeviceEventService;
import com.huawei.smarthome.api.message.IDataService;

public class ServiceApi {
    private static final FileDataService dataService = new FileDataService();
    private static final DeviceEventService deviceEventService = new DeviceEventService();

    /** The data service and the device-event service; null for every other service type. */
    public static Object getService(Class<?> type, String name) {
        if (type == IDataService.class) {
            return dataService;
        }
        if (type == IDeviceEventService.class) {
            return deviceEventService;
        }
        return null;
    }
}
