// Stand-in for McuMgr (io.runtime.mcumgr, not served): the images of an upgrade, each checked to be
// an MCUboot image (magic, header size and image size, all little-endian, inside the bytes).
package io.runtime.mcumgr.dfu.model;

import io.runtime.mcumgr.exception.McuMgrException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class McuMgrImageSet {
  private static final int IMAGE_MAGIC = 0x96f3b83d;
  private final List<byte[]> images = new ArrayList<>();

  public McuMgrImageSet add(byte[] image) throws McuMgrException {
    ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
    if (image.length < 16 || header.getInt(0) != IMAGE_MAGIC) {
      throw new McuMgrException("not an MCUboot image");
    }
    if ((header.getShort(8) & 0xFFFF) + (header.getInt(12) & 0xFFFFFFFFL) > image.length) {
      throw new McuMgrException("MCUboot image truncated");
    }
    images.add(image);
    return this;
  }

  public List<byte[]> getImages() {
    return images;
  }
}
