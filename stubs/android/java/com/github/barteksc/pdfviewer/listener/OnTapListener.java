// Stand-in for the PDF viewer library's OnTapListener (com.github.barteksc.pdfviewer.listener).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {

    boolean onTap(MotionEvent e);
}
