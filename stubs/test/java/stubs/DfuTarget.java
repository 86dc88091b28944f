// Stand-in for the device of a Nordic DFU update (test side). It takes the DfuService intent the app
// started, reads the zip it names and reports as Nordic's library does, through its local broadcasts:
// entering DFU mode, the percentage of the zip sent in packets of PACKET_SIZE bytes, then completed;
// an error when the zip can't be read.
package stubs;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class DfuTarget {
  private static final int PACKET_SIZE = 64;

  private DfuTarget() {
  }

  public static void update(Context context, Intent service) {
    LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
    String address = service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
    File zip = new File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    try {
      new ZipFile(zip).close();
    } catch (IOException e) {
      broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
        .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_INVALID).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
      return;
    }
    progress(broadcasts, address, DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
    long size = zip.length();
    int percent = -1;
    for (long sent = 0; sent < size; ) {
      sent = Math.min(sent + PACKET_SIZE, size);
      int now = (int) (sent * 100 / size);
      if (now != percent) {
        progress(broadcasts, address, percent = now);
      }
    }
    progress(broadcasts, address, DfuBaseService.PROGRESS_COMPLETED);
  }

  private static void progress(LocalBroadcastManager broadcasts, String address, int progress) {
    broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
      .putExtra(DfuBaseService.EXTRA_DATA, progress));
  }
}
