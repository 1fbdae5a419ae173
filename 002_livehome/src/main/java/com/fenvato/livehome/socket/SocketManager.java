/*
 * Keeps one shared registry of socket channels in four ConcurrentHashMaps keyed by host or device
 * ID: outgoing connections to the CDN and to device servers, and incoming channels from devices
 * and from phones. Callers set the client listeners first. The client init methods then build a
 * channel only when the matching listener exists, connect it, start its listener thread and store
 * it; a later call with the same ID reconnects the stored channel instead. Send, status and close
 * calls all look up the channel by ID and fall back to false, null or an empty array when none is
 * stored. Incoming channels are built outside this class and registered through the
 * init...ServerChannel methods, which replace any entry with the same ID.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.socket.client.DevicesSocketClientChannel;
import com.fenvato.livehome.socket.client.MobileSocketClientChannel;
import com.fenvato.livehome.socket.server.DevicesSocketServerChannel;
import com.fenvato.livehome.socket.server.MobileSocketServerChannel;
import com.fenvato.livehome.util.LogUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SOCKET管理类，管理以下四类SOCKET通道池：
 * 1.MobileSocketClientChannel 手机作为客户端连接CDN服务器，放入cdnMobileClientMap列表
 * 2.DevicesSocketClientChannel 手机作为客户端连接设备服务端，放入clientMap列表
 * 3.DevicesSocketServerChannel 从服务端连接进来的设备，放入devicesMap列表
 * 4.MobileSocketServerChannel 从服务端连接进来的手机，放入mobileMap列表
 */
public class SocketManager {
    private final String TAG = "[SocketManager] ";

    /**
     * Single shared instance, assigned only inside getInstance.
     */
    private static SocketManager instance = null;

    /**
     * 服务端SOCKET监听线程
     */
    private Thread socketServerlistenerThread = null;

    /**
     * 客户端SOCKET池（将作为客户端连接的SOCKET包装成连接池，便于管理，所以每一个客户客户端包装而成的channel都需要设定一个IP或设备ID作为键值便于查询）
     */
    private ConcurrentHashMap<String, DevicesSocketClientChannel> clientMap = null;
    /**
     * 手机作为客户端连到CDN服务器使用的变量
     */
    private ConcurrentHashMap<String, MobileSocketClientChannel> cdnMobileClientMap = null;

    /**
     * 从服务端连接进来的SOCKET设备池
     */
    private ConcurrentHashMap<String, DevicesSocketServerChannel> devicesMap = null;
    /**
     * 从服务端连接进来的SOCKET手机池
     */
    private ConcurrentHashMap<String, MobileSocketServerChannel> mobileMap = null;

    /**
     * 手机作为客户端连接CDN的动作，接收CDN回调
     */
    private AbstractISocketClientListener cdnMobileClientListener = null;
    /**
     * 手机作为客户端连接设备服务端的回调，用于获取设备的回应
     */
    private AbstractISocketClientListener deviceClientListener = null;

    /**
     * 手机作为服务端接收设备侧连接的回调
     */
    private ISocketServerListener devicesSocketServerListener = null;
    /**
     * 设备作为服务端接收手机侧连接，监听手机发来的消息
     */
    private ISocketServerListener mobileSocketServerListener = null;


    /**
     * Builds the four pools once; the fields start null, so every check here passes and each map
     * exists from construction on, and no shown method reassigns them.
     */
    private SocketManager() {
        if (null == clientMap) {
            clientMap = new ConcurrentHashMap<>();
        }
        if (null == cdnMobileClientMap) {
            cdnMobileClientMap = new ConcurrentHashMap<>();
        }
        if (null == devicesMap) {
            devicesMap = new ConcurrentHashMap<>();
        }
        if(null == mobileMap) {
            mobileMap = new ConcurrentHashMap<>();
        }
    }

    public static synchronized SocketManager getInstance() {
        // Lazy creation under the class lock, so every thread gets the same SocketManager.
        if (null == instance) {
            instance = new SocketManager();
        }
        return instance;
    }

    /************************ 初始化对应的SOCKET列表需要的监听器 **********************/
    public void setMobileClientListener(AbstractISocketClientListener clientListener) {
        // Must be set before initMobileClientConnect, which returns false without creating a
        // channel while this listener is null.
        this.cdnMobileClientListener = clientListener;
    }

    public AbstractISocketClientListener getMobileClientListener() {
        return cdnMobileClientListener;
    }

    /**
     * Must be set before initDeviceClientConnect, which otherwise returns false and stores
     * nothing.
     */
    public void setDeviceClientListener(AbstractISocketClientListener clientListener) {
        this.deviceClientListener = clientListener;
    }

    public AbstractISocketClientListener getDeviceClientListener () {return deviceClientListener;}

    /**
     * Only stored and returned here; no method in this class reads the two server listeners
     * itself.
     */
    public void setDevicesSocketServerListener(ISocketServerListener serverListener) {
        this.devicesSocketServerListener = serverListener;
    }

    public ISocketServerListener getDevicesSocketServerListener() {
        return devicesSocketServerListener;
    }

    public void setMobileSocketServerListener(ISocketServerListener serverListener) {
        this.mobileSocketServerListener = serverListener;
    }

    public ISocketServerListener getMobileSocketServerListener() {
        return mobileSocketServerListener;
    }

    /**********************END**************************/


    public void stopSocketListenThread() {
        // Interrupts the thread and drops the reference, so a second call does nothing.
        if (null != socketServerlistenerThread) {
            socketServerlistenerThread.interrupt();
            socketServerlistenerThread = null;
        }
    }

    /**
     * An interrupt ends the sleep early and prints the stack trace; catching the exception clears
     * the thread's interrupt status and nothing sets it again.
     */
    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 手机初始化连接CDN，连接之后服务器返回数据运行AbstractISocketClientListener进行处理反馈给应用
     * @param hostId 主机ID作为MobileSocketClientChannel的识别ID
     * @param cdnServerIp CDN服务器IP地址
     * @param port CDN服务器端口号
     * @param workFlag 控制点和主机的绑定关系起来的MAC标志
     * @return true：连接成功，false：连接失败
     */
    public boolean initMobileClientConnect(String hostId, String cdnServerIp, int port, String workFlag) {
        boolean isSuccess = true;
        // A stored channel for this hostId means a reconnect rather than a new connection.
        MobileSocketClientChannel mobileSocketClientChannel = getMobileClientChannel(hostId);
        if (null == mobileSocketClientChannel) {

            if (null != cdnMobileClientListener) {
                // The greeting line is built from hostId, so hostId "H1" gives
                // "AT+ONLINE=H1,?\r\n"; the role "mobile" and workFlag go to the channel
                // unchanged.
                mobileSocketClientChannel = new MobileSocketClientChannel(cdnServerIp, port, hostId, "mobile", workFlag, "AT+ONLINE="+hostId+",?\r\n", cdnMobileClientListener);
                // The channel enters the pool only after connectToHost succeeds, so a failed first
                // attempt leaves no entry and the next call starts from scratch.
                isSuccess = mobileSocketClientChannel.connectToHost();
                if(isSuccess){
                    mobileSocketClientChannel.startSocketListenerThread();
                    cdnMobileClientMap.put(hostId, mobileSocketClientChannel);
                    return true;
                }else {
                    mobileSocketClientChannel = null;
                    LogUtils.e(TAG, "connect cdn failed!");
                }
            } else {
                isSuccess = false;
                LogUtils.e(TAG, "CND socket client creat failed! SocketClientListener is null!");
            }
        } else {
            // Reconnect path: the read thread is stopped before connecting again, and the listener
            // thread is not restarted here. The entry stays in the pool even if the reconnect
            // fails, so a later call retries on the same channel.
            mobileSocketClientChannel.stopSocketReadThread();
            isSuccess = mobileSocketClientChannel.connectToHost();
            if (!isSuccess) {
                mobileSocketClientChannel = null;
            } else {
                return true;
            }
        }
        return isSuccess;
    }

    /**
     * Destroys the channel before removing it from the pool; an unknown hostId does nothing.
     */
    public void closeMobileClient(String hostId) {
        MobileSocketClientChannel mobileSocketClientChannel = getMobileClientChannel(hostId);
        if (null != mobileSocketClientChannel) {
            mobileSocketClientChannel.destroy();
            mobileSocketClientChannel = null;
            cdnMobileClientMap.remove(hostId);
        }
    }

    public void closeAllMobileClient() {
        if(null != cdnMobileClientMap && cdnMobileClientMap.size()>0){
            // ConcurrentHashMap key iterators tolerate the removals made by closeMobileClient
            // during the loop, without a ConcurrentModificationException.
            Iterator<String> iterator = cdnMobileClientMap.keySet().iterator();
            while (iterator.hasNext()) {
                String deviceName = iterator.next();
                closeMobileClient(deviceName);
            }
        }
    }

    /**
     *
     * @param hostId 主机ID
     * @return true：在线，false：离线
     */
    public boolean cdnMobileIsOnline(String hostId) {
        // Reports the channel's own isOnline result, or false when no channel is stored for
        // hostId.
        MobileSocketClientChannel mobileSocketClientChannel = getMobileClientChannel(hostId);
        if (null != mobileSocketClientChannel) {
            return mobileSocketClientChannel.isOnline();
        } else {
            return false;
        }
    }

    /**
     * Reads getDeviceOnlineStatus from the channel, a different query from isOnline in
     * cdnMobileIsOnline; false when no channel exists.
     */
    public boolean getMobileDeviceOnlineStatus(String hostId) {
        MobileSocketClientChannel mobileSocketClientChannel = getMobileClientChannel(hostId);
        if (null != mobileSocketClientChannel) {
            return mobileSocketClientChannel.getDeviceOnlineStatus();
        } else {
            return false;
        }
    }

    /**
     * Returns whatever writeMessageWithRet gives back. With no channel it returns an empty byte
     * array, not null, unlike sendDeviceSyncMessage, so callers test length rather than null.
     */
    public byte[] sendMessageToCdn(String hostId, byte[] data) {
        MobileSocketClientChannel mobileSocketClientChannel = getMobileClientChannel(hostId);
        if (null != mobileSocketClientChannel) {
            return mobileSocketClientChannel.writeMessageWithRet(data);
        }
        return "".getBytes();
    }

    /**
     * 根据ID获取SOCKET客户端，手机作为客户端
     * @param deviceId 主机ID
     * @return 对应的MobileSocketClientChannel，不存在时返回null
     */
    public MobileSocketClientChannel getMobileClientChannel(String deviceId) {
        // deviceId must not be null: ConcurrentHashMap.containsKey throws NullPointerException on
        // a null key, and this lookup has no guard against it.
        if ((null != cdnMobileClientMap) && cdnMobileClientMap.containsKey(deviceId)) {
            return cdnMobileClientMap.get(deviceId);
        }
        return null;
    }

    /**
     * 获取手机作为客户端连接CDN的所有连接channel的键值
     * @return 键值集合
     */
    public Set<String> getAllMobileClientChannelKey() {
        // Returns the live key view of the pool, so entries added or closed later show up in the
        // set the caller holds.
        if (null != cdnMobileClientMap) {
            return cdnMobileClientMap.keySet();
        }
        return null;
    }

    /**
     * 手机作为客户端连接到主机服务端的动作
     * @param deviceId 连接的主机ID号
     * @param dststr 连接的主机IP地址
     * @param port 连接的主机端口号
     * @return true：连接成功，false：连接失败
     */
    public boolean initDeviceClientConnect(String deviceId, String dststr, int port) {
        // Same create-or-reconnect pattern as initMobileClientConnect, applied to the device
        // client pool.
        boolean isSuccess = true;
        DevicesSocketClientChannel deviceChannel = getDeviceSocketClientChannel(deviceId);
        if (null == deviceChannel) {

            if (null != deviceClientListener) {
                // The role "module", the true flag and the "AT+XMHB=1\r\n" line are passed to the
                // channel unchanged; the listener is the one set through setDeviceClientListener.
                deviceChannel = new DevicesSocketClientChannel(deviceId, dststr, port, "module", true, "AT+XMHB=1\r\n", deviceClientListener);
                isSuccess = deviceChannel.connectToHost();
                // Only a connected channel is started and pooled; on failure the address is logged
                // and false is returned.
                if(isSuccess){
                    deviceChannel.startSocketListenerThread();
                    clientMap.put(deviceId, deviceChannel);
                    return true;
                }else {
                    deviceChannel = null;
                    LogUtils.e(TAG, "connect host " + dststr + ":"+ port +" failed!");
                }
            } else {
                // A missing listener fails without a log entry, unlike the CDN path.
                isSuccess = false;
            }
        } else {
            // The stored channel is reconnected in place; it stays pooled whether or not
            // connectToHost succeeds.
            deviceChannel.stopSocketReadThread();
            isSuccess = deviceChannel.connectToHost();
            if (!isSuccess) {
                deviceChannel = null;
            } else {
                return true;
            }
        }
        return isSuccess;
    }

    /**
     * 重连套接字。
     *
     * @param deviceId 设备ID
     * @return true：成功，false：失败
     */
    public boolean reSocketConnect(String deviceId){
        // Only reconnects a channel that is already pooled and never creates one, so an unknown
        // deviceId returns false. A failed reconnect leaves the channel in the pool.
        DevicesSocketClientChannel deviceChannel = getDeviceSocketClientChannel(deviceId);
        if (null != deviceChannel) {
            deviceChannel.stopSocketReadThread();
            if(deviceChannel.connectToHost()){
                return true;
            }
            LogUtils.e(TAG, "reconnect host " + deviceId + " failed!");
        }
        return false;
    }

    /**
     * 根据ID关闭SOCKET客户端并从连接池中移除
     *
     * @param deviceId 设备ID
     */
    public void closeSocketChannel(String deviceId) {
        // Destroys the channel, then removes its pool entry; an unknown deviceId does nothing.
        DevicesSocketClientChannel deviceChannel = getDeviceSocketClientChannel(deviceId);
        if (null != deviceChannel) {
            deviceChannel.destroy();
            deviceChannel = null;
            if (null != clientMap) {
                clientMap.remove(deviceId);
            }
        }
    }

    /**
     * 关闭所有sockect channel
     */
    public void closeAllSocketChannel(){
        if(null != clientMap && clientMap.size()>0){
            // Removal inside the loop is allowed by the ConcurrentHashMap iterator, so every
            // channel present when the loop reaches it is closed.
            Iterator<String> iterator = clientMap.keySet().iterator();
            while (iterator.hasNext()){
                String deviceId = iterator.next();
                closeSocketChannel(deviceId);
            }
        }
    }

    /**
     * 根据设备ID给服务器发送数据（主动发送，不需应答的消息）
     * @param deviceId 设备ID，用于识别不同设备
     * @param data 发送的数据
     * @return true：发送成功，false：发送失败
     */
    public boolean sendDeviceMessage(String deviceId, byte[] data) {
        // One-way send through writeMessage; false when no channel is pooled for deviceId.
        DevicesSocketClientChannel deviceSocketClientChannel = getDeviceSocketClientChannel(deviceId);
        if (null != deviceSocketClientChannel) {
            return deviceSocketClientChannel.writeMessage(data);
        }
        return false;
    }

    /**
     * 发送消息并等待应答的操作
     * @param deviceId 设备号（用于区分是那个设备发送的）
     * @param data 发送的数据
     * @return 应答数据，找不到对应连接时返回null
     */
    public byte[] sendDeviceSyncMessage(String deviceId, byte[] data) {
        // Send followed by a blocking read on the same channel through writeMessageThenRead; null
        // signals that no channel exists.
        DevicesSocketClientChannel deviceSocketClientChannel = getDeviceSocketClientChannel(deviceId);
        if (null != deviceSocketClientChannel) {
            return deviceSocketClientChannel.writeMessageThenRead(data);
        }
        return null;
    }

    /**
     * 设置连接SOCKET主机后读取SOCKET数据的超时定时器
     *
     * @param deviceId       设备ID
     * @param readIdleTime   读取超时时间
     */
    public void setDeviceReadOutTime(String deviceId, long readIdleTime) {
        // Has effect only on a channel that is already pooled, so call it after a successful
        // initDeviceClientConnect.
        DevicesSocketClientChannel deviceSocketClientChannel = getDeviceSocketClientChannel(deviceId);
        if (null != deviceSocketClientChannel) {
            deviceSocketClientChannel.setReadIdleTime(readIdleTime);
        }
    }

    /**
     * 根据设备ID判断设备的SOCKET连接是否有效
     * @param deviceId 设备ID
     * @return true：在线，false：离线或不存在连接
     */
    public boolean isDeviceSocketConnectOnline(String deviceId) {
        // Reflects the channel's isOnline, and false when no client channel exists for the ID.
        DevicesSocketClientChannel socketClient = getDeviceSocketClientChannel(deviceId);
        if (null != socketClient) {
            return socketClient.isOnline();
        } else {
            return false;
        }
    }

    /**
     * 根据设备ID获取到连接对应设备的客户端
     * @param deviceId 主机ID
     * @return DevicesSocketClientChannel 返回设备对应的SOCKET客户端连接池中的通道
     */
    public DevicesSocketClientChannel getDeviceSocketClientChannel(String deviceId) {
        // Same null-key rule as getMobileClientChannel: a null deviceId throws from containsKey.
        if ((null != clientMap) && clientMap.containsKey(deviceId)) {
            return clientMap.get(deviceId);
        }
        return null;
    }

    /*********************************************设备作为服务端所用*****************************************************/
    /**
     * 设置设备在线状态
     * @param deviceId 设备ID
     * @param status 状态
     */
    public void setDevicesOnlineStatus(String deviceId, boolean status) {
        // The status is stored on the incoming device channel; with no channel registered the call
        // is ignored.
        DevicesSocketServerChannel devicesSocketServerChannel = getDevicesSocketServerChannel(deviceId);
        if (null != devicesSocketServerChannel) {
            devicesSocketServerChannel.setDevicesOnlineStatus(status);
        }
    }

    /**
     * 获取设备的在线状态
     * @param deviceId 设备ID
     * @return true：在线；false：离线
     */
    public boolean getDevicesOnlineStatus(String deviceId) {
        // Returns false both for an offline device and for one with no registered channel.
        DevicesSocketServerChannel devicesSocketServerChannel = getDevicesSocketServerChannel(deviceId);
        if (null != devicesSocketServerChannel) {
            return devicesSocketServerChannel.getDevicesOnlineStatus();
        }
        return false;
    }

    /**
     * 重置设备最后一次查询时间
     * @param deviceId 设备ID
     */
    public void resetDevicesLastQueryTime(String deviceId) {
        // Forwards to the channel's resetDevicesLastQueryTime; an unknown ID does nothing.
        DevicesSocketServerChannel devicesSocketServerChannel = getDevicesSocketServerChannel(deviceId);
        if (null != devicesSocketServerChannel) {
            devicesSocketServerChannel.resetDevicesLastQueryTime();
        }
    }

    public DevicesSocketServerChannel getDevicesSocketServerChannel(String deviceId) {
        // Null and empty IDs are rejected and logged before the map is touched, so this lookup
        // never passes a null key to ConcurrentHashMap.
        if( (null == deviceId) || (0 == deviceId.length())){
            LogUtils.d(TAG + "<getDevicesSocketServerChannel> deviceId = " + deviceId);
            return null;
        }

        if ((null != devicesMap) && devicesMap.containsKey(deviceId)) {
            return devicesMap.get(deviceId);
        }
        return null;
    }

    /**
     * 获取手机作为服务端连接设备的连接池中所有DevicesSocketServerChannel的键值
     * @return 键值集合
     */
    public Set<String> getAllDevicesSocketServerChannelKey() {
        // Live key view of the incoming device pool, in the same way as
        // getAllMobileClientChannelKey.
        if (null != devicesMap) {
            return devicesMap.keySet();
        }
        return null;
    }

    /**
     * 将模块服务器接收到的消息进行转发到对应DevicesSocketServerChannel连接的SOCKET上进行发送出去
     * @param deviceId 设备ID
     * @param msg 需要发送的内容
     * @return true：发送成功，false：发送失败
     */
    public boolean sendMessageToDevice(String deviceId, byte[] msg) {
        // Forwards msg over the incoming device channel; false when no channel or when
        // writeMessage fails.
        DevicesSocketServerChannel devicesSocketServerChannel = getDevicesSocketServerChannel(deviceId);
        if (null != devicesSocketServerChannel) {
            return devicesSocketServerChannel.writeMessage(msg);
        }
        return false;
    }

    /**
     * 初始化DevicesSocketServerChannel,把对应设备的连接池进行更新内容，或者加入新的池中
     * @param deviceId DevicesSocketServerChannel对应的标志设备ID
     * @param channel 需要放入连接池的DevicesSocketServerChannel
     */
    public void initDevicesSocketServerChannel(String deviceId, Object channel) {
        // The cast throws ClassCastException unless channel is a DevicesSocketServerChannel. A
        // null deviceId passes the lookup and then makes put throw, and a null channel makes put
        // throw as well.
        if (null == getDevicesSocketServerChannel(deviceId)) {
            if (null != devicesMap) {
                devicesMap.put(deviceId, (DevicesSocketServerChannel) channel);
            }
        } else {
            if (null != devicesMap) {
                // The replaced channel is removed without destroy being called here, so its owner
                // has to close it. Between the remove and the put, a concurrent lookup finds no
                // entry for this ID.
                devicesMap.remove(deviceId);
                devicesMap.put(deviceId, (DevicesSocketServerChannel) channel);
            }
        }
    }
    /*********************************************END*****************************************************/

    /**
     * 根据设备ID关闭SOCKET服务端通道并从连接池中移除
     *
     * @param deviceId 设备ID
     */
    public void closeDevicesSocketServerChannel(String deviceId) {
        // Destroys the incoming device channel, then removes it from the pool; null, empty or
        // unknown IDs do nothing.
        DevicesSocketServerChannel deviceChannel = getDevicesSocketServerChannel(deviceId);
        if (null != deviceChannel) {
            // 连接出现问题，直接关闭不用检查
            LogUtils.d(TAG + "<closeDevicesSocketChannel> device " + deviceId + " connect error, close it !");
            deviceChannel.destroy();
            deviceChannel = null;
            if (null != devicesMap) {
                devicesMap.remove(deviceId);
            }
        }
    }

    /*********************************************手机作为服务端所用*****************************************************/
    public MobileSocketServerChannel getMobileSocketServerChannel(String deviceId) {
        // Same guard as getDevicesSocketServerChannel: null or empty IDs are logged and return
        // null.
        if( (null == deviceId) || (0 == deviceId.length())){
            LogUtils.d(TAG + "<getMobileSocketServerChannel> deviceId = " + deviceId);
            return null;
        }

        if ((null != mobileMap) && mobileMap.containsKey(deviceId)) {
            return mobileMap.get(deviceId);
        }
        return null;
    }

    /**
     * 将消息转发到对应MobileSocketServerChannel连接的SOCKET上进行发送出去
     * @param deviceId 设备ID
     * @param msg 需要发送的内容
     * @return true：发送成功，false：发送失败
     */
    public boolean sendMessageToMobile(String deviceId, byte[] msg) {
        // Forwards msg over the incoming phone channel; false when no channel is registered or the
        // write fails.
        MobileSocketServerChannel mobileSocketServerChannel = getMobileSocketServerChannel(deviceId);
        if (null != mobileSocketServerChannel) {
            return mobileSocketServerChannel.writeMessage(msg);
        }

        return false;
    }

    /**
     * 初始化MobileSocketServerChannel,把对应连接池进行更新内容，或者加入新的池中
     * @param deviceId MobileSocketServerChannel对应的标志ID
     * @param channel 需要放入连接池的MobileSocketServerChannel
     */
    public void initMobileSocketServerChannel(String deviceId, Object channel) {
        // Same replace-or-add logic as initDevicesSocketServerChannel: the cast must match, null
        // keys or values make put throw, and a replaced channel is not destroyed here.
        if (null == getMobileSocketServerChannel(deviceId)) {
            if (null != mobileMap) {
                mobileMap.put(deviceId, (MobileSocketServerChannel) channel);
            }
        } else {
            if (null != mobileMap) {
                mobileMap.remove(deviceId);
                mobileMap.put(deviceId, (MobileSocketServerChannel) channel);
            }
        }
    }
    /**
     * Destroys the phone channel and removes its entry; IDs without a channel are ignored.
     */
    public void closeMobileSocketServerChannel(String deviceId) {
        MobileSocketServerChannel deviceChannel = getMobileSocketServerChannel(deviceId);
        if (null != deviceChannel) {
            // 连接出现问题，直接关闭不用检查
            LogUtils.d(TAG + "<closeMobileSocketServerChannel> device " + deviceId + " connect error, close it !");
            deviceChannel.destroy();
            deviceChannel = null;
            if (null != mobileMap) {
                mobileMap.remove(deviceId);
            }
        }
    }



}
