/*
 * DFU service whose notification opens the host app's launch Activity, found through the package
 * manager; it gives null when there is no launch intent or that class cannot be loaded.
 */
package com.example.blemoule.service;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
  // DFU 通知打开宿主应用的启动页
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    try {
      return launch == null ? null : Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
