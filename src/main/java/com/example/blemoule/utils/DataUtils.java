/*
 * Static hex helpers, where bytes2HexString and toByteArray undo each other for even-length input,
 * for example {0x0A, (byte) 0xFF} and "0AFF", and addBytes concatenates two arrays.
 */
package com.example.blemoule.utils;

public class DataUtils {
  // 字节数组转大写十六进制字符串，无分隔符
  public static String bytes2HexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02X", b & 0xFF));
    }
    return sb.toString();
  }

  // 十六进制字符串转字节数组，非法输入抛出 IllegalArgumentException
  public static byte[] toByteArray(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd hex length: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      // Character.digit accepts upper and lower case and gives -1 for any other character, which
      // the check below turns into an exception.
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("not hex: " + hex);
      }
      // The high nibble is shifted above the low one, so "AF" gives 10 << 4 | 15 = 0xAF, which the
      // cast stores as the signed byte -81.
      bytes[i] = (byte) (hi << 4 | lo);
    }
    return bytes;
  }

  // 拼接两个字节数组
  public static byte[] addBytes(byte[] first, byte[] second) {
    byte[] bytes = new byte[first.length + second.length];
    System.arraycopy(first, 0, bytes, 0, first.length);
    System.arraycopy(second, 0, bytes, first.length, second.length);
    return bytes;
  }
}
