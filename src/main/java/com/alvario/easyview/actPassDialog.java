package com.alvario.easyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.support.AnalyticsLogger;
import com.alvario.easyview.support.Colors;
import com.alvario.easyview.support.PinDialog;
import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.res.R;

import app.book.nav.FileUtils;

/**
 * Hosts the PIN entry layout. onCreate sets RESULT_CANCELED, so finishing without a later
 * setResult reports a cancel.
 */
public class actPassDialog extends AppCompatActivity {
	
	/**
	 * Returns what FileUtils.hideView gives for the touch layer; onKeyDown treats true as the back
	 * key being used up.
	 */
	private boolean isLayerTouched() {
		// Layer 터치 연동
		View layerDialog_Touch = findViewById(R.id.layerDialog_Touch);
		return FileUtils.hideView(layerDialog_Touch);
	}
	
	private void setupPassInput(Bundle savedInstanceState) {
		// 보기 옵션 설정
		ViewerHelper.refreshTheme(this);
		// 테마 설정
		applyTheme(true);
		
		try {
			// Pin Dialog
			View layoutPassDialog = findViewById(R.id.layoutPassDialog);
			// Must run after setContentView, otherwise the layout lookup finds nothing.
			PinDialog.setupKeypad(layoutPassDialog, PinDialog.getMode());
			// 화면전환시 입력값 유지
			if (savedInstanceState != null) {
				// 이전 입력값
				PinDialog.setDigits(savedInstanceState.getString("cur_pass_input", ""));
				PinDialog.updateDots(layoutPassDialog);
			}
		} catch (Exception e) {}
	}

	private void applyTheme(boolean actionBar) {
		ThemeHelper.applyTheme(this, actionBar);
		// A value of 0 or below means no background resource, and the window background is left
		// unchanged.
		if (Colors.backgroundResId > 0) {
			getWindow().setBackgroundDrawableResource(Colors.backgroundResId);
		}
		// White text on the dark themes; ThemeHelper turns it black on light and pink.
		ThemeHelper.setTextColorsByIds(this, R.color.color_white, R.id.txtDialog_Pass_Title, R.id.txtDialog_Pass_Msg);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// 액티비티 기본 이벤트 시작

	@Override
	@SuppressLint("SetTextI18n")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// focus 문제 보완 (화면덮기 금지)
		ViewerHelper.preventScreenOverlay(this);
		// Action bar 및 전체화면 설정
		ViewerHelper.applyFullScreenMode(this, ViewerHelper.getFullScreen(), false);
		// 화면 크기 최적화
		ViewerHelper.optimizeScreenSize(this);

		// Layout 설정
		setContentView(R.layout.activity_dialog_pass);
		
		// 분석 도구 시작
		AnalyticsLogger.start(this);

		// Pin 입력 초기화
		setupPassInput(savedInstanceState);

		// 취소값
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Layer 터치 연동
			if (isLayerTouched()) return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// 파일정보 추출 작업 중단
		FileUtils.stopFileInfoTask();
		// 자동 넘김 중단
		ViewerHelper.stopAutoScroll(this);
		// Drop down menu 닫기
		BaseDialog.dismissCurrent();

		// Running tasks are stopped before super.onPause.
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 보기 옵션 설정
		ViewerHelper.refreshTheme(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 화면전환시 입력값 유지
		if (outState != null) {
			// 이전 입력값
			outState.putString("cur_pass_input", PinDialog.getEnteredPin());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on both focus gain and focus loss; only onWindowFocused depends on hasFocus.
		ViewerHelper.optimizeScreenSize(this);
		if (hasFocus) {
			ViewerHelper.applyDefaultTheme(this);
		}
	}
	
}
