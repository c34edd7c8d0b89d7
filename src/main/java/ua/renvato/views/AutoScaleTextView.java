/*
 * Keeps its text on one line and steps the size down from maxTextSize until the line fits the
 * width inside the compound padding, never going below minTextSize. Sizing reruns when the text or
 * the width changes, and a registered listener hears each real size change.
 */
package ua.renvato.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import ua.renvato.R;

/**
 * TextView that shrinks its text, between minTextSize and maxTextSize, until it fits its width on
 * one line.
 */
public class AutoScaleTextView extends TextView {

	public interface OnTextResizeListener {
		void onTextResize(TextView textView, float oldSize, float newSize);
	}

	private OnTextResizeListener resizeListener;
	private float minTextSize;
	private float maxTextSize;

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView);
		// Attribute values come back in pixels, and the 10f fallback is used as pixels too.
		minTextSize = a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 10f);
		maxTextSize = a.getDimension(R.styleable.AutoScaleTextView_maxTextSize, getTextSize());
		a.recycle();
		setSingleLine(true);
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		resizeListener = listener;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Before the first layout getWidth is 0, so this returns early and onSizeChanged does the
		// sizing once a width exists.
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			resizeText(w);
		}
	}

	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (available <= 0 || maxTextSize == 0) {
			return;
		}
		String text = getText().toString();
		// Measures with a copy so trial sizes never touch the view's own paint.
		Paint paint = new Paint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Shrinks 1px per step from the top bound; e.g. max 20, min 10, text first fitting at 15
		// gives 15, and text that never fits stops at 10.
		while (size > minTextSize && paint.measureText(text) > available) {
			size = Math.max(minTextSize, size - 1f);
			paint.setTextSize(size);
		}
		float oldSize = getTextSize();
		if (size != oldSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			if (resizeListener != null) {
				resizeListener.onTextResize(this, oldSize, size);
			}
		}
	}
}
