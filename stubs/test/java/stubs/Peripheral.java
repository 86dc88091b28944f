// Stand-in for the BLE peripheral (test side, on Robolectric's shadows). It advertises the name, address
// and scan record its user chooses, again in every scan period; when the app connects, it offers the
// Nordic UART service (or, if told, another service only) and answers each frame written to RX
// (F33F..F44F or 7E..7E) with its echo, in TX notifications of at most the MTU, unless told to stay silent.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Peripheral {
  public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final long ADVERTISING_INTERVAL_MS = 500;

  /** Each packet written to RX, in order. */
  public final List<byte[]> written = new CopyOnWriteArrayList<>();
  private final BluetoothDevice device;
  private final byte[] scanRecord;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
  private boolean uart = true;
  private boolean silent;
  private int mtu = 20;

  public Peripheral(String name, String address, byte[] scanRecord) {
    this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    this.scanRecord = scanRecord;
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::connect);
    handler.post(advertise);
  }

  public Peripheral withoutUart() {
    uart = false;
    return this;
  }

  public Peripheral silent() {
    silent = true;
    return this;
  }

  private final Runnable advertise = new Runnable() {
    @Override
    public void run() {
      BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
      if (scanner != null) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), -60, SystemClock.elapsedRealtimeNanos());
        // Hands every result to every registered scan callback without checking the scan's
        // filters, unlike Android's scanner, which delivers only results that match them.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
          callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
      }
      handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
    }
  };

  private void connect(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    BluetoothGattCallback app = shadow.getGattCallback();
    BluetoothGattService service = new BluetoothGattService(uart ? UART : DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    if (uart) {
      service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
      service.addCharacteristic(tx);
    }
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(tx);
    // the app's callback, seen from the peripheral's side: it learns the MTU and receives each write
    shadow.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
      }

      @Override
      public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
        mtu = newMtu;
        app.onMtuChanged(g, newMtu, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic rx, int status) {
        receive(g, app, tx, rx.getValue());
      }
    });
    handler.post(() -> shadow.notifyConnection(device.getAddress()));
  }

  private synchronized void receive(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic tx, byte[] packet) {
    written.add(packet);
    frame.write(packet, 0, packet.length);
    byte[] command = frame.toByteArray();
    int n = command.length;
    boolean uartFrame = n >= 4 && (command[0] & 0xFF) == 0xF3 && (command[1] & 0xFF) == 0x3F && (command[n - 2] & 0xFF) == 0xF4 && (command[n - 1] & 0xFF) == 0x4F;
    boolean hdlcFrame = n >= 2 && command[0] == 0x7E && command[n - 1] == 0x7E;
    if (!uartFrame && !hdlcFrame) {
      return;
    }
    frame.reset();
    boolean notifying = Arrays.equals(tx.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    if (silent || !notifying) {
      return;
    }
    handler.post(() -> {
      // Splits the reply into notifications of mtu bytes each (20, 20 and 1 for 41 bytes), unlike
      // a real link, where a notification carries at most the ATT MTU minus 3 bytes.
      for (int offset = 0; offset < n; offset += mtu) {
        tx.setValue(Arrays.copyOfRange(command, offset, Math.min(offset + mtu, n)));
        app.onCharacteristicChanged(gatt, tx);
      }
    });
  }
}
