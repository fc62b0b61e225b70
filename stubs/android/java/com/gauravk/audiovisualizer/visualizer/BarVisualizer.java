// Stand-in for the audio visualizer library's BarVisualizer (com.gauravk.audiovisualizer.visualizer):
// a plain View that keeps its colour and the player's audio session id and, once a session is set,
// draws a row of even bars in its colour. It reads no audio (no RECORD_AUDIO, no audiofx).
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarVisualizer extends View {

    private static final int BARS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLUE;
    private int audioSessionId = -1;

    public BarVisualizer(Context context) {
        super(context);
    }

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (audioSessionId == -1) {
            return;
        }
        paint.setColor(color);
        float slot = (float) getWidth() / BARS;
        float top = getHeight() / 2f;
        for (int i = 0; i < BARS; i++) {
            canvas.drawRect(i * slot + slot * 0.2f, top, (i + 1) * slot - slot * 0.2f, getHeight(), paint);
        }
    }
}
