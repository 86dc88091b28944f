/*
 * Exposes Bluetooth LE operations to uni-app JavaScript: two firmware update paths, plus a scan,
 * connect, send and receive exchange over fixed service and characteristic UUIDs. Firmware is
 * downloaded with an HTTP POST and then sent either through the Nordic DFU service as a zip file
 * or through the McuMgr BLE transport as an in-memory image. For the exchange, connectsend must
 * run first to find and store the device; connectDevice then connects, discovers services,
 * requests the MTU, enables notifications, writes the stored command in chunks and reassembles the
 * reply before disconnecting. Results from every path go back through the single shared jsCallback
 * field as JSON objects with a numeric code, kept alive so that one JS callback receives many
 * events.
 */
package com.example.blemoule;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.example.blemoule.service.DfuService;
import com.example.blemoule.utils.DataUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.dfu.model.McuMgrImageSet;
import io.runtime.mcumgr.exception.McuMgrException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Holds state shared across JS calls. Every JS entry point except toast and disconnect overwrites
 * jsCallback, so any later event from an earlier operation is reported to the most recently
 * supplied callback.
 */
public class BleModule extends UniModule {
  public static final int REQUEST_PERMISSION_CODE = 9527;
  // Nordic UUID 常量
  public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * The characteristic the command bytes are written to in writeRXCharacteristic.
   */
  public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * The characteristic whose notifications carry the device's reply; notifications are enabled on
   * it in enableTXNotification.
   */
  public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes
   * the device send notifications.
   */
  public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Set in startupdate's response handler to the downloaded file in the app's files directory; its
   * path is handed to the DFU initiator.
   */
  public File localFile;
  private DfuServiceInitiator starter;

  @UniJSMethod(uiThread = true)
  public void toast(String data) {
    Toast.makeText(mUniSDKInstance.getContext(), data, Toast.LENGTH_LONG).show();
  }


  /**
   * Codes sent to JS: 203 when a response arrives, 301 on network or HTTP failure, 302 if the
   * saved file is missing, 303 if the context is not an Activity, 404 if saving or starting DFU
   * throws, and 405 after the response is handled. Progress and the result then come from
   * mDfuProgressListener.
   */
  @UniJSMethod(uiThread = true)
  public void startupdate(String mac, String localname, String path, String url, String token, UniJSCallback jsCallback) {
    System.out.println("==123==" + mac);
    System.out.println("==123==" + localname);
    System.out.println("==123==" + path);
    System.out.println("==123==" + url);
    // Stored before the request so that the asynchronous HTTP callbacks and the DFU listener
    // report to this call's JS callback.
    this.jsCallback = jsCallback;
    Context context = mUniSDKInstance.getContext();
    // addEncoded sends the path value as given, with no further form encoding.
    FormBody formBody = new FormBody.Builder()
      .addEncoded("path", path)
      .build();
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder()
      .header("Authorization", token)
      .addHeader("responseType", "arraybuffer")
      .url(url)
      .post(formBody)
      .build();
    // enqueue runs the request on OkHttp's worker threads, so both handlers below run off the UI
    // thread.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback(301);
        e.printStackTrace();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
// 获取响应的输入流
        callback(203);
        InputStream inputStream = response.body().byteStream();
// 设置保存文件的路径和文件名
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        localFile = new File(context.getFilesDir() + File.separator + fileName);
        try {
          if (!response.isSuccessful()) {
            callback(301);
            return;
          }
// 创建输出流，用于写入文件数据
          FileOutputStream outputStream = new FileOutputStream(localFile);
          // The whole response body is read into memory and written in a single call.
          outputStream.write(response.body().source().readByteArray());
          outputStream.close();
          // The DFU service is only started when the context is an Activity; any other context
          // reports 303.
          if (context instanceof Activity) {
            if (!localFile.exists()) {
              callback(302);
              Log.i("FILE", "File exist");
            }
            // Keeps the bond, enables packet receipt notifications and allows buttonless Secure
            // DFU before the zip path is set.
            starter = new DfuServiceInitiator(mac)
              .setDeviceName(localname)
              .setKeepBond(true)
              .setPacketsReceiptNotificationsEnabled(true);
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            starter.setZip(localFile.getPath());
// 针对 O及更高 的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              starter.setForeground(false);
              starter.setDisableNotification(true);
            }
            // The listener is registered before start so that the first events, such as
            // onEnablingDfuMode, reach the JS callback.
            DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
            starter.start(context, DfuService.class);
          } else {
            callback(303);
          }
        } catch (Exception e) {
          callback(404);
          e.printStackTrace();
        } finally {
          response.close();
          callback(405);
        }
      }
    });
  }

  /**
   * Joins the entries as key=value pairs separated by "&", with URL-encoded values, then drops the
   * trailing "&": {a: "x y"} with "UTF-8" gives "a=x+y". On an empty map, deleteCharAt(-1) throws;
   * the exception is caught and an empty buffer is returned. An unknown encoding name is also
   * caught, returning whatever was built so far.
   */
  public static StringBuffer getRequestData(Map<String, String> params, String encode) {
    StringBuffer stringBuffer = new StringBuffer(); //存储封装好的请求体信息
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        stringBuffer.append(entry.getKey())
          .append("=")
          .append(URLEncoder.encode(entry.getValue(), encode))
          .append("&");
      }
      stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后的一个"&"

    } catch (Exception e) {
      e.printStackTrace();
    }
    return stringBuffer;
  }


  /**
   * Sends {"code": code}. invokeAndKeepAlive leaves the JS callback usable, so one JS callback can
   * receive every event of an operation. The same code can mean different things in different
   * flows, for example 200 is "scan configured" in connectsend but progress in the DFU paths.
   */
  public void callback(int code) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("code", code);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    jsCallback.invokeAndKeepAlive(jsonObject.toString());
  }

  /**
   * Adds "num", used for progress percentages and for the negotiated MTU.
   */
  public void callback(int code, int data) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("num", data);
      jsonObject.put("code", code);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    jsCallback.invokeAndKeepAlive(jsonObject.toString());
  }

  /**
   * Adds "succ", used to report whether a characteristic write was started.
   */
  public void callback(int code, Boolean data) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("succ", data);
      jsonObject.put("code", code);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    jsCallback.invokeAndKeepAlive(jsonObject.toString());
  }

  /**
   * Adds "hexstr", used for the scan record of a matched device and for a reassembled reply frame.
   */
  public void callback(int code, String s) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("hexstr", s);
      jsonObject.put("code", code);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    jsCallback.invokeAndKeepAlive(jsonObject.toString());
  }

  /**
   * Uses the same download request as startupdate, but buffers the body in memory, parses it as an
   * McuMgr image set and uploads it over the McuMgr BLE transport. Codes sent: 203 on response,
   * 301 on network, HTTP or read failure, 302 if parsing or starting the manager fails; progress
   * and the outcome come from BleCallback.
   */
  @UniJSMethod(uiThread = true)
  public void startupdatesmp(String mac, String localname, String path, String url, String token, UniJSCallback jsCallback) {
    this.jsCallback = jsCallback;
    Context context = mUniSDKInstance.getContext();
    FormBody formBody = new FormBody.Builder()
      .addEncoded("path", path)
      .build();
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder()
      .header("Authorization", token)
      .addHeader("responseType", "arraybuffer")
      .url(url)
      .post(formBody)
      .build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        callback(301);
        e.printStackTrace();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
// 获取响应的输入流
        callback(203);
        // A non-success status closes the response and stops here with 301.
        if (!response.isSuccessful()) {
          response.close();
          callback(301);
          return;
        }
        // Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream is = response.body().byteStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
          while ((len = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
          }
          is.close();
          byteArrayOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
          callback(301);
          return;
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        System.out.println(is);
        McuMgrImageSet images = null;
        try {
          // Parsing the bytes as a firmware image throws McuMgrException on invalid data, which is
          // reported as 302.
          images = new McuMgrImageSet().add(result);
        } catch (McuMgrException e) {
          System.out.println("操作异常了");
          callback(302);
          return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService
          (Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // getRemoteDevice expects the address with colons, unlike connectsend, which compares
        // against scanned addresses with the colons removed.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        // Kept in a field so that BleCallback can release it when the upgrade completes or fails.
        transport = new McuMgrBleTransport(context, device);
        // Asks for a high-priority connection before the upload starts.
        transport.requestConnPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        try {
          FirmwareUpgradeManager dfuManager = new FirmwareUpgradeManager(
            transport,
            new BleCallback()
          );
          // Swap time 20000 ms, upload window 3, alignment 4 and CONFIRM_ONLY mode are passed to
          // the library as given.
          dfuManager.setEstimatedSwapTime(20000);
          dfuManager.setWindowUploadCapacity(3);
          dfuManager.setMemoryAlignment(4);
          dfuManager.setMode(FirmwareUpgradeManager.Mode.CONFIRM_ONLY);
          dfuManager.start(images, true);
        } catch (McuMgrException e) {
          callback(302);
        }
      }
    });
  }

  /**
   * Maps Nordic DFU events to JS codes: 201 when entering DFU mode, 200 with num set to the
   * percent, 202 on completion, and 304 on abort or error. The other events are only logged.
   */
  public DfuProgressListener mDfuProgressListener = new DfuProgressListener() {//DFU 回调监听
    @Override
    public void onDeviceConnecting(String deviceAddress) {
      Log.i("dfu", "onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected(final String deviceAddress) {
      Log.i("dfu", "onDeviceConnected");
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
      Log.i("dfu", "onDfuProcessStarting");
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
      Log.i("dfu", "onDfuProcessStarted");
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
      Log.i("dfu", "onEnablingDfuMode");
      callback(201);
    }

    @Override
    public void onProgressChanged(final String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts) {
      Log.i("dfu", "onProgressChanged");
      Log.i("dfu", "onProgressChanged" + percent);
      callback(200, percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
      Log.i("dfu", "onFirmwareValidating");
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
      Log.i("dfu", "onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected(final String deviceAddress) {
      Log.i("dfu", "onDeviceDisconnected");
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
// 传输升级包成功
      Log.i("dfu", "onDfuCompleted");
      callback(202);
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
      Log.i("dfu", "onDfuAborted");
      callback(304);
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, final String message) {
      Log.i("dfu", "onError");
      callback(304);
    }
  };

  /**
   * Shared by every flow, so concurrent operations would report to whichever callback was set
   * last.
   */
  private UniJSCallback jsCallback;
  private ScanSettings scanSettings;
  /**
   * Cleared when scanning stops so that batches already queued after stopScan are ignored.
   */
  private Boolean isscan;
  private BluetoothLeScannerCompat scanner;
  private ScanCallback scanCallback;
  /**
   * Counts scan batches; with a 600 ms report delay, 20 batches end the scan after about 12
   * seconds with 402.
   */
  private int searchnum;
  /**
   * Set when a scan result matches; connectDevice connects to it, so it stays null until
   * connectsend finds a device.
   */
  private BluetoothDevice mydevice;
  /**
   * Accumulates notification fragments until a complete reply frame is recognised.
   */
  private byte[] getbytes;
  /**
   * Selects the reply framing in onCharacteristicChanged: 2 uses 0x7E delimiters, while 0, 1 and 3
   * use an F3 3F header and an F4 4F trailer.
   */
  public int protype;
  /**
   * Used both as the chunk size in sendCommand and as the value requested in setMtu; connectsend
   * overwrites the default of 20.
   */
  public int mtu = 20;
  private BluetoothAdapter bluetoothAdapter;
  public JSONObject callData;
  /**
   * The command decoded in connectDevice and written by sendCommand after notifications are
   * enabled.
   */
  private byte[] sendbytes;
  private int restnum;
  public McuMgrBleTransport transport;

  /**
   * Checks permissions and Bluetooth state, stores the parameters, resets the batch counter and
   * starts a low-latency scan. Codes sent: 100 at entry, 200 once the scanner is configured, 201
   * with the scan record in hexstr on a match, 401 if scanning fails, 402 after 20 batches, 407 if
   * the scan cannot start.
   */
  @UniJSMethod(uiThread = true)
  public void connectsend(String mac, String device, int type, int mtu, UniJSCallback jsCallback) {
    checkAndroidVersion();
    this.mtu = mtu;
    this.jsCallback = jsCallback;
    callback(100);
    searchnum = 0;
    this.protype = type;
    isscan = true;
    scanCallback = new ScanCallback() {
      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        if (!isscan) {
          return;
        }
        searchnum++;
        System.out.println(searchnum);
        if (searchnum >= 20) {
          scanner.stopScan(scanCallback);
          isscan = false;
          callback(402);
        }
        for (ScanResult result : results) {
          System.out.println("---1231------" + result.getDevice().getName());
          // A scanned "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; both sides are lower-cased, so
          // mac "aabbccddeeff" matches. The advertised name must match device exactly.
          String address = result.getDevice().getAddress().replace(":", "");
          if ((result.getDevice().getName() != null && result.getDevice().getName().equals(device)) || address.toLowerCase().equals(mac.toLowerCase())) {
            System.out.println("--123找到设备" + DataUtils.bytes2HexString(result.getScanRecord().getBytes()));
            scanner.stopScan(scanCallback);
            isscan = false;
            callback(201, DataUtils.bytes2HexString(result.getScanRecord().getBytes()));
            mydevice = result.getDevice();
            break;
          }
        }
      }
      @Override
      public void onScanFailed(int errorCode) {
        scanner.stopScan(scanCallback);
        isscan = false;
        callback(401);
      }
    };
    scanner = BluetoothLeScannerCompat.getScanner();
    // A non-zero report delay makes the scanner deliver results in onBatchScanResults, about every
    // 600 ms, with hardware batching turned off.
    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(600L).setUseHardwareBatchingIfSupported(false).build();
    callback(200);
    try {
      // Waits 1.5 s before starting the scan, blocking the calling thread. The null filter list
      // means every device is reported and matching happens in the callback.
      Thread.sleep(1500);
      scanner.startScan(null, scanSettings, scanCallback);
    } catch (Exception e) {
      callback(407);
    }
  }

  private BluetoothGatt mBluetoothGatt;
  /**
   * The no-argument constructor binds this Handler to the looper of the thread that creates the
   * module.
   */
  private Handler handler = new Handler();
  /**
   * Reply timeout, armed by sendCommand: if no complete frame arrives within 8 s, it disconnects
   * and reports 405. The branches that deliver a frame remove it first.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      mBluetoothGatt.disconnect();
      callback(405);
      handler.removeCallbacks(runnable);
      System.out.println("--123执行了定时器");
    }
  };

  /**
   * Converts hexstr to the bytes to send later and opens a GATT connection to the device found by
   * connectsend, without auto-connect. Any exception thrown here, for example when no device was
   * found yet, is caught and reported as 406.
   */
  @UniJSMethod(uiThread = true)
  public void connectDevice(String hexstr) {
    System.out.println("--123接收到报文：" + hexstr);
    System.out.println(mydevice);
    try {
      sendbytes = DataUtils.toByteArray(hexstr);
      ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT);
      System.out.println("--123");
      mBluetoothGatt = mydevice.connectGatt(mUniSDKInstance.getContext(), false, new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
          // On connect, it reports 202 and starts service discovery. On disconnect, it reports 206
          // and closes the GATT, so each connectDevice call uses a new connection.
          switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
              System.out.println("--123连接成功");
              callback(202);
              mBluetoothGatt.discoverServices();
              break;
            case BluetoothProfile.STATE_DISCONNECTED:
              System.out.println("--123断开连接");
              callback(206);
              mBluetoothGatt.close();
              break;
            default:
              break;
          }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
          // After successful discovery, it requests the MTU, waits 500 ms, then enables
          // notifications; that step goes on to send the command. Failed discovery is only logged.
          if (status == BluetoothGatt.GATT_SUCCESS) {
            setMtu(mtu);
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
            enableTXNotification();
          } else {
            System.out.println("onServicesDiscovered received: " + status);
          }


        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
          // A successful read ends the connection.
          if (status == BluetoothGatt.GATT_SUCCESS) {
            mBluetoothGatt.disconnect();
          }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
          byte[] bytes = characteristic.getValue();
          System.out.println("--123设备响应" + protype + DataUtils.bytes2HexString(characteristic.getValue()));
          switch (protype) {
            case 2:
              // Framing with 0x7E. A packet that starts with 7E but does not end with it begins a
              // new buffer. A packet that ends with 7E (or a single 7E byte) completes the frame.
              // A packet that both starts and ends with 7E is a whole frame. Any other packet is
              // appended. Example: [7E 01 02] then [03 7E] delivers 7E01020 37E as "7E0102037E"
              // with code 205.
              if ((bytes[0] & 0xFF) == 0x7e && (bytes[bytes.length - 1] & 0xFF) != 0x7e) {
                getbytes = new byte[0];
                getbytes = DataUtils.addBytes(getbytes, bytes);
              } else if (((bytes[0] & 0xFF) != 0x7e || bytes.length == 1) && (bytes[bytes.length - 1] & 0xFF) == 0x7e) {
                getbytes = DataUtils.addBytes(getbytes, bytes);
                callback(205, DataUtils.bytes2HexString(getbytes));
                handler.removeCallbacks(runnable);
                mBluetoothGatt.disconnect();
              } else if ((bytes[0] & 0xFF) == 0x7e && (bytes[bytes.length - 1] & 0xFF) == 0x7e) {
                getbytes = new byte[0];
                getbytes = DataUtils.addBytes(getbytes, bytes);
                callback(205, DataUtils.bytes2HexString(getbytes));
                handler.removeCallbacks(runnable);
                mBluetoothGatt.disconnect();
              } else {
                getbytes = DataUtils.addBytes(getbytes, bytes);
              }
              break;
            case 0:
            case 1:
            case 3:
              // Framing with an F3 3F header and an F4 4F trailer. A header without a trailer
              // starts a new buffer, and a packet with both is delivered whole. Example: [F3 3F 10
              // F4] starts the buffer and the single byte [4F] completes it, giving F3 3F 10 F4 4F
              // with code 205; [F3 3F 10] then [20 F4 4F] completes through the last else branch.
              if ((bytes[0] & 0xFF) == 0xf3 && (bytes[1] & 0xFF) == 0x3f && ((bytes[bytes.length - 2] & 0xFF) != 0xf4 || (bytes[bytes.length - 1] & 0xFF) != 0x4f)) {
                getbytes = new byte[0];
                getbytes = DataUtils.addBytes(getbytes, bytes);
              } else if (bytes.length == 1 || ((bytes[0] & 0xFF) == 0xf3 && (bytes[1] & 0xFF) == 0x3f) || (bytes[bytes.length - 2] & 0xFF) != 0xf4 || (bytes[bytes.length - 1] & 0xFF) != 0x4f) {
                if ((bytes[0] & 0xFF) == 0xf3 && (bytes[1] & 0xFF) == 0x3f && (bytes[bytes.length - 2] & 0xFF) == 0xf4 && (bytes[bytes.length - 1] & 0xFF) == 0x4f) {
                  getbytes = new byte[0];
                  getbytes = DataUtils.addBytes(getbytes, bytes);
                  System.out.println("--123设备响应" + DataUtils.bytes2HexString(characteristic.getValue()));
                  callback(205, DataUtils.bytes2HexString(getbytes));
                  handler.removeCallbacks(runnable);
                  mBluetoothGatt.disconnect();
                } else if (bytes.length == 1 && (bytes[0] & 0xFF) == 0x4f) {
                  getbytes = DataUtils.addBytes(getbytes, bytes);
                  System.out.println("--123设备响应" + DataUtils.bytes2HexString(characteristic.getValue()));
                  callback(205, DataUtils.bytes2HexString(getbytes));
                  handler.removeCallbacks(runnable);
                  mBluetoothGatt.disconnect();
                } else {
                  getbytes = DataUtils.addBytes(getbytes, bytes);
                }
              } else {
                getbytes = DataUtils.addBytes(getbytes, bytes);
                System.out.println("--123设备响应" + DataUtils.bytes2HexString(characteristic.getValue()));
                callback(205, DataUtils.bytes2HexString(getbytes));
                handler.removeCallbacks(runnable);
                mBluetoothGatt.disconnect();
              }


          }
        }
        // Reports 207 with the negotiated MTU in num. sendCommand still chunks by the mtu field,
        // not by this value.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
          System.out.println("--123MTU设置设置：" + mtu + "状态" + status);
          callback(207, mtu);
        }
      });
    } catch (Exception e) {
      callback(406);
    }
  }

  /**
   * Finds the service and the notify characteristic, reporting 403 or 404 and disconnecting if
   * either is missing. It then enables notifications locally and writes the CCCD. The command is
   * sent from a new thread after 600 ms, leaving time for the descriptor write before the first
   * characteristic write.
   */
  @SuppressLint("MissingPermission")
  public void enableTXNotification() {
    BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
    if (RxService == null) {
      System.out.println("获取服务失败");
      System.out.println("--123获取服务失败");
      callback(403);
      mBluetoothGatt.disconnect();
      return;
    }
    BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
    if (TxChar == null) {
      System.out.println("--123获取特征失败");
      callback(404);
      mBluetoothGatt.disconnect();
      return;
    }
    mBluetoothGatt.setCharacteristicNotification(TxChar, true);
    BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    mBluetoothGatt.writeDescriptor(descriptor);
    System.out.println("成功写入特征");
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(600);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        sendCommand();
      }
    }
    ).start();
  }

  /**
   * Does nothing before any connection; otherwise the disconnect callback reports 206 and closes
   * the GATT.
   */
  @UniJSMethod(uiThread = true)
  @SuppressLint("MissingPermission")
  public void disconnect() {
    if (mBluetoothGatt != null) {
      mBluetoothGatt.disconnect();
    }
  }

  /**
   * Splits sendbytes into ceil(length / mtu) packets and writes each one with a 50 ms gap. It then
   * arms the 8 s reply timeout and reports 204. Example: 45 bytes with mtu 20 gives (45 + 19) / 20
   * = 3 packets of 20, 20 and 5 bytes. Empty input writes nothing but still arms the timer and
   * reports 204. An mtu of 0 throws ArithmeticException, which is caught and only printed.
   */
  @SuppressLint("MissingPermission")
  public void sendCommand() {
    byte[] bytes = sendbytes;
    int allcount = bytes.length;
    try {
      int packetCount = (allcount + mtu - 1) / mtu;
      String send = "";
      for (int i = 0; i < packetCount; i++) {
        byte[] packetData;
        if (i == packetCount - 1) {
          packetData = new byte[allcount - i * mtu];
          System.arraycopy(bytes, i * mtu, packetData, 0, allcount - i * mtu);
        } else {
          packetData = new byte[mtu];
          System.arraycopy(bytes, i * mtu, packetData, 0, mtu);
        }
        send += DataUtils.bytes2HexString(packetData);
        try {
          writeRXCharacteristic(packetData);
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Posted from the sender thread onto the Handler's looper, so the timeout runs there and not
      // on this thread.
      handler.postDelayed(runnable, 8000);
      System.out.println("--123写入完成" + send);
      callback(204);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reports 203 with succ set to whether the write was started. A missing service or
   * characteristic reports 403 or 404 without disconnecting.
   */
  public void writeRXCharacteristic(byte[] value) {
    System.out.println("服务ID" + RX_SERVICE_UUID);
    BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
    if (RxService == null) {
      callback(403);
      System.out.println("--123获取不到服务");
      return;
    }
    BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
    if (RxChar == null) {
      callback(404);
      return;
    }
    RxChar.setValue(value);
    boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
    callback(203, status);
    System.out.println("write TXchar - status=" + status);
  }

  private static final int REQUEST_ENABLE_BLUETOOTH = 100;

  /**
   * From Android M on, permissions are checked at runtime first; on older versions Bluetooth is
   * opened directly.
   */
  private void checkAndroidVersion() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermission();
    } else {
      openBluetooth();
    }
  }

  /**
   * Requests location plus BLE scan and connect permissions. When all are held, it goes on to
   * openBluetooth; otherwise it prompts, and the annotation calls this method again after the
   * grant.
   */
  @AfterPermissionGranted(REQUEST_PERMISSION_CODE)
  private void requestPermission() {
    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_SCAN};

    if (EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), permissions)) {
      // 有权限，直接do anything
      openBluetooth();

    } else {
      EasyPermissions.requestPermissions((Activity) mUniSDKInstance.getContext(), "App需要定位权限", REQUEST_PERMISSION_CODE, permissions);
    }

  }

  /**
   * Only when an adapter exists and is switched off does it launch the system prompt to enable
   * Bluetooth; without an adapter it does nothing.
   */
  @SuppressLint("MissingPermission")
  public void openBluetooth() {

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      // 蓝牙未开启
      if (!bluetoothAdapter.isEnabled()) {
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
        }
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
      }
    }
  }

  /**
   * Requests the MTU on the current GATT on API 21 and later; the result arrives in onMtuChanged.
   */
  public void setMtu(int mtu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      System.out.println("mtu设置" + mtu);
      mBluetoothGatt.requestMtu(mtu);
    }
  }


  /**
   * Maps McuMgr upgrade events to JS codes: 200 with num set to the percent during upload, 202 on
   * completion and 304 on failure. Both completion and failure release the transport; start, state
   * changes and cancellation are only logged.
   */
  public class BleCallback implements FirmwareUpgradeCallback {
    public void onUpgradeStarted(FirmwareUpgradeController controller) {
      System.out.println("-------------11111===" + controller);
    }

    public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
      System.out.println("-------------22222--" + prevState + "-=--=-" + newState);
    }


    public void onUpgradeCompleted() {
      System.out.println("-------------33333");
      transport.release();
      callback(202);
    }

    public void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error) {
      System.out.println("-------------444444===" + state + "====" + error);
      transport.release();
      callback(304);
    }

    public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
      System.out.println("-------------555555==" + state);
    }

    public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {

      // Float division gives the fraction sent, which is scaled and rounded: 512 of 2048 bytes
      // gives 0.25 and then 25.
      float percent = (float) (bytesSent) / imageSize;
      int scaledPercent = Math.round(100 * percent);
      callback(200, scaledPercent);

      System.out.println("-------------666666===" + bytesSent + "===" + imageSize + "===" + timestamp + "--=---" + percent);
    }

  }
}
