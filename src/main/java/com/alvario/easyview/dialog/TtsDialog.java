/*
 * Presents text-to-speech settings and leaves every change, and how it is shown, to a TtsListener.
 * The settings are speed, pitch, maximum delay, stopping during calls and an auto-stop timer. The
 * constructor calls the listener once per setting with a neutral argument (delta 0, -1, or reset
 * true) so it can fill in the current values. It then attaches click handlers that send fixed
 * steps of 5 or menu indexes. Only the call-stop check mark is kept in the dialog's own view
 * state; the listener holds the other values.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvario.easyview.support.ThemeHelper;
import com.alvario.easyview.support.ViewerHelper;
import com.alvario.easyview.res.R;

import app.book.nav.FileUtils;

/** TTS dialog */
public class TtsDialog extends BaseDialog {
	
	// Listener
	public interface TtsListener {
		
		/**
		 * delta is 0 for a display refresh, or -5 / +5 from the buttons.
		 */
		boolean onSpeedChanged(TtsDialog dialog, TextView txtTTS_Speed, int delta);
		boolean onPitchChanged(TtsDialog dialog, TextView txtTTS_Pitch, int delta);
		/**
		 * delay is -1 to refresh the display; otherwise it is the number parsed from the chosen
		 * arrTTS_DelayTime item, and 0 for the first item.
		 */
		boolean onDelayChanged(TtsDialog dialog, TextView txtOptTTS_DelayTime, int delay);
		boolean onTelStopToggled(TtsDialog dialog, boolean telStop);
		/**
		 * set is -1 to refresh the display; otherwise it is the arrTTS_AutoStop index picked.
		 */
		boolean onAutoStopChanged(TtsDialog dialog, TextView txtTTS_AutoStop, int set);
		/**
		 * reset is true for the initial display call and false when the user taps the timer
		 * button.
		 */
		boolean onTimerStarted(TtsDialog dialog, Button txtTTS_TimerStart, boolean reset);
		void onCancel(TtsDialog dialog);
		
	}

	// Theme
	private static final BaseDialog.Style theme = BaseDialog.Style.DARK;
	
	// 설정 변화 Listener
	private final TtsListener listener;

	// 생성자
	@SuppressLint("InflateParams")
	public TtsDialog(Context context, boolean telStop, TtsListener listener) {
		super(context, R.layout.dialog_option_tts, 0, theme, true);
		
		// Listener
		this.listener = listener;

		// 속도
		final TextView txtTTS_Speed = contentView.findViewById(R.id.txtTTS_Speed);
		// This refresh runs even if txtTTS_Speed was not found, in which case the listener
		// receives a null view.
		if (listener != null) {
			// 표시 갱신
			listener.onSpeedChanged(TtsDialog.this, txtTTS_Speed, 0);
		}
		
		// 속도 감소
		ImageButton btnOptTTS_SpeedDec = contentView.findViewById(R.id.btnOptTTS_SpeedDec);
		if (btnOptTTS_SpeedDec != null) {
			btnOptTTS_SpeedDec.setOnClickListener(view -> onSpeedDec(txtTTS_Speed, view));
		}
		// 속도 증가
		ImageButton btnOptTTS_SpeedInc = contentView.findViewById(R.id.btnOptTTS_SpeedInc);
		if (btnOptTTS_SpeedInc != null) {
			btnOptTTS_SpeedInc.setOnClickListener(view -> onSpeedInc(txtTTS_Speed, view));
		}

		// 음높이
		final TextView txtTTS_Pitch = contentView.findViewById(R.id.txtTTS_Pitch);
		// 음높이 감소
		ImageButton btnOptTTS_PitchDec = contentView.findViewById(R.id.btnOptTTS_PitchDec);
		// The pitch refresh depends on each button being present, so with both buttons it runs
		// twice, each time with delta 0.
		if (btnOptTTS_PitchDec != null) {
			if (listener != null) {
				// 표시 갱신
				listener.onPitchChanged(TtsDialog.this, txtTTS_Pitch, 0);
			}
			btnOptTTS_PitchDec.setOnClickListener(view -> onPitchDec(txtTTS_Pitch, view));
		}
		// 음높이 증가
		ImageButton btnOptTTS_PitchInc = contentView.findViewById(R.id.btnOptTTS_PitchInc);
		if (btnOptTTS_PitchInc != null) {
			if (listener != null) {
				// 표시 갱신
				listener.onPitchChanged(TtsDialog.this, txtTTS_Pitch, 0);
			}
			btnOptTTS_PitchInc.setOnClickListener(view -> onPitchInc(txtTTS_Pitch, view));
		}

		// 최대 Delay 시간
		final TextView txtOptTTS_DelayName = contentView.findViewById(R.id.txtOptTTS_DelayName);
		final TextView txtOptTTS_DelayTime = contentView.findViewById(R.id.txtOptTTS_DelayTime);
		// The label and the value both respond to clicks, but only when both views exist.
		if (txtOptTTS_DelayName != null && txtOptTTS_DelayTime != null) {
			// 현재값
			if (listener != null) {
				// 표시 갱신
				listener.onDelayChanged(TtsDialog.this, txtOptTTS_DelayTime, -1);
			}
			// Click
			View.OnClickListener onClickListener = (View.OnClickListener) view -> showDelayMenu(txtOptTTS_DelayTime, view);
			// One listener instance is shared by both views.
			txtOptTTS_DelayTime.setOnClickListener(onClickListener);
			txtOptTTS_DelayName.setOnClickListener(onClickListener);
		}

		// 전화 연결중 중지
		final CheckedTextView chkOptTTS_TelStop = contentView.findViewById(R.id.chkOptTTS_TelStop);
		if (chkOptTTS_TelStop != null) {
			chkOptTTS_TelStop.setChecked(telStop);
			// CheckedTextView does not toggle itself on click, so toggleTelStop flips it.
			chkOptTTS_TelStop.setOnClickListener(view -> toggleTelStop(chkOptTTS_TelStop, view));
		}

		// 자동 종료
		final TextView txtTTS_AutoStop = contentView.findViewById(R.id.txtTTS_AutoStop);
		if (txtTTS_AutoStop != null) {
			if (listener != null) {
				// 표시 갱신
				listener.onAutoStopChanged(TtsDialog.this, txtTTS_AutoStop, -1);
			}
			txtTTS_AutoStop.setOnClickListener(view -> showAutoStopMenu(txtTTS_AutoStop, view));
		}

		// 자동 종료 Timer 재시작
		final Button txtTTS_TimerStart = contentView.findViewById(R.id.txtTTS_TimerStart);
		if (txtTTS_TimerStart != null) {
			if (listener != null) {
				// 표시 갱신
				listener.onTimerStarted(TtsDialog.this, txtTTS_TimerStart, true);
			}
			txtTTS_TimerStart.setOnClickListener(view -> onTimerStart(txtTTS_TimerStart, view));
		}

		// alert dialog
		dialog = getBuilder()
				// 취소 버튼
				.setOnCancelListener(dialogInterface -> onCancelled(dialogInterface))
				.create();
		
		// Layout
		dialog.setView(contentView);
	}

	// 최대 Delay 시간 메뉴 표시
	private void showDelayMenu(TextView txtOptTTS_DelayTime, View v) {
		// Without a listener the menu never opens, so onDelayPicked can call the listener
		// directly.
		try {
			// 최대 Delay 시간 메뉴 초기화
			if (listener == null) return;
			AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());
			builder.setItems(R.array.arrTTS_DelayTime, (dialog, which) -> onDelayPicked(txtOptTTS_DelayTime, dialog, which));
			ThemeHelper.applyDialogBackground(builder);
		} catch (Exception e) {}
	}
	
	// Click 최대 Delay 시간 listener
	private void onDelayPicked(TextView txtOptTTS_DelayTime, DialogInterface dialog, int which) {
		try {
			// nDelayTime falls back to 0 if reading or parsing fails, and the listener is still
			// called with that 0.
			int nDelayTime = 0;
			try {
				// Menu Item
				String strTTS_DelayTime = "0";
				// Index 0 means zero delay and its text is not read; other items are parsed from
				// their string.
				if (which > 0) {
					strTTS_DelayTime = FileUtils.getArrayItem(contentView.getContext(), R.array.arrTTS_DelayTime, which);
				}
				// If the extracted text cannot be parsed, parseInt throws and nDelayTime stays 0.
				nDelayTime = Integer.parseInt(FileUtils.extractNumber(strTTS_DelayTime));
			} catch (Exception e) {}
			// Delay 설정 변경
			listener.onDelayChanged(TtsDialog.this, txtOptTTS_DelayTime, nDelayTime);
		} catch (Exception e) {}

		// Drop down 닫기
		dialog.dismiss();
	}
	
	// 전화 연결중 중지 toggle
	private void toggleTelStop(CheckedTextView chkOptTTS_TelStop, View v) {
		try {
			// The state is flipped first and the new value reported afterwards, so the listener
			// sees what is now shown.
			boolean telStop = !chkOptTTS_TelStop.isChecked();
			chkOptTTS_TelStop.setChecked(telStop);
			
			// Listener
			if (listener != null) {
				listener.onTelStopToggled(TtsDialog.this, telStop);
			}
		} catch (Exception e) {}
	}

	// 자동 종료 메뉴 표시
	private void showAutoStopMenu(TextView txtTTS_AutoStop, View v) {
		// 자동 종료 Timer 메뉴 초기화
		if (listener == null) return;
		
		AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());
		// The current auto-stop option, from ViewerHelper.getTtsAutoStop().getIndex(), is
		// preselected.
		builder.setSingleChoiceItems(R.array.arrTTS_AutoStop, ViewerHelper.getTtsAutoStop().getIndex(),
			(dialog, which) -> onAutoStopPicked(txtTTS_AutoStop, dialog, which));
		ThemeHelper.applyDialogBackground(builder);
	}
	
	// 자동 종료 Timer 메뉴 선택과 Click listener
	private void onAutoStopPicked(TextView txtTTS_AutoStop, DialogInterface dialog, int which) {
		try {
			// Auto stop 설정
			if (listener != null) {
				// Unlike onDelayPicked, this handler does not dismiss the menu after a pick.
				listener.onAutoStopChanged(TtsDialog.this, txtTTS_AutoStop, which);
			}
		} catch (Exception e) {}
	}
	
	// 자동 종료 Timer 시작/재시작 Click listener
	private void onTimerStart(Button txtTTS_TimerStart, View v) {
		try {
			// Auto stop Timer 재시작
			if (listener != null) {
				// false marks a restart the user asked for, unlike the constructor's display call,
				// which passes true.
				listener.onTimerStarted(TtsDialog.this, txtTTS_TimerStart, false);
			}
		} catch (Exception e) {}
	}
	
	// 속도 감소 click listener
	private void onSpeedDec(TextView txtTTS_Speed, View view) {
		try {
			// Speed moves in steps of 5; the listener works out and shows the result.
			if (listener != null) {
				// 표시 갱신
				listener.onSpeedChanged(TtsDialog.this, txtTTS_Speed, -5);
			}
		} catch (Exception e) {}
	}
	
	// 속도 증가 click listener
	private void onSpeedInc(TextView txtTTS_Speed, View view) {
		try {
			// Same as onSpeedDec with a step of +5.
			if (listener != null) {
				// 표시 갱신
				listener.onSpeedChanged(TtsDialog.this, txtTTS_Speed, 5);
			}
		} catch (Exception e) {}
	}
	
	// Cancel listener
	private void onCancelled(DialogInterface dialog) {
		try {
			// Runs when the dialog is cancelled, for example by the back key.
			if (listener != null) listener.onCancel(TtsDialog.this);
		} catch (Exception e) {}
	}
	
	// 음높이 감소 click listener
	private void onPitchDec(TextView txtTTS_Pitch, View view) {
		try {
			// Pitch moves in steps of 5, like speed.
			if (listener != null) {
				// 표시 갱신
				listener.onPitchChanged(TtsDialog.this, txtTTS_Pitch, -5);
			}
		} catch (Exception e) {}
	}
	
	// 음높이 증가 click listener
	private void onPitchInc(TextView txtTTS_Pitch, View view) {
		try {
			// Same as onPitchDec with a step of +5.
			if (listener != null) {
				// 표시 갱신
				listener.onPitchChanged(TtsDialog.this, txtTTS_Pitch, 5);
			}
		} catch (Exception e) {}
	}
	
}
