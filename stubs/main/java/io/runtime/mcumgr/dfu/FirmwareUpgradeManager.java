// Stand-in for McuMgr (io.runtime.mcumgr, not served): on its own thread, uploads each image through the
// transport in chunks (a multiple of the memory alignment, at most windowUploadCapacity of them sent
// before their acknowledgements are taken), then confirms it and resets the device.
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.model.McuMgrImageSet;
import io.runtime.mcumgr.exception.McuMgrException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwareUpgradeManager implements FirmwareUpgradeController {
  public enum Mode { CONFIRM_ONLY }

  public enum State { NONE, UPLOAD, CONFIRM, RESET, SUCCESS }

  private static final int CHUNK_SIZE = 128;
  private final McuMgrBleTransport transport;
  private final FirmwareUpgradeCallback callback;
  private int windowUploadCapacity = 1;
  private int memoryAlignment = 1;
  private State state = State.NONE;

  public FirmwareUpgradeManager(McuMgrBleTransport transport, FirmwareUpgradeCallback callback) {
    this.transport = transport;
    this.callback = callback;
  }

  // the stand-in device swaps images at once, so no wait is needed
  public void setEstimatedSwapTime(int estimatedSwapTime) {
  }

  public void setWindowUploadCapacity(int windowUploadCapacity) {
    this.windowUploadCapacity = windowUploadCapacity;
  }

  public void setMemoryAlignment(int memoryAlignment) {
    this.memoryAlignment = memoryAlignment;
  }

  // CONFIRM_ONLY is the one mode there is: upload, confirm, reset
  public void setMode(Mode mode) {
  }

  public void start(McuMgrImageSet images, boolean eraseSettings) throws McuMgrException {
    if (images.getImages().isEmpty()) {
      throw new McuMgrException("no image to send");
    }
    new Thread(() -> run(images.getImages())).start();
  }

  private void run(List<byte[]> images) {
    callback.onUpgradeStarted(this);
    try {
      setState(State.UPLOAD);
      for (byte[] image : images) {
        upload(image);
      }
      setState(State.CONFIRM);
      setState(State.RESET);
      setState(State.SUCCESS);
      callback.onUpgradeCompleted();
    } catch (McuMgrException e) {
      callback.onUpgradeFailed(state, e);
    }
  }

  private void upload(byte[] image) throws McuMgrException {
    int chunk = CHUNK_SIZE - CHUNK_SIZE % memoryAlignment;
    int offset = 0;
    while (offset < image.length) {
      List<Integer> window = new ArrayList<>();
      while (window.size() < windowUploadCapacity && offset < image.length) {
        int end = Math.min(offset + chunk, image.length);
        transport.send(Arrays.copyOfRange(image, offset, end));
        window.add(offset = end);
      }
      for (int sent : window) {
        callback.onUploadProgressChanged(sent, image.length, System.currentTimeMillis());
      }
    }
  }

  private void setState(State newState) {
    State prevState = state;
    state = newState;
    callback.onStateChanged(prevState, newState);
  }
}
