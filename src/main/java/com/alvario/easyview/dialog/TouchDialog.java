/*
 * Lets the user assign an action to each of nine screen regions, laid out as a 3×3 button grid.
 * The constructor reads each region's current code from touchConfig through ViewerHelper, labels
 * the button and attaches a TouchButtonClickListener. A click opens a single-choice menu over
 * arrTouchAction, and a pick writes the code back to touchConfig and relabels the button. Each
 * change is saved at once, so the close and cancel callbacks only notify TouchListener. A show
 * listener stretches the content to the visible window frame.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.res.R;

import app.book.nav.FileFormat;
import app.book.nav.FileUtils;

/** 좌표 영역별 명령 설정 dialog */
public class TouchDialog extends BaseDialog {
	
	// Listener
	public interface TouchListener {
		
		void onClose(TouchDialog dialog);
		void onCancel(TouchDialog dialog);
		
	}
	
	// Theme
	private static final BaseDialog.Style theme = BaseDialog.Style.DARK_FULL;
	
	// 설정 변화 Listener
	private final TouchListener listener;

	// 버튼 위치별로 action 정보를 저장하기 위한 cell
	static class TouchCell {
		/**
		 * buttonId locates the view; action mirrors the code stored in touchConfig for this cell.
		 */
		final int buttonId;
		int action;
		TouchCell(int buttonId) { this.buttonId = buttonId; }
	}

	// 생성자
	@SuppressLint("InflateParams")
	public TouchDialog(Context context, FileFormat touchConfig, TouchListener listener) {
		super(context, R.layout.dialog_option_touch, 0, theme, false);
		
		// Listener
		this.listener = listener;
		
		// 배열 초기화
		final TouchCell[][] buttons = {
				{ new TouchCell(R.id.btnTouchLeft_Top), new TouchCell(R.id.btnTouchMid_Top), new TouchCell(R.id.btnTouchRight_Top) },
				{ new TouchCell(R.id.btnTouchLeft_Mid), new TouchCell(R.id.btnTouchMid_Mid), new TouchCell(R.id.btnTouchRight_Mid) },
				{ new TouchCell(R.id.btnTouchLeft_Bottom), new TouchCell(R.id.btnTouchMid_Bottom), new TouchCell(R.id.btnTouchRight_Bottom) }
		};

		// Rows run top to bottom and columns left to right, matching the Top/Mid/Bottom and
		// Left/Mid/Right ids.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// 좌/상 버튼 설정
				Button button = contentView.findViewById(buttons[row][column].buttonId);
				// ViewerHelper takes the column before the row: the bottom-left cell, row 2 column
				// 0, is read with (touchConfig, 0, 2). A cell whose button is missing keeps action
				// 0 and gets no listener.
				if (button != null) {
					// 현재값
					buttons[row][column].action = ViewerHelper.getTouchActionCode(touchConfig, column, row);

					// 버튼 텍스트
					showAction(button, buttons[row][column].action);
					button.setEnabled(true);
					button.setOnClickListener(new TouchButtonClickListener(TouchDialog.this, buttons, row, column, touchConfig, button));
				}
			}
		}
		
		// alert dialog
		dialog = getBuilder()
				// 닫기 버튼
				.setPositiveButton(R.string.close, (dialog, which) -> onCloseClick(dialog, which))
				.setOnCancelListener(dialogInterface -> onCancelled(dialogInterface))
				.create();
		
		// Layout
		dialog.setView(contentView);

		// layout 변화시
		showListener = dialog -> onLayoutChanged(dialog);
	}
	
	// 버튼 click listener
	public void onTouchButtonClick(TouchCell[][] buttons, int row, int column, FileFormat touchConfig, Button button, View view) {
		// 동작 설정 및 버튼 글자 표시
		showActionMenu(buttons, row, column, touchConfig, button, view);
	}
	
	// 버튼별 동작 설정
	private void showActionMenu(TouchCell[][] buttons, int row, int column, FileFormat touchConfig, Button button, View view) {
		AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());
		// The stored action preselects its menu item, so the list opens on the region's current
		// choice.
		builder.setTitle(FileUtils.getString(contentView.getContext(), R.string.option_text_view_touch))
			.setSingleChoiceItems(R.array.arrTouchAction, buttons[row][column].action,
				(dialogInterface, i) -> onActionPicked(touchConfig, column, row, buttons, button, dialogInterface, i));
		ThemeHelper.applyDialogBackground(builder);
	}
	
	// 버튼별 동작 설정 click listener
	private void onActionPicked(FileFormat touchConfig, int column, int row, TouchCell[][] buttons, Button button, DialogInterface dialogInterface, int which) {
		// The setting is written first, then the cell and the label. If setTouchAction throws, the
		// cell and label stay as they were, and the menu still closes.
		try {
			// 설정 저장
			ViewerHelper.setTouchAction(touchConfig, column, row, which);
			buttons[row][column].action = which;

			// 버튼 텍스트
			showAction(button, buttons[row][column].action);
		} catch (Exception e) {}
		
		// Drop down 닫기
		dialogInterface.dismiss();
	}

	// 버튼 표시
	private void showAction(Button button, int action) {
		try {
			// The action index picks a string from arrTouchAction, and each space before "("
			// becomes a line break, so text like "A (B)" shows on two lines in the small button.
			button.setText(FileUtils.getArrayItem(button.getContext(), R.array.arrTouchAction, action).replace(" (", "\n("));
		} catch (Exception e) {}
	}
	
	// 닫기 button click listener
	private void onCloseClick(DialogInterface dialog, int which) {
		try {
			// Closing adds no save step, because every pick was already written to touchConfig.
			if (listener != null) listener.onClose(TouchDialog.this);
		} catch (Exception e) {}
	}

	// Cancel listener
	private void onCancelled(DialogInterface dialog) {
		try {
			if (listener != null) listener.onCancel(TouchDialog.this);
		} catch (Exception e) {}
	}
	
	// dialog 크기 변화시 Layout 갱신
	private void onLayoutChanged(BaseDialog dialog) {
		try {
			// Reaches the window through the dialog field, not through the callback parameter.
			Window window = this.dialog.getWindow();
			if (window != null) {
				// Window size
				Rect rectView = new Rect();
				// The visible display frame leaves out the system bars, so the minimum size
				// matches the usable area.
				window.getDecorView().getWindowVisibleDisplayFrame(rectView);
				
				// Layout 크기
				contentView.setMinimumWidth(rectView.width());
				contentView.setMinimumHeight(rectView.height());
				LinearLayout layerDialog_Touch_Main = contentView.findViewById(R.id.layerDialog_Touch_Main);
				// The inner grid layout gets the same minimum size as contentView.
				if (layerDialog_Touch_Main != null) {
					layerDialog_Touch_Main.setMinimumWidth(rectView.width());
					layerDialog_Touch_Main.setMinimumHeight(rectView.height());
				}
			}
		} catch (Exception e) {}
	}
	
}
