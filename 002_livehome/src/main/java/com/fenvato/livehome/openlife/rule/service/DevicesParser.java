package com.fenvato.livehome.openlife.rule.service;

import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicesParser implements ISocketParser {

    private static final String TAG = "[DevicesParser] ";

    public DevicesParser() {

    }

    /**
     * @param deviceId 设备主键
     * @param cmd      命令
     * @param resp     返回值
     */
    @Override
    public JSONObject parseCommand(String deviceId, String cmd, JSONObject resp) {
        JSONObject deviceObject = null;

        try {
            //这里经过解析-用户自己实现

            //解析后结构体应该一致
            deviceObject = new JSONObject(resp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If re-parsing threw, deviceObject is still null here and this line throws
        // NullPointerException.
        deviceObject.put("result", "success");

        LogUtils.d(TAG + "<parseCommand> return : " + deviceObject.toString());
        return deviceObject;
    }

    /**
     * @param deviceId 设备主键
     * @param result   返回值
     */
    @Override
    public String parseResult(String deviceId, String result) {
        // Always returns an empty string, whatever the result.
        return "";
    }

    /**
     * @param deviceId 设备主键
     */
    @Override
    public JSONObject queryDeviceStatus(String deviceId) {
        String cmd = "";    //用户实现
        LogUtils.d(TAG + "<queryDeviceStatus> device " + deviceId + ", cmd : " + cmd);
        // Always returns null; callers must handle a null status.
        return null;
    }


}
