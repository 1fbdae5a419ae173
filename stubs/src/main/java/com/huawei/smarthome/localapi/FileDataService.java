// Stand-in for the smart-home gateway platform's data service: the entries are kept in one JSON file
// (system property smarthome.data.file, default smarthome-data.json in the working directory), so
// they survive a restart.
package com.huawei.smarthome.localapi;

import com.huawei.smarthome.api.message.IDataService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FileDataService implements IDataService {
    private final File file = new File(System.getProperty("smarthome.data.file", "smarthome-data.json"));

    @Override
    public synchronized Map<String, JSONObject> list() {
        ConcurrentHashMap<String, JSONObject> entries = new ConcurrentHashMap<String, JSONObject>();
        JSONObject stored = read();
        for (String sn : stored.keySet()) {
            entries.put(sn, stored.getJSONObject(sn));
        }
        return entries;
    }

    @Override
    public synchronized void put(String sn, JSONObject data) {
        JSONObject stored = read();
        stored.put(sn, new JSONObject(data.toString()));
        write(stored);
    }

    @Override
    public synchronized void remove(String sn) {
        JSONObject stored = read();
        if (stored.remove(sn) != null) {
            write(stored);
        }
    }

    private JSONObject read() {
        try {
            if (file.isFile()) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            return new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private void write(JSONObject stored) {
        try {
            Files.write(file.toPath(), stored.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
