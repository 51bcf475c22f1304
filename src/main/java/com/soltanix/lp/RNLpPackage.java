/*
 * Each call to createNativeModules builds a new RNLpModule tied to the context it is given, so a
 * new context gets its own module and its own printer state. Nothing here is shared between calls.
 */
package com.soltanix.lp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package that a React Native app adds to its package list: it gives JavaScript RNLpModule.
 */
public class RNLpPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNLpModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The empty list means the module draws no native views. JavaScript reaches it only through
    // module methods.
    return Collections.emptyList();
  }
}
