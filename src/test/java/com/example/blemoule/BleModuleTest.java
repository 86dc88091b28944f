package com.example.blemoule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
  private Activity activity;
  private BleModule module;

  @Before
  public void loadModule() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    module = new BleModule();
    module.mUniSDKInstance = new UniSDKInstance(activity);
  }

  // J6, J8: toast and form encoding

  @Test
  public void toastShowsTheGivenText() {
    module.toast("升级完成");
    assertEquals("升级完成", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void getRequestDataJoinsUrlEncodedFields() {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("path", "fw/app v2.zip");
    form.put("token", "a&b=c");
    assertEquals("path=fw%2Fapp+v2.zip&token=a%26b%3Dc", BleModule.getRequestData(form, "UTF-8").toString());
  }
}
