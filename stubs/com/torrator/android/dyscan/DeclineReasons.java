// Stand-in for the card-scanning SDK's decline reasons; holds the values that the scanner gives it.
package com.torrator.android.dyscan;

public class DeclineReasons {
    private final boolean formatMismatch;
    private final boolean numberMismatch;
    private final boolean generatedImage;
    private final boolean rateLimited;
    private final boolean tamperedFeatures;

    public DeclineReasons(boolean formatMismatch, boolean numberMismatch, boolean generatedImage,
                          boolean rateLimited, boolean tamperedFeatures) {
        this.formatMismatch = formatMismatch;
        this.numberMismatch = numberMismatch;
        this.generatedImage = generatedImage;
        this.rateLimited = rateLimited;
        this.tamperedFeatures = tamperedFeatures;
    }

    public boolean isFormatMismatch() { return formatMismatch; }

    public boolean isNumberMismatch() { return numberMismatch; }

    public boolean isGeneratedImage() { return generatedImage; }

    public boolean isRateLimited() { return rateLimited; }

    public boolean isTamperedFeatures() { return tamperedFeatures; }
}
