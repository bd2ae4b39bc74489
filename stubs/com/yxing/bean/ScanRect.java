/*
 * Stand-in for the yxing scanner library's ScanRect (com.yxing.bean), which no registry serves:
 * the area of the preview that is scanned, as left, top, right, bottom.
 */
package com.yxing.bean;

public class ScanRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public ScanRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
