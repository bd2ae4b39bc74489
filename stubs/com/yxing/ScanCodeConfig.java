/*
 * Stand-in for the yxing scanner library's ScanCodeConfig (com.yxing), which no registry serves:
 * a builder of the scan screen's settings (ScanCodeModel); start() opens the given scan activity
 * for result, request code 1, with the settings as the extra "model".
 */
package com.yxing;

import android.app.Activity;
import android.content.Intent;

import com.yxing.bean.ScanRect;

public class ScanCodeConfig {
    private static final int REQUEST_CODE = 1;
    private static final String MODEL_KEY = "model";

    private final Activity activity;
    private final ScanCodeModel model;

    private ScanCodeConfig(Activity activity, ScanCodeModel model) {
        this.activity = activity;
        this.model = model;
    }

    public static Builder create(Activity activity) {
        return new Builder(activity);
    }

    public void start(Class<?> scanActivity) {
        Intent intent = new Intent(activity, scanActivity).putExtra(MODEL_KEY, model);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Builder {
        private final Activity activity;
        private final ScanCodeModel model = new ScanCodeModel();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStyle(int style) {
            model.style = style;
            return this;
        }

        public Builder setPlayAudio(boolean playAudio) {
            model.playAudio = playAudio;
            return this;
        }

        public Builder setAudioId(int audioId) {
            model.audioId = audioId;
            return this;
        }

        public Builder setScanRect(ScanRect scanRect, boolean inPixels) {
            model.scanRect = scanRect;
            model.scanRectInPixels = inPixels;
            return this;
        }

        public Builder setLimitRect(boolean limitRect) {
            model.limitRect = limitRect;
            return this;
        }

        public Builder setScanSize(int size, int offsetX, int offsetY) {
            model.scanSize = size;
            model.scanOffsetX = offsetX;
            model.scanOffsetY = offsetY;
            return this;
        }

        public Builder setShowFrame(boolean showFrame) {
            model.showFrame = showFrame;
            return this;
        }

        public Builder setFrameColor(int colorRes) {
            model.frameColor = colorRes;
            return this;
        }

        public Builder setFrameRaduis(int radius) {
            model.frameRadius = radius;
            return this;
        }

        public Builder setFrameWith(int width) {
            model.frameWidth = width;
            return this;
        }

        public Builder setFrameLenth(int length) {
            model.frameLength = length;
            return this;
        }

        public Builder setShowShadow(boolean showShadow) {
            model.showShadow = showShadow;
            return this;
        }

        public Builder setShaowColor(int colorRes) {
            model.shadowColor = colorRes;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            model.scanMode = scanMode;
            return this;
        }

        public Builder setScanDuration(long duration) {
            model.scanDuration = duration;
            return this;
        }

        public Builder setScanBitmapId(int drawableRes) {
            model.scanBitmapId = drawableRes;
            return this;
        }

        public ScanCodeConfig buidler() {
            return new ScanCodeConfig(activity, model);
        }
    }
}
