/*
 * Receives device events from the platform's event service; each callback logs the event and
 * resolves the DeviceControl whose device id matches the serial number in the event's basic
 * object. The device list and server address come in through setters, and until the list is set
 * every lookup yields null. Each callback then checks for a match, a set server address and a
 * non-empty device URL before its branch, and the two boolean callbacks return true.
 */
package com.fenvato.livehome.openlife.rule.service;

import com.huawei.smarthome.api.event.IDeviceEventListener;
import com.huawei.smarthome.log.LogService;
import com.huawei.smarthome.log.LogServiceFactory;
import com.fenvato.livehome.openlife.bean.DeviceControl;
import com.fenvato.livehome.bean.ServerAddress;
import com.fenvato.livehome.util.StringUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 监听事件回调：设备上线-下线
 */
public class RuleDeviceListener implements IDeviceEventListener {
    private static final LogService logger = LogServiceFactory.getLogService(RuleDeviceListener.class);
    private List<DeviceControl> deivceInfo = null;
    private ServerAddress serverInfo = null;

    /**
     * Package-private, so only classes in this package, such as RuleService, can create it.
     */
    RuleDeviceListener() {

    }

    /**
     * Linear scan that returns the first entry whose device id equals basic.sn, or null when basic
     * is absent, the list is unset or nothing matches; for example {"basic":{"sn":"A1"}} returns
     * the entry with id A1. getString throws JSONException when basic has no sn.
     */
    public DeviceControl getDevice(JSONObject device) {
        JSONObject basic = device.optJSONObject("basic");
        if (basic != null) {
            if (deivceInfo != null) {
                for (DeviceControl d : deivceInfo) {
                    if (d.getDevice_id().equals(basic.getString("sn"))) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean deviceAlarmed(JSONObject device, String alarmName,
                                 JSONObject alarmInfo) {
        logger.d("deviceAlarmed,alarmName={}", new Object[]{alarmName});
        logger.d("deviceAlarmed,device={}", new Object[]{device.toString()});
        logger.d("deviceAlarmed,parameter={}", new Object[]{alarmInfo.toString()});

        DeviceControl dev = getDevice(device);
        // All three conditions must hold; a null serverInfo or an empty device URL skips the
        // branch even for a known device.
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }
        return true;
    }

    @Override
    public void deviceAdded(JSONObject device) {
        logger.d("deviceAdded,device={}", new Object[]{device.toString()});
        DeviceControl dev = getDevice(device);
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }
    }

    @Override
    public void deviceRemoved(JSONObject device) {
        logger.d("deviceRemoved,device={}", new Object[]{device.toString()});
        DeviceControl dev = getDevice(device);
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }
    }

    @Override
    public void deviceOnlined(JSONObject device) {
        logger.d("deviceOnlined,device={}", new Object[]{device.toString()});
        DeviceControl dev = getDevice(device);
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }

    }

    @Override
    public void deviceOfflined(JSONObject device) {
        logger.d("deviceOfflined,device={}", new Object[]{device.toString()});
        DeviceControl dev = getDevice(device);
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }
    }

    @Override
    public boolean deviceProerptyChanged(JSONObject device, String dataClass,
                                         String propertyName, Object propertyValue) {
        // propertyValue is not logged, only the device, property name and data class.
        logger.d("deviceProerptyChanged,device={},propertyName={}, dataClass={}", new Object[]{device.toString(), propertyName, dataClass});
        DeviceControl dev = getDevice(device);
        if (dev != null && serverInfo != null && !StringUtils.isEmpty(serverInfo.getDevice_url())) {
        }
        return true;
    }

    public List<DeviceControl> getDeivceInfo() {
        return deivceInfo;
    }

    public void setDeivceInfo(List<DeviceControl> deivceInfo) {
        // Stored by reference, so later changes to the caller's list are seen by the next lookup.
        this.deivceInfo = deivceInfo;
    }

    public ServerAddress getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerAddress serverInfo) {
        this.serverInfo = serverInfo;
    }


}
