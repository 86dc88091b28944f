// Stand-in for McuMgr (io.runtime.mcumgr, not served): the upgrade under way, as handed to the callback.
package io.runtime.mcumgr.dfu;

public interface FirmwareUpgradeController {
}
