/*
 * Popup that shows a message, a cancel button that dismisses it, and a confirm button whose action
 * the caller supplies through setConfirmClickListener.
 */
package cn.lorlelia.lorlelia.components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorlelia.lorlelia.R;

/**
 * 确认弹出框
 *
 */
public class ConfirmPopupWindow extends PopupWindow {

	public ConfirmPopupWindow(Activity context, String message) {
		// The popup is full width, as tall as its content, and focusable, so it takes key input
		// while shown.
		super(context.getLayoutInflater().inflate(R.layout.confirm_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = getContentView();
		((TextView) view.findViewById(R.id.confirmMessage)).setText(message);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Color 0 is fully transparent, so the popup gets a background drawable without anything
		// visible being drawn.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 确定按钮事件
	 * @param listener
	 */
	public void setConfirmClickListener(View.OnClickListener listener) {
		// Replaces any earlier listener. The popup is not dismissed unless the listener calls
		// dismiss itself.
		getContentView().findViewById(R.id.confirmBtn).setOnClickListener(listener);
	}
}
