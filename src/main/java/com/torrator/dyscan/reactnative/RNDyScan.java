/*
 * Exposes the DyScan library's static checks and its setup to JavaScript. The device and version
 * checks resolve a promise with the library's answer. init must be given an apiKey before the
 * library is set up.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.torrator.android.dyscan.DyScan;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNDyScan extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Registers for activity events, though both handlers in this class do nothing.
     */
    public RNDyScan(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.DyScan.
        return "DyScan";
    }

    @ReactMethod
    public void isDeviceSupported(Promise promise) {
        promise.resolve(DyScan.isDeviceSupported(this.getReactApplicationContext()));
    }

    @ReactMethod
    public void isEuVersion(Promise promise) { promise.resolve(DyScan.isEuVersion()); }

    @ReactMethod
    public void isFraudVersion(Promise promise) { promise.resolve(DyScan.isFraudVersion()); }

    @ReactMethod
    public void init(ReadableMap options) {
        // A missing apiKey throws here, so DyScan.init is never reached with a null key.
        if (!options.hasKey("apiKey")) {
            throw new RuntimeException("Please set the API key");
        }

        DyScan.init(this.getReactApplicationContext(), options.getString("apiKey"));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
