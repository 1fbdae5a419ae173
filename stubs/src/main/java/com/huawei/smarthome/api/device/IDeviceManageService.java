// Stand-in for the smart-home gateway platform's API: the project only holds this type.
package com.huawei.smarthome.api.device;

public interface IDeviceManageService {
}
