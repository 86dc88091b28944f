// Stand-in for the uni-app host SDK (not served): the page instance a module serves, with its Context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
