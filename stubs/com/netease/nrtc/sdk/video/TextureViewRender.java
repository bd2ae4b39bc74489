package com.netease.nrtc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.netease.nrtc.video.render.IVideoRender;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * A renderer, so a plain stand-in: a TextureView from the layouts that the engine binds to a
 * remote user. No video is decoded, so it draws nothing.
 */
public class TextureViewRender extends TextureView implements IVideoRender {
    public TextureViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
