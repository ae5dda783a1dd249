/*
 * Shows the file-list options: a sort choice among up to six radio buttons, a file-system checkbox
 * and a find text. It reports them to a FileSortListener. The constructor seeds sortIndex and
 * fileSys from its arguments and fills the find box from the static findText, so the last search
 * carries over to later instances. Radio and checkbox changes only update fields, and nothing is
 * reported until OK, which passes sortIndex, fileSys and getFindText(). The negative button and
 * cancel report onCancel, the reset button reports onReset, and the close button only dismisses.
 */
package com.alvario.easyview.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvario.easyview.res.R;

import java.util.List;

import app.book.nav.FileUtils;

public class FileSortDialog extends BaseDialog {
	
	// Listener
	public interface FileSortListener {
		
		/**
		 * sort is a position in the rgFileSort_ID order, and loadFS is the checkbox state.
		 */
		boolean onConfirm(FileSortDialog dialog, int sort, boolean loadFS, String findText);
		void onCancel(FileSortDialog dialog);
		/**
		 * Called after the find box has been cleared.
		 */
		boolean onReset(FileSortDialog dialog);
		
	}
	
	private final FileSortListener listener;
	
	// Theme
	private static final BaseDialog.Style theme = BaseDialog.Style.DARK;

	// 이전 설정값
	private static String findText = "";

	// 초기값
	private int sortIndex = 0;
	private boolean fileSys = false;
	private boolean menuVisible = true;
	
	// 생성자
	public FileSortDialog(Context context, boolean menuVisible, int sort, boolean loadFS, FileSortListener listener) {
		super(context, R.layout.dialog_option_file_sort, R.id.layoutBannerMain, theme, false);

		this.listener = listener;

		// 초기값
		this.menuVisible = menuVisible;
		this.sortIndex = sort;
		this.fileSys = loadFS;
		
		// 메뉴 설정
		LinearLayout layoutMenu = contentView.findViewById(R.id.layoutMenu);
		if (layoutMenu != null) {
			if (this.menuVisible) {
				// 메뉴 표시
				FileUtils.showView(layoutMenu);
			} else {
				// 메뉴 숨김
				FileUtils.hideView(layoutMenu);
			}
		}
		
		// Find text 설정
		final EditText edFileSort_FindText = contentView.findViewById(R.id.edFileSort_FindText);
		if (edFileSort_FindText != null) {
			// 표시
			edFileSort_FindText.setText(findText);
			// Focus goes to the find box so the keyboard can open on it; setShowSoftInputOnFocus
			// needs API 21, hence the version check below.
			edFileSort_FindText.requestFocus();
			
			// 포커스 시 키보드 표시
			if (Build.VERSION.SDK_INT >= 21) {
				edFileSort_FindText.setShowSoftInputOnFocus(true);
			}
		}
		// Find text reset
		Button btnFileSort_FindText_Reset = contentView.findViewById(R.id.btnFileSort_FindText_Reset);
		if (btnFileSort_FindText_Reset != null) {
			btnFileSort_FindText_Reset.setOnClickListener(view -> onResetFind(edFileSort_FindText, view));
		}
		
		// 정렬방법 radio button group 설정
		List<String> arrSort = FileUtils.getStringList(context, R.array.arrFileSort);
		final RadioGroup rgFileSort = contentView.findViewById(R.id.rgFileSort);
		final int[] rgFileSort_ID = {R.id.rgFileSort_name, R.id.rgFileSort_name_folder, R.id.rgFileSort_date, R.id.rgFileSort_date_folder, R.id.rgFileSort_size, R.id.rgFileSort_size_folder};
		// The loop stops at the shorter of arrFileSort and the six ids, so extra strings are
		// ignored. If sort falls outside the shown range, no button starts checked.
		for (int i = 0; i < arrSort.size() && i < rgFileSort_ID.length; i++) {
			RadioButton rgFileSort_curr = contentView.findViewById(rgFileSort_ID[i]);
			if (rgFileSort_curr != null) {
				// option type list 표시
				String displayText = arrSort.get(i);
				rgFileSort_curr.setText(displayText);
				FileUtils.showView(rgFileSort_curr);
				// 현재값
				if (i == this.sortIndex) {
					// The radio group's change listener is attached only after this loop, so this
					// initial check does not rewrite sortIndex.
					rgFileSort_curr.setChecked(true);
				}
			}
		}
		// 정렬방법 radio group 변경 event
		rgFileSort.setOnCheckedChangeListener((group, checkedId) -> onSortChecked(rgFileSort_ID, group, checkedId));
		
		// 파일시스템 읽기
		CheckBox chkFileSort_FileSys = contentView.findViewById(R.id.chkFileSort_FileSys);
		if (chkFileSort_FileSys != null) {
			// The checkbox is seeded before its listener is attached.
			chkFileSort_FileSys.setChecked(this.fileSys);
			chkFileSort_FileSys.setOnCheckedChangeListener((compoundButton, checked) -> onFileSysChecked(compoundButton, checked));
		}

		// alert dialog
		dialog = getBuilder()
				// 확인 버튼
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onPositive(dialog, which))
				// 취소 버튼
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegative(dialog, which))
				.setOnCancelListener(dialogInterface -> onCancelled(dialogInterface))
				.create();
		
		// Layout
		dialog.setView(contentView);

		// 닫기 버튼이 있을 경우
		ImageButton btnFolderListClose = contentView.findViewById(R.id.btnFolderListClose);
		if (btnFolderListClose != null) {
			btnFolderListClose.setOnClickListener(view -> onCloseClick(view));
		}
	}
	
	// Positive touch listener
	private void onPositive(DialogInterface dialog, int which) {
		try {
			// getFindText() also refreshes the static findText, so the next dialog opens with this
			// text.
			if (listener != null) listener.onConfirm(FileSortDialog.this, sortIndex, fileSys, getFindText());
		} catch (Exception e) {}
	}
	
	// Negative touch listener
	private void onNegative(DialogInterface dialog, int which) {
		try {
			// The negative button and a cancel both report onCancel, so the listener sees one
			// outcome for either.
			if (listener != null) listener.onCancel(FileSortDialog.this);
		} catch (Exception e) {}
	}
	
	// Cancel listener
	private void onCancelled(DialogInterface dialog) {
		try {
			if (listener != null) listener.onCancel(FileSortDialog.this);
		} catch (Exception e) {}
	}

	// 닫기 button click listener
	private void onCloseClick(View view) {
		try {
			// dismiss() does not fire the cancel listener, so closing this way reports nothing to
			// FileSortListener.
			dialog.dismiss();
		} catch (Exception e) {}
	}
	
	// 검색어 초기화 event
	private void onResetFind(EditText edFileSort_FindText, View view) {
		try {
			// Clearing the box leaves the static findText alone until getFindText or setFindText
			// reads the view back.
			if (edFileSort_FindText == null) return;
			// 해제
			edFileSort_FindText.setText("");
			// 초기화 알림
			if (listener != null) listener.onReset(FileSortDialog.this);
		} catch (Exception e) {}
	}
	
	// 정렬방법 변경 event
	private void onSortChecked(int[] rgFileSort_ID, RadioGroup group, int checkedId) {
		try {
			// Maps the checked view id back to its position; for example, checking rgFileSort_date
			// sets sortIndex to 2. An id not in the list, such as -1 when the group is cleared,
			// leaves sortIndex unchanged.
			for (int i = 0; i < rgFileSort_ID.length; i++) {
				if (checkedId == rgFileSort_ID[i]) {
					sortIndex = i;
					break;
				}
			}
		} catch (Exception e) {}
	}
	
	// 파일 시스템 읽기 변경 event
	private void onFileSysChecked(CompoundButton compoundButton, boolean checked) {
		// Only stored here; the value is reported when OK is pressed.
		fileSys = checked;
	}

	// edFileSort_FindText 설정
	public void setFindText(String findTextInput) {
		// If the find box is missing, findText keeps its previous value.
		try {
			EditText edFileSort_FindText = contentView.findViewById(R.id.edFileSort_FindText);
			if (edFileSort_FindText != null) {
				// findText is read back from the view instead of copying the argument, so it
				// matches what the EditText holds.
				edFileSort_FindText.setText(findTextInput);
				// Save text
				findText = edFileSort_FindText.getText().toString();
			}
		} catch (Exception e) {}
	}

	// edFileSort_FindText 입력값
	public String getFindText() {
		try {
			EditText edFileSort_FindText = contentView.findViewById(R.id.edFileSort_FindText);
			if (edFileSort_FindText != null) {
				// Save text
				findText = edFileSort_FindText.getText().toString();
			}
			// When the view is absent this returns the cached static text from an earlier call or
			// dialog.
			return findText;
		} catch (Exception e) {
			// Any failure yields an empty string rather than null.
			return "";
		}
	}
	
}
