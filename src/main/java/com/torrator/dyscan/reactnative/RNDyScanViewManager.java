/*
 * Provides an embedded scanner view for React Native instead of a separate activity.
 * createViewInstance builds each DyScanView and links its result listener to a direct
 * "scanCallback" event for that view's JavaScript component. The @ReactProp setters copy props
 * onto the view. receiveCommand runs the commands that JavaScript sends by the names in
 * getCommandsMap. From this manager, permission, resume and shutdown calls reach the view only
 * through those commands.
 */
package com.torrator.dyscan.reactnative;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DeclineReasons;
import com.torrator.android.dyscan.DyScanView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class RNDyScanViewManager extends SimpleViewManager<DyScanView> {
    /**
     * JavaScript components refer to this native view by this name, for example through
     * requireNativeComponent.
     */
    public static final String REACT_CLASS = "RCTDyScanView";
    /**
     * getCommandsMap exposes these ids to JavaScript by name, and receiveCommand switches on the
     * same values, so both must change together.
     */
    private static final int COMMAND_ON_PERMISSIONS_GRANTED = 1;
    private static final int COMMAND_ON_RESUME = 2;
    private static final int COMMAND_SHUTDOWN = 3;

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    public DyScanView createViewInstance(@NonNull ThemedReactContext reactContext) {
        final DyScanView view = new DyScanView(reactContext, null);

        view.setIsReactNative(true);
        // Each view gets its own listener, and every callback sends that view's id, so events from
        // several scanner views stay apart.
        view.setResultListener(new DyScanView.DyScanResultListener() {
            @Override
            public void onFailure(int reason) {
                // The failure reason is dropped; a failure reaches JavaScript as the event with a
                // null payload instead of a result object.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "scanCallback", null);
            }

            @Override
            public void onSuccess(@NonNull CreditCard creditCard) {
                // The result has the same shape as the scan module's promise result, including a
                // declineReasons map that is always present and empty when the library gives none.
                WritableMap scanResult = Arguments.createMap();
                scanResult.putString("scanId", creditCard.getScanId());
                scanResult.putString("payloadId", creditCard.getPayloadId());
                scanResult.putString("cardNumber", creditCard.getCardNumber());
                scanResult.putInt("expiryMonth", creditCard.getExpiryMonth());
                scanResult.putInt("expiryYear", creditCard.getExpiryYear());
                scanResult.putDouble("timestamp", creditCard.getTimestamp());
                scanResult.putString("cardOrientation", creditCard.getCardOrientation());
                scanResult.putBoolean("isFraud", creditCard.isFraud());
                DeclineReasons declineReasons = creditCard.getDeclineReasons();
                WritableMap declineReasonsMap = Arguments.createMap();
                if (declineReasons != null) {
                    declineReasonsMap.putBoolean("formatMismatch", declineReasons.isFormatMismatch());
                    declineReasonsMap.putBoolean("numberMismatch", declineReasons.isNumberMismatch());
                    declineReasonsMap.putBoolean("generatedImage", declineReasons.isGeneratedImage());
                    declineReasonsMap.putBoolean("rateLimited", declineReasons.isRateLimited());
                    declineReasonsMap.putBoolean("tamperedFeatures", declineReasons.isTamperedFeatures());
                }
                scanResult.putMap("declineReasons", declineReasonsMap);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "scanCallback", scanResult);
            }
        });

        return view;
    }

    @Override
    public void receiveCommand(@NonNull DyScanView root, int commandId, @Nullable ReadableArray args) {
        // Unknown command ids match no case and are ignored; args is never read.
        switch (commandId){
            case COMMAND_ON_PERMISSIONS_GRANTED:
                root.onPermissionsGranted();
                break;
            case COMMAND_ON_RESUME:
                root.onResume();
                break;
            case COMMAND_SHUTDOWN:
                // Shutdown pauses the view and then destroys it, in the same order as an
                // activity's onPause and onDestroy.
                root.onPause();
                root.onDestroy();
                break;
        }
    }

    /**
     * Returns null for a null string or one Color.parseColor rejects, such as "#12"; "#FF0000"
     * gives 0xFFFF0000, opaque red.
     */
    private static @Nullable Integer colorToInt(@Nullable String colorString) {
        if (colorString == null) {
            return null;
        }

        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            // invalid color strings are treated as unset
        }

        return null;
    }

    /**
     * React Native calls each setter with the declared default when a prop is absent or removed,
     * so showCorners falls back to true.
     */
    @ReactProp(name = "showCorners", defaultBoolean = true)
    public void setShowCorners(DyScanView view, boolean visible) {
        view.setShowCorners(visible);
    }

    @ReactProp(name = "showTorratorLogo", defaultBoolean = true)
    public void setShowTorratorLogo(DyScanView view, boolean visible) {
        view.setShowTorratorLogo(visible);
    }

    @ReactProp(name = "showCardOverlay", defaultBoolean = true)
    public void setShowCardOverlay(DyScanView view, boolean visible) {
        view.setShowCardOverlay(visible);
    }

    @ReactProp(name = "enableSidewaysScanning", defaultBoolean = false)
    public void setSidewaysScanningEnabled(DyScanView view, boolean enabled) {
        view.setSidewaysScanningEnabled(enabled);
    }

    @ReactProp(name = "lightTorchWhenDark", defaultBoolean = true)
    public void setLightTorchWhenDark(DyScanView view, boolean on) {
        view.setLightTorchWhenDark(on);
    }

    @ReactProp(name = "vibrateOnCompletion", defaultBoolean = true)
    public void setVibrateOnCompletion(DyScanView view, boolean yes) {
        view.setVibrateOnCompletion(yes);
    }

    @ReactProp(name = "needsReview", defaultBoolean = false)
    public void setNeedsReview(DyScanView view, boolean yes) {
        view.setNeedsReview(yes);
    }

    @ReactProp(name = "bgColor")
    public void setBgColor(DyScanView view, @Nullable String bgColor) {
        // A null or unparsable color leaves the view's current color in place, so removing this
        // prop does not reset it.
        Integer bgColorInt = colorToInt(bgColor);
        if (bgColorInt != null) {
            view.setBgColor(bgColorInt);
        }
    }

    @ReactProp(name = "bgOpacity", defaultFloat = 0.5f)
    public void setBgOpacity(DyScanView view, float opacity) {
        // This uses the same 0 to 1 scaling as the module, so the default 0.5 becomes alpha 127
        // after truncation.
        view.setBgOpacity((int)(opacity * 255));
    }

    @ReactProp(name = "cornerThickness", defaultFloat = 15)
    public void setCornerThickness(DyScanView view, float thickness) {
        // The thickness is passed through unchanged, and is 15 when the prop is unset.
        view.setCornerThickness(thickness);
    }

    @ReactProp(name="cornerInactiveColor")
    public void setCornerInactiveColor(DyScanView view, @Nullable String cornerInactiveColor) {
        Integer color = colorToInt(cornerInactiveColor);
        if (color != null) {
            view.setCornerInactiveColor(color);
        }
    }

    @ReactProp(name="cornerCompletedColor")
    public void setCornerCompletedColor(DyScanView view, @Nullable String cornerCompletedColor) {
        Integer color = colorToInt(cornerCompletedColor);
        if (color != null) {
            view.setCornerCompletedColor(color);
        }
    }

    @ReactProp(name="expectedBIN")
    public void setExpectedBIN(DyScanView view, @Nullable String expectedBIN) {
        // Unlike the color props, a null value is handed straight to the view when the prop is
        // absent or removed.
        view.setExpectedBIN(expectedBIN);
    }

    @ReactProp(name="expectedLastFourDigits")
    public void setExpectedLastFourDigits(DyScanView view, @Nullable String expectedLastFourDigits) {
        view.setExpectedLastFourDigits(expectedLastFourDigits);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the event name used by receiveEvent to the JavaScript prop that receives it; both
        // are "scanCallback", so the component's scanCallback prop gets the event.
        return MapBuilder.of(
                "scanCallback", MapBuilder.of("registrationName", "scanCallback"));
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These are the names JavaScript uses to send commands, each paired with the id that
        // receiveCommand switches on.
        return MapBuilder.of(
                "onPermissionsGranted",
                COMMAND_ON_PERMISSIONS_GRANTED,
                "onResume",
                COMMAND_ON_RESUME,
                "shutdown",
                COMMAND_SHUTDOWN);
    }
}
