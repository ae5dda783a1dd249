/*
 * Builds the auto-scroll settings dialog on BaseDialog's inflated contentView and routes each user
 * change to an AutoScrollListener, which updates the TextView it is given. The constructor first
 * asks the listener to draw the current values (type -1, time delta 0). It then wires the type
 * menu and the two time buttons, which send steps of 1000. Last, it creates the dialog from
 * getBuilder() and attaches contentView. Click handlers catch any exception thrown by the
 * listener.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.res.R;

import app.book.nav.FileUtils;

/** 자동 넘김 설정 dialog */
public class AutoScrollDialog extends BaseDialog {
	
	// Listener
	public interface AutoScrollListener {
		
		/**
		 * type is -1 for a display-only refresh; otherwise it is the index picked from
		 * arrAutoScrollType.
		 */
		boolean onTypeChanged(AutoScrollDialog dialog, TextView txtTextView_Side_AutoScrollType, int type);
		/**
		 * delta is 0 to refresh the display, or -1000 / +1000 from the decrease and increase
		 * buttons.
		 */
		boolean onTimeChanged(AutoScrollDialog dialog, TextView txtTextView_Side_AutoScrollTime, int delta);
		void onCancel(AutoScrollDialog dialog);
		
	}

	// Theme
	private static final BaseDialog.Style theme = BaseDialog.Style.DARK;
	
	// 설정 변화 Listener
	private final AutoScrollListener listener;

	// 생성자
	@SuppressLint("InflateParams")
	public AutoScrollDialog(Context context, int titleId, boolean typeEnabled, AutoScrollListener listener) {
		super(context, R.layout.dialog_option_auto_scroll, 0, theme, true);

		this.listener = listener;
		
		// title 변경
		View txtTitle_AutoScroll = contentView.findViewById(R.id.txtTitle_AutoScroll);
		FileUtils.setText(txtTitle_AutoScroll, titleId);

		// 자동넘김 종류
		final TextView txtTextView_Side_AutoScrollType = contentView.findViewById(R.id.btnTextView_Side_AutoScrollType);
		if (txtTextView_Side_AutoScrollType != null) {
			// A disabled view does not deliver clicks, so when typeEnabled is false the type
			// cannot be changed.
			txtTextView_Side_AutoScrollType.setEnabled(typeEnabled);
			
			// Without a listener the type view is left unwired: it gets no initial text and no
			// menu.
			if (listener != null) {
				// 표시 갱신
				listener.onTypeChanged(this, txtTextView_Side_AutoScrollType, -1);
				txtTextView_Side_AutoScrollType.setOnClickListener(view -> showTypeMenu(txtTextView_Side_AutoScrollType, view));
			}
		}

		// 자동넘김 시간
		final TextView txtTextView_Side_AutoScrollTime = contentView.findViewById(R.id.txtTextView_Side_AutoScrollTime);
		// The refresh runs inside the constructor, so the try keeps a throwing listener from
		// aborting construction.
		if (txtTextView_Side_AutoScrollTime != null && listener != null) {
			// 표시 갱신
			try { listener.onTimeChanged(this, txtTextView_Side_AutoScrollTime, 0); } catch (Exception e) {}
		}
		
		// 자동넘김 시간 감소
		ImageButton btnTextView_Side_AutoScrollTime_Dec = contentView.findViewById(R.id.btnTextView_Side_AutoScrollTime_Dec);
		if (btnTextView_Side_AutoScrollTime_Dec != null) {
			btnTextView_Side_AutoScrollTime_Dec.setOnClickListener(view -> decreaseTime(txtTextView_Side_AutoScrollTime, view));
		}
		// 자동넘김 시간 증가
		ImageButton btnTextView_Side_AutoScrollTime_Inc = contentView.findViewById(R.id.btnTextView_Side_AutoScrollTime_Inc);
		if (btnTextView_Side_AutoScrollTime_Inc != null) {
			btnTextView_Side_AutoScrollTime_Inc.setOnClickListener(view -> increaseTime(txtTextView_Side_AutoScrollTime, view));
		}

		// alert dialog
		dialog = getBuilder()
				// 취소 버튼
				.setOnCancelListener(dialogInterface -> onCancelled(dialogInterface))
				.create();
		
		// Layout
		dialog.setView(contentView);
	}
	
	// 자동넘김 종류 메뉴 표시
	private void showTypeMenu(TextView txtTextView_Side_AutoScrollType, View v) {
		try {
			// 자동넘김 종류 메뉴 초기화
			AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());
			// The picked index goes straight to onTypeChanged, and the menu is dismissed even if
			// that call throws.
			builder.setItems(R.array.arrAutoScrollType, (dialog, which) -> {
				try {
					// listener is not null-checked here because this menu is only wired when a
					// listener was present at construction, and the field is final.
					listener.onTypeChanged(this, txtTextView_Side_AutoScrollType, which);
				} catch (Exception e) {}
				// Drop down 닫기
				dialog.dismiss();
			});
			// The items and their click handler are set before the builder is passed to
			// ThemeHelper.
			ThemeHelper.applyDialogBackground(builder);
		} catch (Exception e) {}
	}
	
	// 자동넘김 time 감소 click listener
	private void decreaseTime(TextView txtTextView_Side_AutoScrollTime, View view) {
		try {
			if (listener != null) {
				// Each tap sends a fixed step of -1000; working out and showing the new value is
				// left to the listener.
				listener.onTimeChanged(AutoScrollDialog.this, txtTextView_Side_AutoScrollTime, -1000);
			}
		} catch (Exception e) {}
	}
	
	// 자동넘김 time 증가 click listener
	private void increaseTime(TextView txtTextView_Side_AutoScrollTime, View view) {
		try {
			if (listener != null) {
				// Mirrors decreaseTime with a step of +1000.
				listener.onTimeChanged(AutoScrollDialog.this, txtTextView_Side_AutoScrollTime, 1000);
			}
		} catch (Exception e) {}
	}
	
	// Cancel listener
	private void onCancelled(DialogInterface dialog) {
		try {
			// Runs when the dialog is cancelled, for example by the back key, through the cancel
			// listener set in the constructor.
			if (listener != null) listener.onCancel(AutoScrollDialog.this);
		} catch (Exception e) {}
	}
	
}
