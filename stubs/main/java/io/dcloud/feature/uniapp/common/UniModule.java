// Stand-in for the uni-app host SDK (not served): the base of a native module; the host that loads
// the module sets mUniSDKInstance, the page it serves.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
  public UniSDKInstance mUniSDKInstance;
}
