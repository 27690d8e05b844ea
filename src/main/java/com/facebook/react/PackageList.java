package com.facebook.react;

import android.app.Application;
import com.beltaren.app.BallHomeWidgetPackage;
import com.beltaren.app.BallNotificationPackage;
import com.beltaren.app.BallSystemCallsPackage;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked package list that React Native's Gradle plugin writes for this app: React Native's
 * own package, then the app's packages. MainApplication adds the update package by hand.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new BallNotificationPackage(),
      new BallHomeWidgetPackage(),
      new BallSystemCallsPackage()
    ));
  }
}
