// Stand-in for McuMgr (io.runtime.mcumgr, not served): the BLE link and the device behind it, which
// keeps what it is sent; once released it refuses.
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.runtime.mcumgr.exception.McuMgrException;

import java.io.ByteArrayOutputStream;

public class McuMgrBleTransport {
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private boolean released;

  public McuMgrBleTransport(Context context, BluetoothDevice device) {
  }

  public void requestConnPriority(int priority) {
  }

  public synchronized void send(byte[] data) throws McuMgrException {
    if (released) {
      throw new McuMgrException("transport released");
    }
    received.write(data, 0, data.length);
  }

  public synchronized void release() {
    released = true;
  }

  public synchronized byte[] received() {
    return received.toByteArray();
  }
}
