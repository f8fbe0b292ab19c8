/*
 * Builds the bridge objects React Native asks a package for: two native modules given the
 * application context, and one view manager that takes none. Each call constructs new instances,
 * so two calls never share a module or manager.
 */
package com.torrator.dyscan.reactnative;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package that an app adds to its React Native packages: it registers "DyScan", "DyScanModule"
 * and "RCTDyScanView".
 */
public class RNDyScanPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so a caller can read it but cannot add or remove
        // entries.
        return Arrays.asList(new RNDyScan(reactContext), new RNDyScanModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNDyScanViewManager());
    }
}
