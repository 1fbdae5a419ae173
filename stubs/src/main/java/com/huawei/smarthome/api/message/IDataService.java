// Stand-in for the smart-home gateway platform's API: the platform's per-device data store.
package com.huawei.smarthome.api.message;

import java.util.Map;

import org.json.JSONObject;

public interface IDataService {
    /** Every stored entry, serial number to its JSON object. */
    Map<String, JSONObject> list();

    void put(String sn, JSONObject data);

    void remove(String sn);
}
