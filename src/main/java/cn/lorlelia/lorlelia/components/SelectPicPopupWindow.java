/*
 * Popup with take-photo and pick-from-album buttons whose actions the caller sets, plus a cancel
 * button that dismisses it.
 */
package cn.lorlelia.lorlelia.components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lorlelia.lorlelia.R;

/**
 * 选择图片弹出框: 拍照 / 从相册选择
 *
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context) {
		// The popup is full width, as tall as its content, and focusable.
		super(context.getLayoutInflater().inflate(R.layout.select_pic_popup, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		getContentView().findViewById(R.id.cancelPicBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Color 0 is fully transparent, so a background is set without drawing anything.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 从相册选择
	 * @param listener
	 */
	public void setPickPhotoListener(View.OnClickListener listener) {
		// Neither photo listener closes the popup; the caller's listener has to call dismiss if it
		// should close.
		getContentView().findViewById(R.id.pickPhotoBtn).setOnClickListener(listener);
	}

	/**
	 * 拍照
	 * @param listener
	 */
	public void setTakePhotoListener(View.OnClickListener listener) {
		getContentView().findViewById(R.id.takePhotoBtn).setOnClickListener(listener);
	}
}
