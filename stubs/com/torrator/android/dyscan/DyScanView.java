// Stand-in for the card-scanning SDK's camera view. It does no camera work: it keeps what it is given, and
// a test or the example hands it a scanned card or a failure reason, which reaches its listener while its
// camera runs (after onPermissionsGranted or onResume, until onPause or onDestroy).
package com.torrator.android.dyscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

public class DyScanView extends View {
    public interface DyScanResultListener {
        void onFailure(int reason);

        void onSuccess(@NonNull CreditCard creditCard);
    }

    private boolean isReactNative;
    private DyScanResultListener resultListener;
    private boolean running;
    private boolean showCorners = true;
    private boolean showTorratorLogo = true;
    private boolean showCardOverlay = true;
    private boolean sidewaysScanningEnabled;
    private boolean lightTorchWhenDark = true;
    private boolean vibrateOnCompletion = true;
    private boolean needsReview;
    private int bgColor;
    private int bgOpacity = 127;
    private float cornerThickness = 15;
    private int cornerInactiveColor;
    private int cornerCompletedColor;
    private String expectedBIN;
    private String expectedLastFourDigits;

    public DyScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsReactNative(boolean isReactNative) { this.isReactNative = isReactNative; }

    public void setResultListener(DyScanResultListener resultListener) { this.resultListener = resultListener; }

    public void onPermissionsGranted() { running = true; }

    public void onResume() { running = true; }

    public void onPause() { running = false; }

    public void onDestroy() { running = false; }

    /** Hands the listener a scanned card, as the camera would; ignored while the camera is stopped. */
    public void scanned(@NonNull CreditCard creditCard) {
        if (running && resultListener != null) {
            resultListener.onSuccess(creditCard);
        }
    }

    /** Hands the listener a failure reason, as the camera would; ignored while the camera is stopped. */
    public void failed(int reason) {
        if (running && resultListener != null) {
            resultListener.onFailure(reason);
        }
    }

    public void setShowCorners(boolean showCorners) { this.showCorners = showCorners; }

    public void setShowTorratorLogo(boolean showTorratorLogo) { this.showTorratorLogo = showTorratorLogo; }

    public void setShowCardOverlay(boolean showCardOverlay) { this.showCardOverlay = showCardOverlay; }

    public void setSidewaysScanningEnabled(boolean enabled) { this.sidewaysScanningEnabled = enabled; }

    public void setLightTorchWhenDark(boolean lightTorchWhenDark) { this.lightTorchWhenDark = lightTorchWhenDark; }

    public void setVibrateOnCompletion(boolean vibrateOnCompletion) { this.vibrateOnCompletion = vibrateOnCompletion; }

    public void setNeedsReview(boolean needsReview) { this.needsReview = needsReview; }

    public void setBgColor(int bgColor) { this.bgColor = bgColor; }

    public void setBgOpacity(int bgOpacity) { this.bgOpacity = bgOpacity; }

    public void setCornerThickness(float cornerThickness) { this.cornerThickness = cornerThickness; }

    public void setCornerInactiveColor(int cornerInactiveColor) { this.cornerInactiveColor = cornerInactiveColor; }

    public void setCornerCompletedColor(int cornerCompletedColor) { this.cornerCompletedColor = cornerCompletedColor; }

    public void setExpectedBIN(String expectedBIN) { this.expectedBIN = expectedBIN; }

    public void setExpectedLastFourDigits(String expectedLastFourDigits) { this.expectedLastFourDigits = expectedLastFourDigits; }
}
