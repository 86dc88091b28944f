package com.example.blemoule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.DfuTarget;
import stubs.FirmwareServer;
import stubs.Peripheral;

/**
 * Plays the uni-app host under Robolectric. It opens a page Activity, loads BleModule into
 * it as the host does and calls every job as a page would, printing each answer; the stand-ins in
 * stubs/ play the devices, the firmware server and the DFU target. Not a test: it asserts nothing.
 * Run it alone: mvn -B -ntp test -Dtest=BleModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleExample {
  private final List<String> answers = new CopyOnWriteArrayList<>();
  private final UniJSCallback page = data -> {
    System.out.println("  <- " + data);
    answers.add((String) data);
  };
  private int from;

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // the user allows the permissions and switches Bluetooth on when the page asks
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    BleModule module = new BleModule();
    module.mUniSDKInstance = new UniSDKInstance(activity);
    new Peripheral("BLE1", "C0:FF:EE:00:12:AB", new byte[]{0x02, 0x01, 0x06, 0x05, 0x09, 'B', 'L', 'E', '1'});
    new Peripheral("BLE2", "C0:FF:EE:00:12:AC", new byte[]{0x02, 0x01, 0x06, 0x05, 0x09, 'B', 'L', 'E', '2'}).silent();

    call("toast(\"hello\")");
    module.toast("hello");
    System.out.println("  shown: " + ShadowToast.getTextOfLatestToast());

    call("connectsend(\"\", \"BLE1\", 0, 20), then connectDevice(\"F33F0102030405F44F\")");
    send(module, "BLE1", "F33F0102030405F44F");
    idle(0);

    call("connectsend(\"\", \"BLE2\", 0, 20), connectDevice(\"F33F09F44F\"), then disconnect() before BLE2 answers");
    send(module, "BLE2", "F33F09F44F");
    module.disconnect();

    File folder = Files.createTempDirectory("firmware").toFile();
    Files.write(new File(folder, "app.zip").toPath(), firmwareZip());
    Files.write(new File(folder, "app.bin").toPath(), mcubootImage());
    try (FirmwareServer server = new FirmwareServer(folder)) {
      call("startupdate(\"C0:FF:EE:00:12:AB\", \"DfuTarg\", \"app.zip\", " + server.url() + ", token)");
      module.startupdate("C0:FF:EE:00:12:AB", "DfuTarg", "app.zip", server.url(), "token", page);
      await("405");
      DfuTarget.update(activity, shadowOf(activity).getNextStartedService());
      idle(0);

      call("startupdatesmp(\"C0:FF:EE:00:12:AB\", \"smp\", \"app.bin\", " + server.url() + ", token)");
      module.startupdatesmp("C0:FF:EE:00:12:AB", "smp", "app.bin", server.url(), "token", page);
      await("202");
    }

    System.out.println("getRequestData({path=fw/app v2.zip}, UTF-8) = " + BleModule.getRequestData(Map.of("path", "fw/app v2.zip"), "UTF-8"));
  }

  // finds the device, connects and waits until the command is written
  private void send(BleModule module, String device, String command) throws InterruptedException {
    module.connectsend("", device, 0, 20, page);
    idle(1300);
    module.connectDevice(command);
    idle(0);
    await("204");
  }

  private void call(String what) {
    System.out.println(what);
    from = answers.size();
  }

  // waits up to 10 s for the answer with this code to the last call
  private void await(String code) throws InterruptedException {
    for (int i = 0; i < 500 && answers.subList(from, answers.size()).stream().noneMatch(a -> a.contains("\"code\":" + code)); i++) {
      Thread.sleep(20);
    }
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A Nordic DFU package: a zip holding the application image. */
  static byte[] firmwareZip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("app.bin"));
      zip.write(new byte[500]);
    }
    return bytes.toByteArray();
  }

  /** An MCUboot image: a 32-byte header (magic, header size, image size) and a 1000-byte body. */
  static byte[] mcubootImage() {
    return ByteBuffer.allocate(1032).order(ByteOrder.LITTLE_ENDIAN).putInt(0x96f3b83d).putInt(0).putShort((short) 32).putShort((short) 0)
      .putInt(1000).array();
  }
}
