/*
 * Exposes uni-app JavaScript methods for a JT808 terminal: starting local TCP servers for media
 * streams, connecting a TCP client, an HTTP server, file download, Wi-Fi and Bluetooth control,
 * and picking a file through the Storage Access Framework. clientConnect must run first, because
 * it creates the client, fileSystem and callBack fields that clientSend, serverCreate,
 * startVideoFile, deleteFile and the file-picker path rely on. Results go back to JavaScript as
 * JSON objects with a code and a msg or body. invokeAndKeepAlive is used where one callback
 * receives repeated events. The static servers map and clients list are shared by every instance
 * of the module.
 */
package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_jt808.BLE.BLEMain;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * jt808协议,初始化方法
 */

public class Simba extends UniDestroyableModule {

    // 权限
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request codes tell onRequestPermissionsResult and onActivityResult which request a result
     * answers. Codes 1 and 2 share the storage logging branch. Codes 4 and 5 both lead into the
     * Wi-Fi connect branch.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 4;
    private static final int PERMISSION_REQUEST_CODE_WIFI_CONNECTION = 5;

    //各种回调
    TCPServer server;
    /**
     * Set by clientConnect and reused for every later TCP client event and for file-picker results
     * in onActivityResult, so each clientConnect call replaces the receiver of all those events.
     */
    UniJSCallback callBack;
    private final String TAG = "Simba";
    /**
     * Null until clientConnect obtains it and set back to null by clientClose; clientSend and the
     * server success paths check for null, while the 0x8F07 send dereferences it directly.
     */
    TCPModule client;
    /**
     * Created on the background thread in startHttp; clientClose and destroy both call stop on it.
     */
    private Http httpServer;

    //模块
    JT808Module jt808Module;

    /**
     * Created in clientConnect; deleteFile, getSAFFile and onActivityResult use it, so they need a
     * prior connect.
     */
    FileSystem fileSystem;

    // 构造回调
    public interface Callback {
        /**
         * Single-string result channel used by TCPServer, TCPModule and BLEMain; status codes such
         * as "0" or "400" arrive as strings, and other strings carry data.
         */
        void onComplete(String result);
    }

    // 保存服务器实例的列表
    private final static ArrayList<TCPServer> clients = new ArrayList<>();

    // tcp多线程服务
    private final static Map<Integer, TCPServer> servers = new ConcurrentHashMap<>();

    /**
     * Replaced each time getBluetooth has all permissions; endBluetooth and destroy stop only the
     * current instance.
     */
    private BLEMain bleMain;
    /**
     * Only reads the "ip" entry and returns it, or null when the key is absent; nothing is stored.
     */
    public String getClientIP(JSONObject options) {
        return options.getString("ip");
    }

    /**
     * Starts the HTTP server and the Wi-Fi steps on a new thread, so this JS call returns at once
     * and reports nothing back.
     */
    @UniJSMethod(uiThread = true)
    public void startHttp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = mUniSDKInstance.getContext();
                // 在后台线程启动HTTP服务
                Log.e(TAG, "startHttp");

                // httpServer is assigned from this background thread, so clientClose or destroy
                // see it only after this line has run. An earlier server is stopped first.
                if (httpServer != null) {
                    httpServer.stop();
                }
                httpServer = new Http(context);

                httpServer.start();

                //打开wifi
                getWIFICompat();

                // The second call repeats the same check: it either asks for the permissions again
                // or, once they are granted, turns Wi-Fi on, which changes nothing when Wi-Fi is
                // already on.
                getWIFICompat();
            }
        }).start();



    }

    /**
     * One downloader shared by all download calls on this module.
     */
    private final FileDownloader fileDownloader = new FileDownloader();

    // 下载文件

    @UniJSMethod(uiThread = true)
    public void dowloadNetWorkFile(JSONObject options,UniJSCallback callback) {
        String url = options.getString("url");
        Log.e(TAG,"url ==>" + url);

        JSONObject data = new JSONObject();

        // The download runs only when a callback is supplied; with no callback the method only
        // logs.
        if(callback != null){
          try {
              // The call blocks until downloadNewWorkVideoFile returns, and success is reported
              // only if it returns without an IOException.
              fileDownloader.downloadNewWorkVideoFile(url);
              data.put("code",200);
              data.put("msg","success");
              System.out.println("视频下载完成！"); // 控制台输出

              callback.invokeAndKeepAlive(data);
          } catch (IOException e) {
              // A failure goes through the same kept-alive callback, with code 500.
              data.put("code",500);
              data.put("msg","fail");
              callback.invokeAndKeepAlive(data);

              System.out.println("下载过程中发生错误：" + e.getMessage()); // 控制台输出错误信息
              e.printStackTrace();
          }
        }else{
            Log.e(TAG, "dowloadNetWorkFile 没有使用回调函数");
        }

    }


    @UniJSMethod(uiThread = true)
    public void startBluetooth(JSONObject options, UniJSCallback callback) {
        // The options are ignored; permission checks and BLEMain setup happen in getBluetooth.
        getBluetooth(callback);
    }

    /**
     * Reports 200 whenever a BLEMain exists. bleMain is not cleared after stopping, so a second
     * call also reports 200.
     */
    @UniJSMethod(uiThread = true)
    public void endBluetooth(JSONObject options, UniJSCallback callback) {
        JSONObject data = new JSONObject();

        if (bleMain != null){
            bleMain.stopBluetooth();
            data.put("code",200);
            data.put("msg","蓝牙关闭成功");
        }else {
            data.put("code",500);
            data.put("msg","蓝牙未开启");
        }

        callback.invokeAndKeepAlive(data);
    }

    /**
     * REQUEST_CODE serves both the Bluetooth permission request and the SAF file picker.
     * BLE_BLUETOOTH_CODE is only matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 100;
    private static final int BLE_BLUETOOTH_CODE = 101;

    /**
     * Creates a TCPServer on the given port and registers it in the static servers map, keyed by
     * port, so serverStop can find it later.
     */
    @UniJSMethod(uiThread = true)
    public void serverCreate(JSONObject options, UniJSCallback callback) {

        JSONObject data = new JSONObject();
        // The default msg of "-1" is overwritten by every branch of the result callback.
        data.put("msg","-1");
        //设备接收到的参数
        String ip = options.getString("ip");
        String port = options.getString("port");
        String channel = options.getString("channel");

        // 生成 0 到 49 之间的随机数
        Random rand = new Random();
        // The random number is only written to the log.
        int randomNumber = rand.nextInt(50);

        Log.e(TAG, "rand ==>" + randomNumber);

        server = new TCPServer();

        // port must be a decimal string, because Integer.parseInt throws NumberFormatException
        // otherwise. put replaces any earlier server registered under the same port.
        servers.put(Integer.parseInt(port), server);

        if (callback != null) {
            Context context = mUniSDKInstance.getContext();

            // The ip, port and channel strings are joined with "@". For example, "A", "7000" and
            // "1" give "A@7000@1", which is sent with message 0x9101 once the server reports "0".
            // In this branch the server is also added to the static clients list that serverClose
            // walks.
            String info = ip + "@" + port + "@"+channel;

            // 保存服务器实例
            synchronized (clients) {
                clients.add(server);
            }

            Log.e(TAG, "info -》" + options);

            // The result callback may fire many times. "0" means the server started, "400", "500"
            // and "501" are error states, and any other string is forwarded as data with code 200.
            // The same data object is reused for every result, so a key such as streamType from an
            // earlier result stays in later payloads unless it is overwritten.
            server.create(Integer.parseInt(port), context, new Callback() {
                @Override
                public void onComplete(String result) {
                    if (result == "0") {
                        Log.e(TAG, "tcp server success");
                        data.put("code", 0);
                        data.put("msg", "tcp server success");
                        // 0x9101 goes out only while clientConnect has set client.
                        if (client != null) {
                            client.sendMessage(0x9101, info);
                        }
                    } else {
                        if (result == "400") {
                            data.put("code", 400);
                            data.put("msg", "tcp server data parse null");
                            Log.e(TAG, "tcp server data parse null");
                        } else if (result == "500") {
                            data.put("code", 500);
                            data.put("msg", "tcp server close");
                            Log.e(TAG, "tcp server close");
                        } else if (result == "501") {
                            data.put("code", 501);
                            data.put("msg", "tcp server error");
                            Log.e(TAG, "tcp server error");
                        } else {
                            data.put("code", 200);
                            // For example, "abc@2" becomes msg "abc" and streamType "2". Any parts
                            // after the second "@" are dropped.
                            if (result.contains("@")){
                                String [] streamData = result.split("@");
                                data.put("msg", streamData[0]);
                                data.put("streamType", streamData[1]);
                            }else {
                                data.put("msg", result);
                            }

                        }
                    }
                    callback.invokeAndKeepAlive(data);
                }
            });
        }
    }

    /**
     * 开启文件下载服务
     */
    private TCPServer dowloadServer;
    //视频文件下拉
    @UniJSMethod(uiThread = true)
    public void dowloadVideoFile(JSONObject options, UniJSCallback callback) {

        // Only one download server exists at a time: the previous one is closed before a new one
        // is started.
        if (dowloadServer != null){
            dowloadServer.close();
            dowloadServer = null;
        }

        // getWrite only issues the permission request. startVideoFile runs at once, whatever the
        // user answers.
        getWrite();
        dowloadServer = startVideoFile(options,callback);

    }

    /**
     * Has no body. clientResponse calls it after a successful connect, so code placed here runs at
     * that moment.
     */
    public void test0107CMD() {


    }

    /**
     * Uses com.example.uniplugin_jt808.Server.TCPServer, a class separate from the TCPServer used
     * elsewhere in this module; it is built from tcpPort, started, and then message 0x9201 is sent
     * with the whole options object.
     */
    public void testStartVideoFile(JSONObject options, UniJSCallback callback) {
        int port = options.getInteger("tcpPort");
        com.example.uniplugin_jt808.Server.TCPServer server = new com.example.uniplugin_jt808.Server.TCPServer(port);
        try {
            server.start();

            Log.e(TAG, "startVideoFile =>" + options);

            client.sendMapMessage(0x9201, options);

        } catch (Exception e) {
            // Any failure from start or from the send is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like serverCreate, but the server is neither registered in servers nor added to
     * clients. Only the returned reference, kept by dowloadVideoFile, lets dowloadVideoClose close
     * it.
     */
    public TCPServer startVideoFile(JSONObject options, UniJSCallback callback) {

        JSONObject data = new JSONObject();
        Context context = mUniSDKInstance.getContext();
        TCPServer server = new TCPServer();

        Log.e(TAG, "startVideoFile =>" + options);
        // getInteger returns an Integer, so a missing tcpPort makes the unboxing to int throw
        // NullPointerException.
        int port = options.getInteger("tcpPort");

        // The options are handed to the server before create starts it on the port.
        server.init(options);

        server.create(port, context, new Callback() {
            @Override
            public void onComplete(String result) {
                // On success the whole options object goes out as message 0x9201 through the TCP
                // client, and JS receives code 0 with msg "1".
                if (result == "0") {
                    Log.e(TAG, "tcp server success");
                    data.put("code", 0);
                    data.put("msg", "1");
                    if (client != null) {
                        client.sendMapMessage(0x9201, options);
                    }
                } else {
                    if (result == "400") {
                        data.put("code", 400);
                        data.put("msg", "tcp server data parse null");
                        Log.e(TAG, "tcp server data parse null");
                    } else if (result == "500") {
                        data.put("code", 500);
                        data.put("msg", "tcp server close");
                        Log.e(TAG, "tcp server close");
                    } else if (result == "501") {
                        data.put("code", 501);
                        data.put("msg", "tcp server error");
                        Log.e(TAG, "tcp server error");
                    } else if (result.equals("201")) {
                        data.put("code", 201);
                        data.put("msg", result);
                    } else {
                        data.put("code", 200);
                        if (result.contains("@")){
                            String [] streamData = result.split("@");
                            data.put("msg", streamData[0]);
                            data.put("streamType", streamData[1]);
                        }else {
                            data.put("msg", result);
                        }


                    }
                }
                callback.invokeAndKeepAlive(data);
            }
        });
        return server;
    }

    //查询当前是否有服务
    @UniJSMethod(uiThread = true)
    public void serverStop(JSONObject options, UniJSCallback callback) {

        // Only servers created by serverCreate can be found here, because startVideoFile servers
        // are never put in the map.
        int port = options.getInteger("port");

        TCPServer server = servers.get(port);

        JSONObject data = new JSONObject();

        // For example, port 7000 with a registered server gives "tcp server port:7000, close
        // success" and code 1.
        String note = "tcp server port:" + port;

        if (server != null) {
            server.close();
            servers.remove(port);

            note += ", close success";
            data.put("code", 1);
            data.put("msg", note);
        } else {

            note += ", close fail";
            data.put("code", 0);
            data.put("msg", note);
        }

        Log.e(TAG, note);

        // invoke, not invokeAndKeepAlive, so this callback answers once.
        callback.invoke(data);

    }

    // tcp连接服务
    @UniJSMethod(uiThread = true)
    public void clientConnect(JSONObject options, UniJSCallback callback) {

        // An already connected client makes the call return without invoking the callback or
        // replacing callBack.
        if (client != null && client.isConnected()) {
            return;
        }

        // The storage permission request runs before the file directory is created, but it does
        // not wait for the answer.
        getWrite();

        String ip = getClientIP(options);
        String port = options.getString("port");

        // callBack is stored before the null check, so a call without a callback also clears the
        // earlier stored one.
        callBack = callback;

        if (callback != null) {
            Context context = mUniSDKInstance.getContext();
            Activity activity;

            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = null;
            }

            fileSystem = new FileSystem();

            jt808Module = new JT808Module();

            // Each connect creates a new FileSystem and JT808Module; client comes from
            // TCPModule.getInstance(context).
            client = TCPModule.getInstance(context);

            //创建文件
            fileSystem.createDir();

            // activity is null when the SDK context is not an Activity, and it is passed to
            // shareFile as is.
            fileSystem.shareFile(activity, context);

            JSONObject data = new JSONObject();

            // When ip or port is missing, the reply has only a msg and no code, and it is sent
            // once with invoke.
            if (ip != null && port != null) {
                client.connect(ip, Integer.parseInt(port), new Callback() {
                    @Override
                    public void onComplete(String result) {
                        // 处理连接结果
                        // Each connection event is translated by clientResponse and delivered
                        // through the stored callBack field, not through the local callback.
                        JSONObject data = clientResponse(result);
                        clientMessage(data, callBack);
                    }
                });
            } else {
                data.put("msg", "ip和port不能为空");
                callback.invoke(data);
            }
        } else {
            Log.e(TAG, "tcp connect 没有使用回调函数");
        }

    }

    // tcp客户端消息发送
    @UniJSMethod(uiThread = true)
    public void clientSend(int code, Object content) {
        Log.e(TAG, "code ->" + code + " content ->" + content);

        // Before clientConnect, or after clientClose, a send does nothing.
        if (client == null){
            return;
        }

        // Codes 0x9205 and 0x9201 need a JSONObject and go through sendMapMessage. All other codes
        // need a String.
        if (code == 0x9205 || code == 0x9201) {
            // 检查是否传递了一个JSONObject
            if (content instanceof JSONObject) {
                // 处理content对象
                client.sendMapMessage(code, (JSONObject) content);
            }else {
                clientMessage(clientResponse("400"), callBack);
            }
        } else {
            if (content instanceof String) {
                // For 0x8F07 the String content is ignored. The picker opens, and the send happens
                // later in onActivityResult through the two-second throttle.
                if (code == 0x8F07) {
                    //通过安卓系统文件接口，选取文件
                    getSAFFile();
                } else {
                    client.sendMessage(code, (String) content);
                }

            } else {
                clientMessage(clientResponse("400"), callBack);
            }
        }


    }

    /**
     * invokeAndKeepAlive lets the same callback receive every later connection event. The callback
     * must not be null.
     */
    public void clientMessage(JSONObject data, UniJSCallback callback) {

        callback.invokeAndKeepAlive(data);

    }

    /**
     * Maps a client status string to the JSON sent to JS. Codes are stored as strings here, while
     * serverCreate uses integers.
     */
    public JSONObject clientResponse(String result) {
        JSONObject data = new JSONObject();

        // Status branches other than "0" and "400" put their text in body, so msg stays "-1" for
        // them.
        data.put("msg", "-1");
        if (result == "0") {
            data.put("code", "0");
            data.put("msg","tcp connect success");
            test0107CMD();

        } else if (result == "400") {
            data.put("code", "400");
            data.put("msg","data parse error");
        } else if (result == "500") {
            data.put("code", "500");
            data.put("body","tcp auto disconnection");
        } else if (result == "501") {
            data.put("code", "500");
            data.put("body","tcp close");
        } else if (result == "503") {
            data.put("code", "503");
            data.put("body","read file fail");
        }else if (result == "600"){
            data.put("code", "600");
            data.put("body","tcp reconnect");
        }else if (result == "601"){
            data.put("code", "601");
            data.put("body","tcp reconnect fail");
        }else if (result == "201"){
            data.put("code", "201");
            data.put("body","read ini file success");
        } else if (result == "202") {
            Log.e(TAG,"202 -----------");
            data.put("code", "202");
            data.put("body","write ini file success");

        } else {
            Log.e(TAG, "=======>" + result);
            // Data results look like "code@payload". For example, "204@[...]" gives code "204",
            // msg "get history video list success" and data "[...]". A result without "@" becomes
            // code "200" with the whole string as data.
            if (result.contains("@")) {
                String[] streamData = result.split("@");

                if (streamData[0].contains("203")) {
                    data.put("msg", "import file success");

                }
                else if (streamData[0].contains("204")) {
                    data.put("msg", "get history video list success");
                }

                data.put("code", streamData[0]);
                data.put("data", streamData[1]);

                Log.i(TAG,streamData[0] + " ->" +data);

            } else {
                data.put("code", "200");
                data.put("msg","data response success");
                data.put("data", result);
            }

        }
        return data;
    }

    // tcp客户端关闭连接

    @UniJSMethod(uiThread = false)
    public void clientClose() {
        // Setting client to null makes clientSend a no-op and lets the next clientConnect build a
        // new connection.
        if (client != null) {
            Log.i("Simba", "TCP CLIENT close");
            client.close();
            client = null;
        }

        // httpServer keeps its reference after stop, so destroy calls stop on it again.
        if (httpServer != null){
            httpServer.stop();
        }
    }

    // 视频下发关闭
    @UniJSMethod(uiThread = false)
    public void dowloadVideoClose() {
        // Only the server started by dowloadVideoFile is closed here.
        Log.e(TAG, "dowloadVideoClose ==>" + dowloadServer);
        if (dowloadServer != null) {
            Log.e(TAG, "dowloadVideoClose2");
            dowloadServer.close();
            dowloadServer = null;
        }
    }

    /**
     * Empties the static clients list that serverCreate adds to, then closes every server it held.
     * The list is taken under its lock, so a serverCreate on the UI thread neither breaks the walk
     * nor waits for the closes. The servers map keeps its entries, so serverStop can still find
     * those ports.
     */
    @UniJSMethod(uiThread = false)
    public void serverClose() {
        Log.e(TAG, "serverClose");
        ArrayList<TCPServer> closing;
        synchronized (clients) {
            closing = new ArrayList<>(clients);
            clients.clear();  // 取出后清空列表
        }
        // 遍历 clients 关闭每一个服务器
        if (!closing.isEmpty()) {

            for (TCPServer s : closing) {
                s.close();
            }
        }

    }

    @UniJSMethod(uiThread = false)
    public void deleteFile(JSONObject data, UniJSCallback callback) {

        // The "dir" and "fileName" keys are passed to FileSystem.deleteFile, which needs a prior
        // clientConnect.
        String dirFile = data.getString("dir");
        String fileName = data.getString("fileName");
        // 删除文件
        boolean status = fileSystem.deleteFile(fileName, dirFile);

        // The raw boolean from deleteFile is sent, not a JSON object.
        if (callback != null) {
            callback.invokeAndKeepAlive(status);
        }
    }

    /**
     * Reads the Wi-Fi IPv4 address from WifiManager. On failure, "-1" means no WifiManager and ""
     * means no context.
     */
    @UniJSMethod(uiThread = false)
    public void getAddress(UniJSCallback callback) {
        Log.e(TAG,"address ---------------------------");
        JSONObject data = new JSONObject();

        // 使用 this.mUniSDKInstance.getContext() 获取上下文。
        Context context = mUniSDKInstance.getContext();

        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                String ipAddressString = Formatter.formatIpAddress(ipAddress);
                System.out.println("Device ip address:" + ipAddressString);
                data.put("address", ipAddressString);
                data.put("msg", "解析成功");
            } else {
                System.out.println("Wifi manager is null");
                data.put("address", "-1");
                data.put("msg", "未解析到 ip");
            }
        } else {
            data.put("address", "");
            data.put("msg", "未读取到");
        }

        callback.invoke(data);
    }


    /**
     * Runs one step per call. It first asks for CHANGE_NETWORK_STATE, then opens the
     * write-settings screen when settings cannot be written, and only then connects with fixed
     * credentials. A grant for request code 5 calls this method again.
     */
    @UniJSMethod(uiThread = false)
    public void wifiAutoConnection(){
        Context context = mUniSDKInstance.getContext();

        Activity activity;

        if (context instanceof Activity){
            activity = (Activity) context;
        }else {
            activity = null;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, PERMISSION_REQUEST_CODE_WIFI_CONNECTION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            // The result of this intent arrives in onActivityResult, which ignores request codes
            // other than the file picker's.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); // 添加持久化权限标志
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            activity.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
        } else {

            // A connection failure is only logged; nothing is reported back to JS.
            try {
                // 使用当前Context连接
                new WifiConnection().connectToWifiLegacy(context, "TLAP-CF62", "12345678");
            } catch (Exception e) {

                e.printStackTrace();

                Log.e(TAG, "wifi connection error ->"+e);
            }

        }

    }

    /**
     * If any of the four location or Wi-Fi permissions is missing, all four are requested with
     * code 3. That code has no case in onRequestPermissionsResult, so Wi-Fi is turned on only at a
     * later call, once the permissions are granted.
     */
    public void getWIFICompat() {

        Context context = mUniSDKInstance.getContext();

        Activity activity;

        if (context instanceof Activity){
            activity = (Activity) context;
        }else {
            activity = null;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE}, PERMISSION_REQUEST_CODE);
        } else {
            performWifiOperations();
        }

    }

    /**
     * Turns Wi-Fi on only when WifiManager reports it as off.
     */
    private void performWifiOperations() {

        Context context = mUniSDKInstance.getContext();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        }
    }


    // 获取当前WiFi连接信息
    @UniJSMethod(uiThread = false)
    public void getWifi(UniJSCallback callback) {

        //权限申请
        getWIFICompat();

        // getWIFICompat does not wait for the user, so the reply reflects the state at the time of
        // the call.
        JSONObject data = new JSONObject();

        // 使用 this.mUniSDKInstance.getContext() 获取上下文。
        Context context = mUniSDKInstance.getContext();

        Activity activity;

        if (context instanceof Activity){
            activity = (Activity) context;
        }else {
            activity = null;
        }

        // The active network must be of type Wi-Fi. Otherwise the reply is an empty wifiName with
        // an explanatory msg.
        ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // The scan result is not read here; the SSID comes from getConnectionInfo.
            wifiManager.startScan();

            if (wifiManager != null) {
                // 获取WiFi连接信息
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // 返回WiFi连接信息
                String wifiName = wifiInfo.getSSID().replace("\"", ""); // 移除SSID的引号
                try {
                    data.put("wifiName",wifiName);
                    data.put("msg","成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    // WiFi服务不可用，返回错误信息
                    data.put("wifiName","");
                    data.put("msg","wifi服务为空");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            try {
                // 设备未连接到WiFi，返回错误信息
                data.put("wifiName","");
                data.put("msg", "设备未连接到WiFi");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Answers once with invoke, and only when a callback was given.
        if (callback != null) {
            callback.invoke(data);
        }


    }

    //获取SAF文件
    public void getSAFFile() {

        // The picked file comes back in onActivityResult, which reads it and sends it with message
        // 0x8F07.
        Activity activity;
        Context context = mUniSDKInstance.getContext();

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        fileSystem.getSAFFile(activity, REQUEST_CODE);
    }

    /**
     * Only a file picked in the file picker (REQUEST_CODE, RESULT_OK) is passed to readSAFFile; a
     * cancelled pick and other activities' results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        Activity activity;
        Context context = mUniSDKInstance.getContext();

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        // 用户选择了文件
        try {
            JSONObject content = fileSystem.readSAFFile(activity,data);

            Log.e(TAG,"onActivityResultcontent -> "+ content);

            // Code 400 from readSAFFile is reported to JS as 401 through the stored callBack.
            if (content.getInteger("code") == 400) {
                JSONObject reply = new JSONObject();
                reply.put("code", 401);
                clientMessage(reply, callBack);//文件不存在回调
            } else {
                // 202 is reported even when the two-second throttle skips the send.
                JSONObject reply = new JSONObject();
                reply.put("code", 202);
                //传送信息
                methodToExecuteOnceEveryTwoSeconds(content);
                clientMessage(reply, callBack);//读二进制文件成功回调

            }

        } catch (Exception e) {
            Log.e(TAG,"saf ==>" +e);
             // Any read or send failure is rethrown as RuntimeException after logging.
             throw new RuntimeException(e);
        }

    }

    /**
     * Timestamp of the last 0x8F07 send in milliseconds. Starting at 0 means the first call always
     * sends.
     */
    private long lastExecutionTime = 0; // 初始化为0，表示尚未执行过
    /**
     * Calls within 2000 ms of the last send are dropped, not queued. For example, with a last send
     * at 10000, a call at 11500 is skipped (1500 is not more than 2000), while a call at 12001
     * sends and stores 12001.
     */
    public void methodToExecuteOnceEveryTwoSeconds(JSONObject content) throws UnsupportedEncodingException {

        long currentTime = System.currentTimeMillis();

        if (currentTime - lastExecutionTime > 2000) {

            // 两次发送间隔需超过2秒

            client.send8F07(content,0x8F07);

            lastExecutionTime = currentTime;
        }
    }

    /**
     * Only grantResults[0] is checked, so for multi-permission requests only the first permission
     * decides the branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cases fall through on purpose. Code 1 also logs the read branch; code 4 runs the code 5
        // branch and the Bluetooth branch; code 5 continues into the Bluetooth branch. A grant for
        // 4 or 5 therefore calls wifiAutoConnection.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 写入申请成功
                    Log.e(TAG, "写入申请成功");
                } else {
                    // 写入申请拒绝
                    Log.e(TAG, "写入申请拒绝");
                }
                // 继续执行读取分支
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 读取申请成功
                    Log.e(TAG, "读取申请成功");
                } else {
                    // 读取申请拒绝
                    Log.e(TAG, "读取申请拒绝");
                }
                break;
            // The Wi-Fi settings request also arrives here with code 4 and then continues into the
            // code 5 branch.
            case WRITE_SETTINGS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户允许了权限
                    Log.e(TAG,"wifi 申请成功");
                } else {
                    // 用户拒绝了权限
                    Log.e(TAG,"wifi 申请拒绝");
                }
                // 继续执行wifi连接分支
            case PERMISSION_REQUEST_CODE_WIFI_CONNECTION:
                // On a grant this re-enters wifiAutoConnection, which then moves on to its next
                // step.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已被授予，开始连接wifi
                    wifiAutoConnection();
                } else {
                    // 权限被拒绝
                    Log.e(TAG, "CHANGE_NETWORK_STATE permission denied.");
                }
                // 继续执行蓝牙分支
            case BLE_BLUETOOTH_CODE:
                // Logging only. The Bluetooth permission request uses REQUEST_CODE (100), which
                // falls to default, so startBluetooth must be called again after a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG,"蓝牙权限");
                } else {
                    Log.e(TAG, "BLE_BLUETOOTH_CODE permission denied.");
                }
                break;
            default:
                // 其他请求码不处理
                break;
        }
    }

    /**
     * True only when the Bluetooth and location permissions are granted; BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT exist from Android 12 on and are checked only there.
     */
    private boolean hasPermissions() {

        Activity activity;
        Context context = mUniSDKInstance.getContext();

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Without permissions it only issues the request and returns without calling back. With
     * permissions it builds a BLEMain whose every result is pushed to JS as body with code 200.
     */
    public void  getBluetooth(UniJSCallback callback) {

        Activity activity;
        // 使用 this.mUniSDKInstance.getContext() 获取上下文。
        Context context = mUniSDKInstance.getContext();

        if (context instanceof Activity){
            activity = (Activity) context;
        }else {
            activity = null;
        }

        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, REQUEST_CODE);
        } else {
            Log.e(TAG, "蓝牙权限已经获取");
            // 先停止之前的扫描
            if (bleMain != null) {
                bleMain.stopBluetooth();
            }
            // The callback stays alive, so each periodic BLEMain result reaches the same JS
            // callback.
            bleMain = new BLEMain(context,activity,new Callback(){

                @Override
                public void onComplete(String result) {
                    JSONObject data = new JSONObject();
                    data.put("body", result);
                    data.put("code",200);
                    data.put("msg","BLE 蓝牙定时获取");
                    Log.d(TAG, "当前MAC数量: " + data);

                    if (callback != null){
                        callback.invokeAndKeepAlive(data);
                    }else {
                        Log.e(TAG,"ble error");
                    }

                }
            });

        }



    }

    /**
     * If either storage permission is missing, both are requested with code 1. The call does not
     * wait for the answer.
     */
    public void getWrite(){

        Activity activity;
        Context context = mUniSDKInstance.getContext();

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }



    /**
     * Stops BLE and the HTTP server. The TCP client and servers are closed only through
     * clientClose, serverStop, serverClose and dowloadVideoClose.
     */
    @Override
    public void destroy() {
        // 确保在模块销毁时断开连接
        System.out.println("TCP destroy");
        if (bleMain != null){
            bleMain.stopBluetooth();
        }

        if (httpServer != null){
            httpServer.stop();
        }
    }
}
