/*
 * Keeps a process-wide, in-memory table of per-device JSON data keyed by sn, loaded once from the
 * platform IDataService and written back one device at a time. Each entry can hold two sections:
 * DevPersistent, which is what the data service returns at load and what saveDeviceConfigMap
 * writes back, and DevAttribute, a scratch section that starts empty after every load. The typed
 * get and put methods reach a section through getDevice, create a missing device entry or section
 * through putDeviceKey, and wrap each access in the shared read-write lock. A reserved
 * ServerAddressKey entry feeds the static ServerAddress and is left out of device listings and
 * bulk cleanup. Protocol lookups use two separate static maps, from driver name to a protocol
 * object and from sn to driver name.
 */
package com.fenvato.livehome.util;

import com.huawei.smarthome.api.device.IDeviceManageService;
import com.huawei.smarthome.api.message.IDataService;
import com.huawei.smarthome.api.message.IMessageService;
import com.huawei.smarthome.driver.IDeviceService;
import com.huawei.smarthome.localapi.ServiceApi;
import com.huawei.smarthome.log.LogService;
import com.huawei.smarthome.log.LogServiceFactory;
import com.fenvato.livehome.bean.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LocalJsonConfig
{

    private final static String TAG = "[LocalConfig] ";
    private final String folderName = "JsonConfig";
    private final String fileName = "LocalJsonConfig.txt";

    /**
     * Goes through the singleton, so it runs the full load from the data service, then prints the
     * persistent array stored under "key" for the device "sn"; println shows null when no such
     * array exists.
     */
    public static void main(String args[]){

        LocalJsonConfig c = LocalJsonConfig.instance();

        JSONArray array = c.getPersistentJSONArray ("sn", "key");

        System.out.println(array);
    }

    public static final String DevOnlineKey = "check_onnline_key";// 检查设备在线的时间戳
    public static final String DevAddKey = "dev_add_key";// 是否已经上报过添加设备
    public static final String DevReportNewKey = "dev_report_new_key";// 是否已经上报过新设备
    public static final String DevTypeKey = "dev_type_key";
    public static final String DevPersistent = "dev_persistent";
    public static final String DevAttribute = "dev_attribute";// 存放的属性
    /**
     * Reserved table key that is not an sn: the constructor makes sure it exists, while cleanAll
     * and getDeviceConfigList skip it.
     */
    public static final String ServerAddressKey = "server_address_key";// 服务器地址索引名
    public static final String SmartBindStatKey = "smart_bind_stat_key";// 智能三代设备配置状态
    public static final String RouteSsidKey = "route_ssid_key";// 路由器配置ssid
    public static final String RoutePasswordKey = "route_password_key";// 路由器配置password
    public static final String DevReportKey = "dev_report_key";// 设备上报的总数
    public static final String DevDeleteKey = "dev_delete_key";// 删除的间隔
    public static final int DevDeletePoll = 10;
    public static final String DevCurrOnlineKey = "dev_curr_online_key";// 设备当前网络状态(true/false)
    public static final String DevOfflineCountKey = "dev_offline_count_key";// 设备离线计数
    public static final int DevOfflineCount = 3;// 设备离线判定计数
    public static final String DevStausKey = "dev_status_key";// 设备状态信息
    public static final String DevCommandKey = "dev_command_key";// 设备命令
    public static final String DevIpKey = "dev_ip_key";// 设备IP地址
    public static final String DevLastFreshenKey = "LastFreshen";// 设备最后一次刷新时间

    protected LogService logger;

    /**
     * Fetched from ServiceApi when the instance is built; every use in this class checks it for
     * null, so without the service the table lives only in memory and nothing is loaded or saved.
     */
    private IDataService dataService = (IDataService) ServiceApi.getService(IDataService.class, null);

    private DeviceStorage deviceStorage = null;
    private IDeviceManageService dmService = (IDeviceManageService) ServiceApi.getService(IDeviceManageService.class, null);
    private IMessageService mService = (IMessageService) ServiceApi.getService(IMessageService.class, null);
    private IDeviceService deviceService;

    /**
     * Static, so every instance shares one table and the constructor loads it only while it is
     * null. Keys are sn values plus ServerAddressKey; each value is a JSONObject whose
     * DevPersistent and DevAttribute members are the two sections.
     */
    private static ConcurrentHashMap<String, JSONObject> devicesInfoMap = null;// 该列表存储设备信息，其内容将持久化到data
    protected static HashMap<String, Object> driverProtocolMap = new HashMap<String, Object>();// 每一种通信方式需要设置一次，其余设备共享
    protected static HashMap<String, String> deviceProtocolMap = new HashMap<String, String>();// 本地所有存在的设备，与协议栈对应
    private static HashMap<String, String> deviceIPMap = new HashMap<String, String>();

    private static HashMap<String, JSONArray> deviceOrdersInfo = new HashMap<String, JSONArray>();

    /**
     * Built once, by the first constructor run that finds it null, from the persistent section of
     * the ServerAddressKey entry; later changes to that section do not rebuild it.
     */
    private static ServerAddress serverAddress = null;// 服务器地址

    /**
     * volatile, so a thread that passes the unsynchronized check in instance() sees a fully built
     * object.
     */
    private static volatile LocalJsonConfig localConfig = null;
    /**
     * Guards devicesInfoMap and the JSON objects inside it: readers take the read lock, while the
     * put, remove, clean and save methods take the write lock. It is reentrant, so a method
     * already holding it can call another method that takes it again.
     */
    private static final ReentrantReadWriteLock configLock = new ReentrantReadWriteLock();

    /**
     * Double-checked locking on the class. If the constructor throws, localConfig stays null, so
     * the next call builds a new instance and tries the load again.
     */
    public static LocalJsonConfig instance() {
        if (localConfig == null) {
            synchronized (LocalJsonConfig.class) {
                if (localConfig == null)
                    localConfig = new LocalJsonConfig();
            }
        }
        return localConfig;
    }

    /**
     * Holds the write lock while building the table and serverAddress, so readers that go through
     * configLock never see the map before the loaded entries are in it.
     */
    private LocalJsonConfig()
    {
        logger = LogServiceFactory.getLogService(this.getClass());
        deviceStorage = new DeviceStorage();

        ConcurrentHashMap<String, JSONObject> newConfigMap = null;

        if (configLock != null)
            configLock.writeLock().lock();
        try {
            // 首次获取信息从data中获取信息
            if (devicesInfoMap == null)
            {
                devicesInfoMap = new ConcurrentHashMap<String, JSONObject>();
                logger.d("get devicesConfigMap from huawei dataService");
                if (dataService != null)
                {
                    // The cast expects the service to return a ConcurrentHashMap; any other Map
                    // type throws ClassCastException, which the catch below answers by resetting
                    // the map and rethrowing.
                    newConfigMap = (ConcurrentHashMap<String, JSONObject>) dataService.list();
                    if (newConfigMap != null)
                    {
                        for (Map.Entry<String, JSONObject> entry : newConfigMap.entrySet())
                        {
                            String sn = entry.getKey();
                            JSONObject deviceObject = new JSONObject();
                            // The loaded object is stored as is under DevPersistent, with no copy,
                            // and next to it goes a fresh empty DevAttribute section, so attribute
                            // values never carry over from storage.
                            deviceObject.put(DevPersistent, newConfigMap.get(sn));
                            deviceObject.put(DevAttribute, new JSONObject());
                            devicesInfoMap.put(sn, deviceObject);
                        }
                    }
                }
            }

            // 设置服务器地址，从已存储的数据中取得
            if (serverAddress == null)
            {
                JSONObject info = null;
                JSONObject ret = null;
                // When storage had a ServerAddressKey record, its persistent section seeds the
                // address. Otherwise ret stays null, also when the section is not an object, and
                // an entry with an empty persistent section and no attribute section is stored, so
                // the key exists in the table after load.
                info = devicesInfoMap.get(ServerAddressKey);
                if (info != null && info.has(DevPersistent)) {
                    ret = info.optJSONObject(DevPersistent);
                }

                if (ret == null) {
                    ret = new JSONObject();
                    info = new JSONObject();
                    info.put(DevPersistent, ret);
                    devicesInfoMap.put(ServerAddressKey, info);
                }
                serverAddress = new ServerAddress();
                serverAddress.fromJson(ret);
            }
        } catch (RuntimeException e) {
            // A failed load keeps no half-filled map, so the next instance() loads again.
            devicesInfoMap = null;
            throw e;
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        localConfig = null;
        devicesInfoMap = null;
        super.finalize();
    }

    public Object getDriverProtocol(String driverName) {
        return driverProtocolMap.get(driverName);
    }

    public void putDriverProtocol(String driverName, Object object) {
        driverProtocolMap.put(driverName, object);
    }

    /**
     * Two-step lookup, first sn to driver name and then driver name to the shared protocol object.
     * An unmapped sn leads to a get with a null key, which finds nothing unless something was
     * stored under a null driver name. Neither map is guarded by configLock.
     */
    public Object getDeviceProtocol(String sn) {
        return getDriverProtocol(deviceProtocolMap.get(sn));
    }

    public void putDeviceProtocol(String sn, String driverName) {
        deviceProtocolMap.put(sn, driverName);
    }

    public DeviceStorage getDeviceStorage() {
        return deviceStorage;
    }

    public void setDeviceStorage(DeviceStorage deviceStorage) {
        this.deviceStorage = deviceStorage;
    }

    public IDeviceService getDeviceService() {
        return deviceService;
    }

    public void setDeviceService(IDeviceService deviceService) {
        this.deviceService = deviceService;
    }

    /**
     * Returns the live static map, not a copy; it can be null after a failed load has reset it.
     */
    private ConcurrentHashMap<String, JSONObject> getDeviceConfigMap() {
        return devicesInfoMap;
    }

    /**
     * Drops the whole entry for sn, with both sections, from memory and from the data service.
     * Failures, such as a null map or a null sn that makes ConcurrentHashMap.remove throw, are
     * logged and not rethrown.
     */
    public void clean(String sn) {
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            ConcurrentHashMap<String, JSONObject> devicesConfigMap = getDeviceConfigMap();
            devicesConfigMap.remove(sn);
            if (dataService != null)
                dataService.remove(sn);
        } catch (Exception e) {
            LogUtils.printTrace("<clean> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
    }

    /**
     * Removes every entry except ServerAddressKey from memory and from the data service, so the
     * server address survives the reset.
     */
    public void cleanAll() {
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            // Keys are gathered first and removed in a second pass, so no entry is deleted while
            // the key set is being iterated.
            List<String> result = new ArrayList<String>();
            ConcurrentHashMap<String, JSONObject> devicesConfigMap = getDeviceConfigMap();
            Set<String> keySet = devicesConfigMap.keySet();
            for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                String key = iterator.next();
                if (key.equals(ServerAddressKey))
                    continue;
                result.add(key);
            }

            for (int i = 0; i < result.size(); i++)
            {
                devicesConfigMap.remove(result.get(i));
                if (dataService != null)
                    dataService.remove(result.get(i));
            }
        } catch (Exception e) {
            LogUtils.printTrace("<cleanAll> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
    }

    /**
     * Shared lookup behind the two section helpers, where key is a section name. It returns null
     * when sn or key is empty by StringUtils.isEmpty, when the map is null, when the device is
     * unknown, when the section is missing, or when the section is not a JSONObject, since
     * optJSONObject gives null. It takes no lock itself; every caller in this class already holds
     * configLock.
     */
    private JSONObject getDevice(String sn, String key) {
        JSONObject info = null;
        JSONObject ret = null;
        ConcurrentHashMap<String, JSONObject> devicesConfigMap = null;
        if (!StringUtils.isEmpty(sn) && !StringUtils.isEmpty(key))
        {
            devicesConfigMap = getDeviceConfigMap();
            if (devicesConfigMap != null) {
                info = devicesConfigMap.get(sn);
                if (info != null && info.has(key)) {
                    ret = info.optJSONObject(key);
                }
            }
        }
        return ret;
    }

    /**
     * The attribute section, which exists only in memory and is never passed to the data service.
     */
    private JSONObject getDeviceAttribute(String sn) {
        return this.getDevice(sn, LocalJsonConfig.DevAttribute);
    }

    /**
     * The persistent section, which is loaded from the data service and saved back by
     * saveDeviceConfigMap.
     */
    private JSONObject getDeviceInfo(String sn) {
        return this.getDevice(sn, LocalJsonConfig.DevPersistent);
    }

    /**
     * Returns a fresh list of the sn keys that have a persistent section, without
     * ServerAddressKey. An entry made only by the attribute setters is left out: after putInt("A",
     * "x", 1) on an unknown device "A", the list lacks "A" until a putPersistent call adds that
     * section. A null map gives an empty list.
     */
    public List<String> getDeviceConfigList() {
        List<String> result = new ArrayList<String>();

        if (configLock != null)
            configLock.readLock().lock();
        try {
            ConcurrentHashMap<String, JSONObject> devicesConfigMap = getDeviceConfigMap();
            if (devicesConfigMap != null) {
                Set<String> keySet = devicesConfigMap.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                    String key = iterator.next();
                    if (key.equals(ServerAddressKey))
                        continue;

                    JSONObject device = devicesConfigMap.get(key);
                    if (device.has(LocalJsonConfig.DevPersistent))
                        result.add(key);
                }

                return result;
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getDeviceConfigList> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Returns the shared map itself rather than a copy, so any change made through the result
     * reaches the stored table outside configLock. Only when the map is null does it return a new
     * empty map, and that map is not stored.
     */
    public ConcurrentHashMap<String, JSONObject> dupDeviceConfigMap() {
        if (configLock != null)
            configLock.readLock().lock();
        ConcurrentHashMap<String, JSONObject> devicesConfigMap = null;
        try {
            devicesConfigMap = getDeviceConfigMap();
            if (devicesConfigMap == null) {
                devicesConfigMap = new ConcurrentHashMap<String, JSONObject>();
            }
        } catch (Exception e) {
            LogUtils.printTrace("<dupDeviceConfigMap> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return devicesConfigMap;
    }

    /**
     * Only a 23-character sn is split, and it returns the text before the last '-':
     * "ABCDEFGHIJKLMNOPQRS-012" gives "ABCDEFGHIJKLMNOPQRS". A 23-character sn with no '-' gives
     * "", any other length comes back unchanged, and null gives "".
     */
    public String getdeviceModuleFromSn(String sn) {
        if (sn != null)
        {
            if (sn.length() == 23)
            {
                int index = sn.lastIndexOf("-");
                if (-1 == index)
                    return "";
                return sn.substring(0, index);
            } else {
                return sn;
            }
        } else {
            return "";
        }
    }

    /**
     * Works with getdeviceModuleFromSn. For a 23-character sn it parses the text after the last
     * '-' as a decimal int, so "ABCDEFGHIJKLMNOPQRS-012" gives 12. Null, any other length and a
     * non-numeric tail give 1, and a 23-character sn with no '-' gives the -1 that lastIndexOf
     * returned.
     */
    public int getDeviceAddrFromSn(String sn) {
        if (sn == null)
            return 1;
        if (sn.length() != 23)
            return 1;
        int index = sn.lastIndexOf("-");
        if (-1 != index)
        {
            try {
                return Integer.parseInt(sn.substring(index + 1));
            } catch (NumberFormatException e) {
                LogUtils.printTrace("getDeviceAddrFromSn", e);
            }
            return 1;
        } else {
            return index;
        }
    }

    /**
     * True only when sn is among the listed devices, so the result needs a persistent section and
     * is never true for ServerAddressKey. getDeviceConfigList takes the read lock again; the read
     * lock is reentrant, so this nested take does not block.
     */
    public boolean getDeviceFromLocalMap(String sn) {
        boolean ret = false;
        if (configLock != null)
            configLock.readLock().lock();
        List<String> devicesConfigMap = getDeviceConfigList();
        if (devicesConfigMap != null)
        {
            for (int i = 0; i < devicesConfigMap.size(); i++)
            {
                if (devicesConfigMap.get(i).equals(sn))
                {
                    ret = true;
                    break;
                }
            }
        }
        if (configLock != null)
            configLock.readLock().unlock();

        return ret;
    }

    /**
     * The attribute getters share one shape. Each returns the type's default (false, 0, 0L, "" or
     * 0.0) when the device, the section or the key is missing. Otherwise it uses org.json's opt
     * conversion, so a stored string "5" reads as 5 through getInt.
     */
    public boolean getBoolean(String sn, String key)
    {
        boolean ret = false;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optBoolean(key, false);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getBoolean> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public int getInt(String sn, String key)
    {
        int ret = 0;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optInt(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getInt> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public long getLong(String sn, String key)
    {
        long ret = 0L;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optLong(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getLong> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * These getters only read, so unlike getJSONObject they take the read lock and never create a
     * missing key.
     */
    public String getString(String sn, String key)
    {
        String ret = "";
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optString(key, "");
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getString> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Never returns null for a device that has an attribute section. A missing key or a value that
     * is not an object is replaced by a new empty object stored under the key. For an unknown
     * device it returns null. It takes the write lock, because it may store that new object.
     */
    public JSONObject getJSONObject(String sn, String key)
    {
        JSONObject ret = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                if (deviceInfo.has(key))
                {
                    ret = deviceInfo.optJSONObject(key);
                }
                if (ret == null)
                {
                    ret = new JSONObject();
                    deviceInfo.put(key, ret);
                }
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getJSONObject> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return ret;
    }

    public double getDouble(String sn, String key)
    {
        double ret = 0;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optDouble(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getDouble> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Finds or creates the entry for sn and the named section inside it, and returns the section.
     * It takes no lock itself; each caller in this class already holds the write lock. Empty sn or
     * key gives null, and a null map throws RuntimeException. If the key exists but holds a
     * non-object value, optJSONObject yields null and that null is returned, so the caller's put
     * throws NullPointerException and its catch logs it.
     */
    public JSONObject putDeviceKey(String sn, String key) {
        JSONObject info = null;
        JSONObject ret = null;
        ConcurrentHashMap<String, JSONObject> devicesConfigMap = null;
        if (!StringUtils.isEmpty(sn) && !StringUtils.isEmpty(key))
        {
            devicesConfigMap = getDeviceConfigMap();
            if (devicesConfigMap == null) {
                throw new RuntimeException(sn + "增加[" + key + "]" + "devicesConfigMap异常,未初始化！");
            }
            info = devicesConfigMap.get(sn);
            if (info == null) {
                info = new JSONObject();
                devicesConfigMap.put(sn, info);
            }

            if (!info.has(key)) {
                ret = new JSONObject();
                info.put(key, ret);
            } else {
                ret = info.optJSONObject(key);
            }
        }
        return ret;
    }

    /**
     * The attribute setters share one shape: under the write lock they fetch the section, create
     * it through putDeviceKey when it is absent, and store the value. The return value is the live
     * section, or null when the put failed and was logged. None of them reaches the data service.
     */
    public JSONObject putBoolean(String sn, String key, boolean value) {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            // When putDeviceKey has just created the entry and section, both stay in the table
            // even if this put then throws, for example on a null key.
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putBoolean> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putInt(String sn, String key, int value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putInt> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putLong(String sn, String key, long value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putLong> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putString(String sn, String key, String value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putString> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * The value is stored by reference, so later changes the caller makes to it show up in the
     * table without taking the lock.
     */
    public JSONObject putJSONObject(String sn, String key, JSONObject value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putJSONObject> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException, which ends up in the catch,
     * so nothing is stored.
     */
    public JSONObject putDouble(String sn, String key, double value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevAttribute);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putJSONObject> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * Makes a deep copy by going through the JSON text, so the caller can change it without
     * touching the stored value. It returns null when the device has no attribute section.
     */
    public JSONObject dupJSONObject(String sn, String key)
    {
        // Going through getJSONObject means an absent key is first stored as an empty object in
        // the attribute section, so a dup of a missing key leaves {} behind under that key.
        JSONObject deviceStatus = this.getJSONObject(sn, key);
        return deviceStatus == null ? null : new JSONObject(deviceStatus.toString());
    }

    /**
     * Compares the serialized text. Two objects with the same content but a different key order
     * can compare unequal, and a device with no attribute section never compares equal.
     */
    public boolean cmpJSONObject(String sn, String key, JSONObject oldObject)
    {
        JSONObject deviceStatus = this.getJSONObject(sn, key);
        return deviceStatus != null && deviceStatus.toString().equals(oldObject.toString());
    }

    /**
     * Touches the attribute section only; an unknown device or a missing key changes nothing.
     */
    public void remove(String sn, String key)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceAttribute(sn);
            if (deviceInfo != null) {
                deviceInfo.remove(key);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<remove> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
    }

    /**
     * The persistent getters mirror the attribute getters and use the same defaults, but read
     * DevPersistent. They see changes from the persistent setters at once, before any
     * saveDeviceConfigMap.
     */
    public boolean getPersistentBoolean(String sn, String key) {
        boolean ret = false;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optBoolean(key, false);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentBoolean> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public int getPersistentInt(String sn, String key)
    {
        int ret = 0;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optInt(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentInt> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Returns null, not an empty array, when the device, the section or the key is missing or the
     * value is not an array; otherwise it returns the stored array itself.
     */
    public JSONArray getPersistentJSONArray(String sn, String key)
    {
        JSONArray ret = null;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optJSONArray(key);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentJSONArray> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Returns the stored object, not a copy, or null when it is absent; unlike getJSONObject it
     * never creates the key.
     */
    public JSONObject getPersistentJSONObject(String sn, String key)
    {
        JSONObject ret = null;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optJSONObject(key);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentJSONObject> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public String getPersistentString(String sn, String key)
    {
        String ret = "";
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optString(key, "");
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentString> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public long getPersistentLong(String sn, String key)
    {
        long ret = 0L;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optLong(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentString> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    public double getPersistentDouble(String sn, String key)
    {
        double ret = 0;
        if (configLock != null)
            configLock.readLock().lock();
        try {
            JSONObject deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.optDouble(key, 0);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<getPersistentDouble> Trace", e);
        } finally {
            if (configLock != null)
                configLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * The persistent setters change only the in-memory section, and the data service sees the
     * change only after saveDeviceConfigMap(sn). When the device has no persistent section,
     * putDeviceKey adds one, which also makes the device appear in getDeviceConfigList and
     * getDeviceFromLocalMap.
     */
    public JSONObject putPersistentBoolean(String sn, String key, boolean value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentInt> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putPersistentInt(String sn, String key, int value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentInt> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putPersistentString(String sn, String key, String value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentString> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * The array is stored by reference, so the caller's later edits to it are part of what the
     * next saveDeviceConfigMap writes.
     */
    public JSONObject putPersistentJSONArray(String sn, String key, JSONArray value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentJSONArray> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putPersistentJSONObject(String sn, String key, JSONObject value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentJSONObject> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    public JSONObject putPersistentDouble(String sn, String key, double value)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo == null) {
                deviceInfo = putDeviceKey(sn, LocalJsonConfig.DevPersistent);
            }
            deviceInfo.put(key, value);
        } catch (Exception e) {
            LogUtils.printTrace("<putPersistentDouble> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * Removes the key from the in-memory persistent section and returns that section, or null for
     * an unknown device; storage keeps the old value until saveDeviceConfigMap runs.
     */
    public JSONObject removePersistent(String sn, String key)
    {
        JSONObject deviceInfo = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                deviceInfo.remove(key);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<removePersistent> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return deviceInfo;
    }

    /**
     * True only when the persistent section exists and contains key, even when the stored value is
     * JSONObject.NULL.
     */
    public boolean hasPersistent(String sn, String key)
    {
        JSONObject deviceInfo = null;
        boolean ret = false;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            deviceInfo = getDeviceInfo(sn);
            if (deviceInfo != null) {
                ret = deviceInfo.has(key);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<hasPersistent> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return ret;
    }

    // 刷新固化信息至本地存储区
    public JSONObject saveDeviceConfigMap(String sn)
    {
        // Hands only the DevPersistent section of sn, as the object itself, to the data service;
        // attribute values are never saved. Nothing is written when sn has no persistent section
        // or there is no data service, and the method returns null in every case.
        JSONObject data = null;
        if (configLock != null)
            configLock.writeLock().lock();
        try {
            data = getDeviceInfo(sn);
            if (data != null && dataService != null)
            {
                dataService.put(sn, data);
            }
        } catch (Exception e) {
            LogUtils.printTrace("<saveDeviceConfigMap> Trace", e);
        } finally {
            if (configLock != null)
                configLock.writeLock().unlock();
        }
        return null;
    }

    public JSONObject updateDeviceConfig(String sn)
    {
        if (configLock != null)
            configLock.writeLock().lock();
        JSONObject device = null;

        if (configLock != null)
            configLock.writeLock().unlock();
        
        if (device != null)
            device = new JSONObject();
        return device;
    }

    public void updateDeviceConfigMap()
    {
        if (configLock != null)
            configLock.writeLock().lock();
        if (configLock != null)
            configLock.writeLock().unlock();
    }

}
