/*
 * Chat message input that passes all appended or set text through FaceUtil.format before storing
 * it. It also reports changes in its on-screen bottom edge to a listener. The edge is measured
 * only in onDraw, so notifications arrive on redraws.
 */
package com.valravik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.valravik.utils.FaceUtil;

public class SendMessageInputEditor extends EditText
{
	public interface ImeUiChangeListener
	{
		void onImeUiChange(int bottom);
	}

	ImeUiChangeListener imeUiChangeListener;
	/**
	 * Starts at 0, so the first visible draw with a nonzero bottom always notifies.
	 */
	private int mPreBottom = 0;

    public SendMessageInputEditor(Context context) {
        super(context);
    }

    public SendMessageInputEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendMessageInputEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void append(CharSequence text, int start, int end) {
    	super.append(FaceUtil.format(text), start, end);
    }

    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(FaceUtil.format(text), type);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        // For example, if the visible bottom moves from 1800 to 1000 pixels, the listener gets
        // 1000 once, and later draws at 1000 send nothing. Nothing is sent while the view is not
        // visible.
        boolean visible = getGlobalVisibleRect(rect);
        // 可见区域底部变化时通知输入法界面变化
        if (visible)
            if (this.mPreBottom != rect.bottom) {
                if (this.imeUiChangeListener != null)
                    this.imeUiChangeListener.onImeUiChange(rect.bottom);
                // Stored even when no listener is set, so a listener added later hears only later
                // changes.
                this.mPreBottom = rect.bottom;
            }
    }

    public void setImeUiChangeListener(ImeUiChangeListener imeUiChangeListener) {
        this.imeUiChangeListener = imeUiChangeListener;
    }

}
