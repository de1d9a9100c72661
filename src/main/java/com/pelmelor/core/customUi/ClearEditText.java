/*
 * Shows a clear icon at the right end of an edit text while the field has focus and holds text;
 * tapping that icon empties the field and drops its error. The view registers itself with its
 * superclass as its own touch, focus and text listener. The public listener setters only store the
 * caller's listener, and the handlers forward to it after their own work. Focus changes and text
 * changes decide whether the icon shows, and touch handling reads that visibility to decide
 * whether a tap hits the icon.
 */
package com.pelmelor.core.customUi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmelor.core.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

	/**
	 * Gray clear icon, tinted with the hint colors; it sits in the right compound slot only while
	 * visible.
	 */
	private Drawable clearDrawable;
	/**
	 * Caller's focus listener, called after this view's own focus handling.
	 */
	private OnFocusChangeListener onFocusChangeListener;
	/**
	 * Caller's touch listener; it gets only touches outside the icon zone.
	 */
	private OnTouchListener onTouchListener;


	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Stores the listener instead of passing it to the superclass, so that the superclass keeps
	 * calling this view's handlers.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
		this.onFocusChangeListener = onFocusChangeListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	private void init() {
		clearDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_gray_48));
		DrawableCompat.setTintList(clearDrawable, getHintTextColors());
		clearDrawable.setBounds(0, 0, 48, 48);

		setClearIconVisible(false);
		// These go to super because the overridden setters here would only store this view as its
		// own forwarding target.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}


	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// On gaining focus, the icon shows only if text is already present.
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}

		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChange(view, hasFocus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int x = (int) event.getX();
		// The hit zone is the strip right of width minus right padding minus the icon width, e.g.
		// width 600, padding 20, icon 48 gives x > 532.
		if (clearDrawable.isVisible() && x > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setError(null);
				setText(null);
			}
			// Every event in the zone is consumed, not only ACTION_UP, so the caller's listener
			// never sees a tap on the icon.
			return true;
		}

		if (onTouchListener != null) {
			return onTouchListener.onTouch(v, event);
		} else {
			return false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text set while unfocused leaves the icon hidden; clearing through setText(null) reaches
		// here with length 0 and hides it.
		if (isFocused()) {
			setClearIconVisible(s.length() > 0);
		}
	}

	private void setClearIconVisible(boolean visible) {
		clearDrawable.setVisible(visible, false);
		// The other three slots are passed as null, so any left, top or bottom compound drawables
		// are removed too.
		setCompoundDrawables(null, null, visible ? clearDrawable : null, null);
	}
}
