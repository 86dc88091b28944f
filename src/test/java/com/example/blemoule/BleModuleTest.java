package com.example.blemoule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.example.blemoule.service.DfuService;
import com.example.blemoule.utils.DataUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.DfuTarget;
import stubs.FirmwareServer;
import stubs.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
  /**
   * The address the Peripheral uses in most tests; connectsendFindsTheDeviceByAddressInAnyCase
   * passes it as c0ffee0012ab, lowercase and without colons.
   */
  private static final String MAC = "C0:FF:EE:00:12:AB";
  /**
   * Advertising data in length-type-value form: a flags entry of length 2, then a local-name entry
   * of length 5 (type 09) holding BLE1. connectsendFindsTheDeviceByName expects these same nine
   * bytes back as 0201060509424C4531.
   */
  private static final byte[] SCAN_RECORD = {0x02, 0x01, 0x06, 0x05, 0x09, 'B', 'L', 'E', '1'};
  /**
   * The test compares these as a set against what connectsend requests, so their order does not
   * matter.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
  /**
   * An answer that is not a JSON string makes the parse fail, and an AssertionError is raised on
   * the thread that invoked the callback.
   */
  private final UniJSCallback page = data -> {
    try {
      answers.add(new JSONObject((String) data));
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  };
  private Activity activity;
  private BleModule module;

  /**
   * Sets mUniSDKInstance as the host does, so the module's Context is a real Activity;
   * startupdateNeedsAnActivity swaps it for the Application.
   */
  @Before
  public void loadModule() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    module = new BleModule();
    module.mUniSDKInstance = new UniSDKInstance(activity);
  }

  // Toast and form encoding

  @Test
  public void toastShowsTheGivenText() {
    module.toast("升级完成");
    assertEquals("升级完成", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void getRequestDataJoinsUrlEncodedFields() {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("path", "fw/app v2.zip");
    form.put("token", "a&b=c");
    // Each value is form-encoded: "/" becomes %2F, a space becomes +, "&" becomes %26 and "="
    // becomes %3D. The LinkedHashMap keeps path before token, so the joined string has a fixed
    // order.
    assertEquals("path=fw%2Fapp+v2.zip&token=a%26b%3Dc", BleModule.getRequestData(form, "UTF-8").toString());
  }

  // Permissions, then Bluetooth on

  @Test
  public void connectsendAsksThePageForPermissions() {
    module.connectsend(MAC, "BLE1", 0, 20, page);
    // Nothing has been granted, so the module must ask for all four permissions under
    // REQUEST_PERMISSION_CODE.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(BleModule.REQUEST_PERMISSION_CODE, request.requestCode);
    assertEquals(Set.of(PERMISSIONS), Set.of(request.requestedPermissions));
  }

  @Test
  public void connectsendAsksToSwitchBluetoothOn() {
    // The permissions are granted but the adapter is left off, so the next started activity must
    // be the system's request to enable Bluetooth.
    shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    module.connectsend(MAC, "BLE1", 0, 20, page);
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  // Find the device

  @Test
  public void connectsendFindsTheDeviceByName() {
    new Peripheral("BLE1", MAC, SCAN_RECORD);
    find("", "BLE1", 0);
    assertEquals(List.of(100, 200, 201), codes());
    assertEquals("0201060509424C4531", answer(201).optString("hexstr"));
  }

  @Test
  public void connectsendFindsTheDeviceByAddressInAnyCase() {
    new Peripheral("Other", MAC, SCAN_RECORD);
    // The device advertises under another name, so only the address can match, even though it is
    // given lowercase and without colons.
    find("c0ffee0012ab", "BLE1", 0);
    assertEquals(List.of(100, 200, 201), codes());
  }

  @Test
  public void connectsendGivesUpAfterTwentyBatches() {
    new Peripheral("Other", MAC, SCAN_RECORD);
    find("", "BLE1", 0);
    // The name never matches. After the 1.3 s spent in find, 11 s more of looper time lets the
    // module stop looking, and the last answer is 402 where a match would give 201.
    idle(11000);
    assertEquals(List.of(100, 200, 402), codes());
  }

  // One command over the Nordic UART service, and hanging up

  @Test
  public void connectDeviceSendsAFrameAndGetsTheWholeReply() throws Exception {
    // 41 bytes at MTU 20: the reply ends in a notification holding the lone 4F of the F44F trailer
    String command = "F33F" + "A5".repeat(37) + "F44F";
    Peripheral peripheral = new Peripheral("BLE1", MAC, SCAN_RECORD);
    connect(0, command);
    idle(0);
    // The three 203 answers line up with the three packets Peripheral records (20, 20 and 1 bytes
    // of the 41). The 207 answer's num equals the 20 passed to connectsend.
    assertEquals(List.of(100, 200, 201, 202, 207, 203, 203, 203, 204, 205, 206), codes());
    assertEquals(20, answer(207).optInt("num"));
    assertTrue(answer(203).optBoolean("succ"));
    assertEquals(command, answer(205).optString("hexstr"));
    List<Integer> sizes = new ArrayList<>();
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Joins the packets recorded on RX to show that splitting the command dropped and reordered
    // nothing.
    for (byte[] packet : peripheral.written) {
      sizes.add(packet.length);
      sent.write(packet);
    }
    assertEquals(List.of(20, 20, 1), sizes);
    assertEquals(command, DataUtils.bytes2HexString(sent.toByteArray()));
  }

  @Test
  public void connectDeviceReadsA7eFrame() throws Exception {
    // 41 bytes at MTU 20: the reply ends in a notification holding the lone closing 7E
    String command = "7E" + "11".repeat(39) + "7E";
    new Peripheral("BLE1", MAC, SCAN_RECORD);
    connect(2, command);
    idle(0);
    // The same flow with type 2. subList(3, 11) skips the three search answers (100, 200, 201) and
    // must show the same order as the F33F test.
    assertEquals(List.of(202, 207, 203, 203, 203, 204, 205, 206), codes().subList(3, 11));
    assertEquals(command, answer(205).optString("hexstr"));
  }

  @Test
  public void connectDeviceWithoutUartService() {
    new Peripheral("BLE1", MAC, SCAN_RECORD).withoutUart();
    find("", "BLE1", 0);
    module.connectDevice("F33FF44F");
    idle(0);
    // Only a non-UART service is offered, so there is no RX to write: 403 follows 207, and no 203
    // or 204 appears.
    assertEquals(List.of(100, 200, 201, 202, 207, 403, 206), codes());
  }

  @Test
  public void connectDeviceTimesOutWhenTheDeviceIsSilent() throws Exception {
    new Peripheral("BLE1", MAC, SCAN_RECORD).silent();
    connect(0, "F33F01F44F");
    idle(8000);
    // The five-byte command goes in one packet, so indices 0 to 5 are 100, 200, 201, 202, 207 and
    // 203. The silent device never replies, and after 8 s 405 follows 204 and 206.
    assertEquals(List.of(204, 206, 405), codes().subList(6, 9));
  }

  @Test
  public void connectDeviceRefusesBeforeADeviceIsFoundAndBadHex() {
    new Peripheral("BLE1", MAC, SCAN_RECORD);
    allowBluetooth();
    module.connectsend("", "BLE1", 0, 20, page);
    // The search has not yet run for 1.3 s, so no device is found and this call gets 406. "F33FZZ"
    // is refused with 406 after the device is found.
    module.connectDevice("F33FF44F");
    idle(1300);
    module.connectDevice("F33FZZ");
    assertEquals(List.of(100, 200, 406, 201, 406), codes().subList(0, 5));
  }

  @Test
  public void disconnectDropsTheLink() throws Exception {
    new Peripheral("BLE1", MAC, SCAN_RECORD).silent();
    connect(0, "F33F01F44F");
    module.disconnect();
    // Disconnecting right after the write gives 206 straight after 204, with no reply answers in
    // between.
    assertEquals(List.of(204, 206), codes().subList(6, 8));
  }

  // Nordic DFU

  @Test
  public void startupdateFetchesTheZipAndRunsDfu() throws Exception {
    byte[] zip = BleModuleExample.firmwareZip();
    File firmware = new File(folder.newFolder("fw"), "app.zip");
    Files.write(firmware.toPath(), zip);
    try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
      // The server resolves fw/app.zip under the temporary root.
      module.startupdate(MAC, "DfuTarg", "fw/app.zip", server.url(), "token", page);
      // Waits for 405, which comes after 203 here and also in startupdateNeedsAnActivity; the
      // server is closed only after it arrives.
      await(405);
    }
    // Only the file name is kept: fw/app.zip is saved as app.zip in the Activity's files
    // directory.
    File saved = new File(activity.getFilesDir(), "app.zip");
    assertArrayEquals(zip, Files.readAllBytes(saved.toPath()));
    Intent dfu = shadowOf(activity).getNextStartedService();
    assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
    assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    assertEquals(saved.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    DfuTarget.update(activity, dfu);
    // DfuTarget sends local broadcasts, which LocalBroadcastManager delivers through the main
    // looper, so idle(0) is what brings them to the module.
    idle(0);
    List<Integer> codes = codes();
    // DfuTarget broadcasts enabling DFU mode, then each changed percentage, then completed. The
    // test expects these as 201, then only 200 answers, then 202, and the answer before 202 must
    // have num 100.
    assertEquals(List.of(203, 405, 201), codes.subList(0, 3));
    assertEquals(202, (int) codes.get(codes.size() - 1));
    assertEquals(Set.of(200), Set.copyOf(codes.subList(3, codes.size() - 1)));
    assertEquals(100, answers.get(answers.size() - 2).optInt("num"));
  }

  @Test
  public void startupdateReportsAnUnreachableServer() throws Exception {
    FirmwareServer server = new FirmwareServer(folder.getRoot());
    // Closing the server before the call makes the POST to its URL fail, so the test waits for
    // 301.
    server.close();
    module.startupdate(MAC, "DfuTarg", "app.zip", server.url(), "token", page);
    await(301);
  }

  @Test
  public void startupdateNeedsAnActivity() throws Exception {
    // An Application context is not an Activity: the empty app.zip is still fetched (203), but 303
    // and 405 follow and no DfuService is started.
    module.mUniSDKInstance = new UniSDKInstance(activity.getApplication());
    folder.newFile("app.zip");
    try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
      module.startupdate(MAC, "DfuTarg", "app.zip", server.url(), "token", page);
      await(405);
    }
    assertEquals(List.of(203, 303, 405), codes());
    assertNull(shadowOf(activity).getNextStartedService());
  }

  @Test
  public void startupdateReportsADfuError() throws Exception {
    // The served bytes are not a zip, so DfuTarget's ZipFile fails, it broadcasts
    // ERROR_FILE_INVALID, and the module answers 304.
    Files.write(folder.newFile("app.zip").toPath(), "not a zip".getBytes());
    try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
      module.startupdate(MAC, "DfuTarg", "app.zip", server.url(), "token", page);
      await(405);
    }
    DfuTarget.update(activity, shadowOf(activity).getNextStartedService());
    idle(0);
    assertEquals(List.of(203, 405, 304), codes());
  }

  // McuMgr

  @Test
  public void startupdatesmpUploadsTheImage() throws Exception {
    byte[] image = BleModuleExample.mcubootImage();
    Files.write(folder.newFile("app.bin").toPath(), image);
    try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
      module.startupdatesmp(MAC, "smp", "app.bin", server.url(), "token", page);
      await(202);
    }
    List<Integer> percents = new ArrayList<>();
    // Every answer between the first (203) and the last (202) must be 200, with num strictly
    // rising and ending at 100.
    for (JSONObject answer : answers.subList(1, answers.size() - 1)) {
      assertEquals(200, answer.optInt("code"));
      percents.add(answer.optInt("num"));
    }
    assertEquals(203, (int) codes().get(0));
    assertEquals(100, (int) percents.get(percents.size() - 1));
    for (int i = 1; i < percents.size(); i++) {
      assertTrue(percents.get(i) > percents.get(i - 1));
    }
    assertArrayEquals(image, module.transport.received());
  }

  @Test
  public void startupdatesmpRefusesWhatIsNotAnImage() throws Exception {
    // These 12 bytes are shorter than the 16 that McuMgrImageSet.add requires, so they are
    // rejected and only 203 and 302 appear.
    Files.write(folder.newFile("plain.bin").toPath(), "not an image".getBytes());
    try (FirmwareServer server = new FirmwareServer(folder.getRoot())) {
      module.startupdatesmp(MAC, "smp", "plain.bin", server.url(), "token", page);
      await(302);
    }
    assertEquals(List.of(203, 302), codes());
  }

  // the user has granted the permissions and Bluetooth is on
  private void allowBluetooth() {
    shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  /**
   * Grants access, starts the search and runs 1.3 s of looper time, in which Peripheral advertises
   * at 0, 500 and 1000 ms.
   */
  private void find(String mac, String name, int type) {
    allowBluetooth();
    module.connectsend(mac, name, type, 20, page);
    idle(1300);
  }

  // finds the device, sends the command and waits until it is written
  private void connect(int type, String command) throws InterruptedException {
    find("", "BLE1", type);
    module.connectDevice(command);
    idle(0);
    await(204);
  }

  private List<Integer> codes() {
    List<Integer> codes = new ArrayList<>();
    for (JSONObject answer : answers) {
      codes.add(answer.optInt("code"));
    }
    return codes;
  }

  /**
   * Returns only the first answer with this code, so of the three 203 answers the first one is
   * checked.
   */
  private JSONObject answer(int code) {
    for (JSONObject answer : answers) {
      if (answer.optInt("code") == code) {
        return answer;
      }
    }
    throw new AssertionError("no answer " + code + " in " + answers);
  }

  private void await(int code) throws InterruptedException {
    // Polls up to 500 × 20 ms = 10 s of real time without advancing the looper, since these
    // answers come from other threads; it fails listing all answers if the code never arrives.
    for (int i = 0; i < 500 && !codes().contains(code); i++) {
      Thread.sleep(20);
    }
    assertTrue("no answer " + code + " in " + answers, codes().contains(code));
  }

  private static void idle(long millis) {
    // Runs the main-looper tasks due within the given virtual time; idle(0) runs only those
    // already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
