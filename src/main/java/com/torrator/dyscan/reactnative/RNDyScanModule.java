/*
 * Launches the DyScan scanning activity from JavaScript and turns its result into a promise
 * outcome. scanCard copies each option present in the JavaScript map into an intent extra, stores
 * the promise and starts the activity with a fixed request code. onActivityResult matches that
 * code, reads the CreditCard extra and resolves or rejects the stored promise. The promise field
 * is the only state shared between the two calls, so one scan is tracked at a time.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DeclineReasons;
import com.torrator.android.dyscan.DyScanActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class RNDyScanModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * The listener also receives results for other requests; only this code marks a result as the
     * scan's.
     */
    public static final int DYSCAN_SCAN = 23169;

    /**
     * Promise of the most recent scanCard call, settled by onActivityResult or by a later
     * scanCard.
     */
    private Promise promise;

    public RNDyScanModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult is never called and scan promises stay
        // pending.
        reactContext.addActivityEventListener(this);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.DyScanModule.
        return "DyScanModule";
    }

    @ReactMethod
    public void scanCard(ReadableMap options, Promise promise) {
        // The earlier promise is rejected so that its caller, if still waiting, is not left waiting.
        // A promise that is already settled ignores this.
        if (this.promise != null) {
            this.promise.reject("scan_replaced", "A newer scan replaced this one");
        }

        this.promise = promise;

        // This is null when React has no current activity, a case handled after the intent is
        // built.
        final Activity activity = getCurrentActivity();
        final Intent intent = new Intent(getReactApplicationContext(), DyScanActivity.class);

        // This extra is set on every launch, unlike the optional extras below.
        intent.putExtra("is_react_native", true);

        // Each option is copied only when its key is present, so an absent key adds no extra and
        // the activity uses its own default.
        if (options.hasKey("enableSidewaysScanning")) {
            intent.putExtra("sideways_scanning_enabled", options.getBoolean("enableSidewaysScanning"));
        }

        if (options.hasKey("showCorners")) {
            intent.putExtra("show_corners", options.getBoolean("showCorners"));
        }

        if (options.hasKey("cornerThickness")) {
            // JavaScript numbers arrive as doubles and are narrowed to float for the extra.
            intent.putExtra("corner_thickness", (float)options.getDouble("cornerThickness"));
        }

        if (options.hasKey("cornerInactiveColor")) {
            try {
                // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a named color;
                // a string it rejects adds no extra, the same as leaving the key out.
                intent.putExtra("corner_inactive_color", Color.parseColor(options.getString("cornerInactiveColor")));
            } catch (IllegalArgumentException e) {
                // invalid color strings are ignored
            }
        }

        if (options.hasKey("cornerCompletedColor")) {
            try {
                intent.putExtra("corner_completed_color", Color.parseColor(options.getString("cornerCompletedColor")));
            } catch (IllegalArgumentException e) {
                // invalid color strings are ignored
            }
        }

        if (options.hasKey("bgColor")) {
            try {
                intent.putExtra("bg_color", Color.parseColor(options.getString("bgColor")));
            } catch (IllegalArgumentException e) {
                // invalid color strings are ignored
            }
        }

        if (options.hasKey("bgOpacity")) {
            // Opacity is taken as a fraction from 0 to 1 and scaled to an integer alpha: 0.5 gives
            // 127.5, truncated to 127, and 1.0 gives 255.
            intent.putExtra("bg_opacity", (int)(options.getDouble("bgOpacity") * 255));
        }

        if (options.hasKey("showTorratorLogo")) {
            intent.putExtra("show_torrator_logo", options.getBoolean("showTorratorLogo"));
        }

        if (options.hasKey("showCardOverlay")) {
            intent.putExtra("show_card_overlay", options.getBoolean("showCardOverlay"));
        }

        if (options.hasKey("showHelperText")) {
            intent.putExtra("show_helper_text", options.getBoolean("showHelperText"));
        }

        if (options.hasKey("showRotateButton")) {
            intent.putExtra("show_rotate_button", options.getBoolean("showRotateButton"));
        }

        if (options.hasKey("helperTextString")) {
            intent.putExtra("helper_text_string", options.getString("helperTextString"));
        }

        if (options.hasKey("helperTextSize")) {
            intent.putExtra("helper_text_size_sp", (float)options.getDouble("helperTextSize"));
        }

        if (options.hasKey("helperTextFontFamily")) {
            intent.putExtra("helper_text_font_family", options.getString("helperTextFontFamily"));
        }

        if (options.hasKey("helperTextPosition")) {
            intent.putExtra("helper_text_position", options.getString("helperTextPosition"));
        }

        if (options.hasKey("lightTorchWhenDark")) {
            intent.putExtra("light_torch_when_dark", options.getBoolean("lightTorchWhenDark"));
        }

        if (options.hasKey("vibrateOnCompletion")) {
            intent.putExtra("vibrate_on_completion", options.getBoolean("vibrateOnCompletion"));
        }

        if (options.hasKey("expectedBIN")) {
            // The expected BIN and last four digits are passed on as given, with no format check
            // here.
            intent.putExtra("expected_bin", options.getString("expectedBIN"));
        }

        if (options.hasKey("expectedLastFourDigits")) {
            intent.putExtra("expected_last_four_digits", options.getString("expectedLastFourDigits"));
        }

        if (options.hasKey("needsReview")) {
            intent.putExtra("needs_review", options.getBoolean("needsReview"));
        }

        // Nothing is launched when there is no current activity, and the promise is rejected.
        if (activity != null ) {
            // The result arrives later through onActivityResult; scanCard itself returns at once.
            activity.startActivityForResult(intent, DYSCAN_SCAN);
        } else {
            promise.reject("no_activity", "There is no current activity");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and leave the promise untouched.
        if (requestCode == DYSCAN_SCAN) {

            // The outcome depends on the scan-result extra, not on resultCode: missing data or a
            // missing extra counts as a cancellation, whatever code the activity set.
            if (data == null || !data.hasExtra("com.torrator.android.dyscan.scanResult")) {
                if (promise != null) {
                    promise.reject("user_cancelled", "The user cancelled");
                }

                return;
            }

            CreditCard creditCard = data.getParcelableExtra("com.torrator.android.dyscan.scanResult");
            // Builds the JavaScript result object with each field copied as the library returns
            // it: expiry month and year as integers, timestamp as a double.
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
            // declineReasons is always included, holding five flags when the library gives reasons
            // and empty when getDeclineReasons returns null.
            WritableMap declineReasonsMap = Arguments.createMap();
            if (declineReasons != null) {
                declineReasonsMap.putBoolean("formatMismatch", declineReasons.isFormatMismatch());
                declineReasonsMap.putBoolean("numberMismatch", declineReasons.isNumberMismatch());
                declineReasonsMap.putBoolean("generatedImage", declineReasons.isGeneratedImage());
                declineReasonsMap.putBoolean("rateLimited", declineReasons.isRateLimited());
                declineReasonsMap.putBoolean("tamperedFeatures", declineReasons.isTamperedFeatures());
            }
            scanResult.putMap("declineReasons", declineReasonsMap);

            // This guard covers a result arriving when no scan promise was ever stored.
            if (promise != null) {
                promise.resolve(scanResult);
            }
        }
    }

    /**
     * No intent handling is needed; this method only completes ActivityEventListener.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
