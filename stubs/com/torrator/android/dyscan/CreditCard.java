// Stand-in for the card-scanning SDK's scanned card; holds the values that the scanner gives it.
package com.torrator.android.dyscan;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard implements Parcelable {
    private final String scanId;
    private final String payloadId;
    private final String cardNumber;
    private final int expiryMonth;
    private final int expiryYear;
    private final long timestamp;
    private final String cardOrientation;
    private final boolean fraud;
    private final DeclineReasons declineReasons;

    public CreditCard(String scanId, String payloadId, String cardNumber, int expiryMonth, int expiryYear,
                      long timestamp, String cardOrientation, boolean fraud, DeclineReasons declineReasons) {
        this.scanId = scanId;
        this.payloadId = payloadId;
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.timestamp = timestamp;
        this.cardOrientation = cardOrientation;
        this.fraud = fraud;
        this.declineReasons = declineReasons;
    }

    public String getScanId() { return scanId; }

    public String getPayloadId() { return payloadId; }

    public String getCardNumber() { return cardNumber; }

    public int getExpiryMonth() { return expiryMonth; }

    public int getExpiryYear() { return expiryYear; }

    public long getTimestamp() { return timestamp; }

    public String getCardOrientation() { return cardOrientation; }

    public boolean isFraud() { return fraud; }

    public DeclineReasons getDeclineReasons() { return declineReasons; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(scanId);
        out.writeString(payloadId);
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeLong(timestamp);
        out.writeString(cardOrientation);
        out.writeBoolean(fraud);
        out.writeBoolean(declineReasons != null);
        if (declineReasons != null) {
            out.writeBooleanArray(new boolean[] {declineReasons.isFormatMismatch(), declineReasons.isNumberMismatch(),
                    declineReasons.isGeneratedImage(), declineReasons.isRateLimited(), declineReasons.isTamperedFeatures()});
        }
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            String scanId = in.readString(), payloadId = in.readString(), cardNumber = in.readString();
            int expiryMonth = in.readInt(), expiryYear = in.readInt();
            long timestamp = in.readLong();
            String cardOrientation = in.readString();
            boolean fraud = in.readBoolean();
            DeclineReasons declineReasons = null;
            if (in.readBoolean()) {
                boolean[] r = in.createBooleanArray();
                declineReasons = new DeclineReasons(r[0], r[1], r[2], r[3], r[4]);
            }
            return new CreditCard(scanId, payloadId, cardNumber, expiryMonth, expiryYear, timestamp,
                    cardOrientation, fraud, declineReasons);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
