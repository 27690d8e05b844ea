package com.facebook.react;

import android.content.Context;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import java.io.IOException;

/**
 * The entry point that React Native's Gradle plugin writes for this app: loads the native
 * libraries through React Native's merged so mapping, then the New Architecture.
 */
public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {
    try {
      SoLoader.init(context, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException error) {
      throw new RuntimeException(error);
    }
    DefaultNewArchitectureEntryPoint.load();
  }
}
