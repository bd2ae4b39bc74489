/*
 * Stand-in for the yxing scanner library's ScanCodeModel (com.yxing), which no registry serves:
 * the scan screen's settings that ScanCodeConfig's builder fills in and passes to the scan
 * activity as the Parcelable extra "model".
 */
package com.yxing;

import android.os.Parcel;
import android.os.Parcelable;

import com.yxing.bean.ScanRect;

public class ScanCodeModel implements Parcelable {
    public int style;
    public boolean playAudio;
    /** Raw resource played on a successful scan. */
    public int audioId;
    /** Only this part of the preview is decoded when limitRect is set; null = the whole preview. */
    public ScanRect scanRect;
    /** Whether scanRect is in pixels (false: in dp). */
    public boolean scanRectInPixels;
    public boolean limitRect;
    public int scanSize;
    public int scanOffsetX;
    public int scanOffsetY;
    public boolean showFrame;
    /** Colour resource of the frame. */
    public int frameColor;
    public int frameRadius;
    public int frameWidth;
    public int frameLength;
    public boolean showShadow;
    /** Colour resource of the shadow around the frame. */
    public int shadowColor;
    public int scanMode;
    public long scanDuration;
    /** Drawable resource of the moving scan line. */
    public int scanBitmapId;

    public ScanCodeModel() {
    }

    protected ScanCodeModel(Parcel in) {
        style = in.readInt();
        playAudio = in.readInt() != 0;
        audioId = in.readInt();
        if (in.readInt() != 0) {
            scanRect = new ScanRect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }
        scanRectInPixels = in.readInt() != 0;
        limitRect = in.readInt() != 0;
        scanSize = in.readInt();
        scanOffsetX = in.readInt();
        scanOffsetY = in.readInt();
        showFrame = in.readInt() != 0;
        frameColor = in.readInt();
        frameRadius = in.readInt();
        frameWidth = in.readInt();
        frameLength = in.readInt();
        showShadow = in.readInt() != 0;
        shadowColor = in.readInt();
        scanMode = in.readInt();
        scanDuration = in.readLong();
        scanBitmapId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(style);
        dest.writeInt(playAudio ? 1 : 0);
        dest.writeInt(audioId);
        dest.writeInt(scanRect != null ? 1 : 0);
        if (scanRect != null) {
            dest.writeInt(scanRect.left);
            dest.writeInt(scanRect.top);
            dest.writeInt(scanRect.right);
            dest.writeInt(scanRect.bottom);
        }
        dest.writeInt(scanRectInPixels ? 1 : 0);
        dest.writeInt(limitRect ? 1 : 0);
        dest.writeInt(scanSize);
        dest.writeInt(scanOffsetX);
        dest.writeInt(scanOffsetY);
        dest.writeInt(showFrame ? 1 : 0);
        dest.writeInt(frameColor);
        dest.writeInt(frameRadius);
        dest.writeInt(frameWidth);
        dest.writeInt(frameLength);
        dest.writeInt(showShadow ? 1 : 0);
        dest.writeInt(shadowColor);
        dest.writeInt(scanMode);
        dest.writeLong(scanDuration);
        dest.writeInt(scanBitmapId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanCodeModel> CREATOR = new Creator<ScanCodeModel>() {
        @Override
        public ScanCodeModel createFromParcel(Parcel in) {
            return new ScanCodeModel(in);
        }

        @Override
        public ScanCodeModel[] newArray(int size) {
            return new ScanCodeModel[size];
        }
    };
}
