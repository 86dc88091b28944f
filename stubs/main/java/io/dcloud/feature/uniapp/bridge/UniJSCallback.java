// Stand-in for the uni-app host SDK (not served): the page's callback; the host hands each answer to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invokeAndKeepAlive(Object data);
}
