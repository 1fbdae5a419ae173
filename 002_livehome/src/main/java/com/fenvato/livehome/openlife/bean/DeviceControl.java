package com.fenvato.livehome.openlife.bean;

/**
 * A device the rule service controls, matched by its device id against a device's basic.sn.
 */
public class DeviceControl {
    /**
     * Null until setDevice_id is called.
     */
    private String device_id;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
