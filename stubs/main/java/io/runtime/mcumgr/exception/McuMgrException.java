// Stand-in for McuMgr (io.runtime.mcumgr, not served): its checked error.
package io.runtime.mcumgr.exception;

public class McuMgrException extends Exception {
  public McuMgrException(String message) {
    super(message);
  }
}
