package com.selnolix.securityphone.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * 记录所有添加到该文本输入框（TextView）的TextWatcher，以便一次性清除。
 *
 * @see ExtendedEditText#clearTextChangedListeners()
 */

public class ExtendedEditText extends AppCompatEditText {

    /**
     * 该文本输入框（TextView）所拥有的TextWatcher集合。
     */
    private ArrayList<TextWatcher> mListeners = new ArrayList<TextWatcher>();

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Every watcher is recorded before being handed to the base class, so that
        // clearTextChangedListeners can later detach all of them at once. One that the base
        // constructor adds comes before the list exists and is not recorded.
        if (mListeners != null) {
            mListeners.add(watcher);
        }
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        // 同时从我们的监听器集合中移除该TextWatcher。
        if (mListeners != null) {
            // Only the first matching entry is dropped, which pairs one removal with one earlier
            // add of the same watcher.
            int i = mListeners.indexOf(watcher);
            if (i >= 0) {
                mListeners.remove(i);
            }
        }
        // The base removal runs even when the watcher was never recorded here.
        super.removeTextChangedListener(watcher);
    }

    /**
     * 清除文本输入框（TextView）之前添加的所有TextWatcher。
     */
    public void clearTextChangedListeners() {
        // Calls super directly so that the list is not modified while this loop is iterating over
        // it.
        for (TextWatcher watcher : mListeners) {
            super.removeTextChangedListener(watcher);
        }
        // Emptied only after every watcher has been detached from the base view.
        mListeners.clear();
    }
}
