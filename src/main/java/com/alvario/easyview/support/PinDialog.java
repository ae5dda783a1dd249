/*
 * Drives a four-digit PIN keypad screen and the launch of that screen as an activity. showDialog
 * records the mode, registers a result callback and starts actPassDialog, while setupKeypad wires
 * the keypad inside that screen. Each fourth digit advances a small state machine: NEW verifies
 * the current PIN and moves to PASS_NEW, PASS_NEW records a first entry, and PASS_RE confirms it
 * and finishes with result 2301. CHECK, CHECK_EXIT and DEL verify against the stored PIN and
 * finish with 2300. All state (digits, savedPin, pinInput, mode) is static and shared by the
 * keypad and the result callback, which reads the new PIN through getPinInput.
 */
package com.alvario.easyview.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alvario.easyview.actPassDialog;
import com.alvario.easyview.o.R;

import java.util.ArrayList;
import java.util.List;

import app.book.nav.FileUtils;

public class PinDialog {

    public enum Mode {
        NEW(0), PASS_NEW(1), PASS_RE(2), DEL(3), CHECK(4), CHECK_EXIT(5);

        Mode(int value) {}
    }

    /**
     * One single-character string per entered digit; the keypad stops adding at four.
     */
    private static final List<String> digits = new ArrayList<>();
    /**
     * The first entry made in PASS_NEW, kept so PASS_RE can compare the confirmation against it.
     */
    private static String savedPin = "";
    /**
     * The confirmed new PIN after PASS_RE succeeds; showDialog's callback reads it to save the
     * password.
     */
    private static String pinInput = "";
    private static Mode mode = Mode.CHECK;

    public static String getEnteredPin() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.size(); i++) {
            sb.append(digits.get(i));
        }
        return sb.toString();
    }
    public static String getPinInput() { return pinInput; }
    public static Mode getMode() { return mode; }
    /**
     * Keeps the input only when FileUtils.filterDigits returns it unchanged and non-empty.
     * Anything else clears digits, and each kept character becomes its own entry.
     */
    public static void setDigits(String inValue) {
    	String intValue = FileUtils.filterDigits(inValue, false);
    	if (inValue.isEmpty() || intValue.isEmpty() || !inValue.equals(intValue)) {
	    	digits.clear();
    		return;
    	}
    	
		digits.clear();
		for (int i = 0; i < inValue.length(); i++) {
			digits.add(inValue.substring(i, i+1));
		}
    }

    /**
     * Resets the entry and installs all listeners. If the back button is missing, it returns
     * before setting mode, so the keypad stays unwired.
     */
    public static void setupKeypad(final View root, Mode initialMode) {
    	if (root == null) return;
		FileUtils.prepareView(root);
    	
    	digits.clear();
		pinInput = "";

    	final Button btnNum_Prev = root.findViewById(R.id.btnNum_Prev);

    	if (btnNum_Prev == null) return;
		mode = initialMode;
    	updatePrompts(root);

        // Makes the root clickable, so taps on empty areas are consumed by it.
        root.setOnClickListener(v -> { });

		// The back button is shown only in PASS_RE and restarts at NEW. updatePrompts turns NEW
		// into PASS_NEW when no PIN is stored. pinInput ends up empty because digits were cleared
		// just before.
		btnNum_Prev.setOnClickListener( v -> {
			FileUtils.setVisible(v, false);

			digits.clear();
			pinInput = getEnteredPin();

			mode = Mode.NEW;
			updatePrompts(root);
			updateDots(root);
		});

		// Appends the button's text as a digit; nothing is checked until the fourth digit arrives,
		// and then the current mode decides the outcome.
		View.OnClickListener digitListener = v -> {
            if (v instanceof Button) {
                String value = ((Button) v).getText().toString();
                if (digits.size() < 4) {
                    digits.add(value);
                    updateDots(root);

                    if (digits.size() == 4) {
                        if (mode == Mode.NEW) {
                        	String pin = getEnteredPin();
							// Changing the PIN starts by verifying the current stored PIN; a wrong
							// entry clears the input and stays in NEW.
							if (pin.equals(ViewerHelper.loadPassword(root.getContext()))) {
                            	digits.clear();
								pinInput = "";
                            	savedPin = "";
        						mode = Mode.PASS_NEW;
								updatePrompts(root);
                        	} else {
                        		FileUtils.showMessage(v.getContext(), R.string.msg_password_check_error);
                            	digits.clear();
								pinInput = "";
                            	savedPin = "";
								updateDots(root);
                        	}

						} else if (mode == Mode.PASS_NEW) {
							// The first new entry is held in savedPin and mirrored into pinInput
							// while the user re-enters it.
							savedPin = getEnteredPin();
                        	digits.clear();
							pinInput = savedPin;
    						mode = Mode.PASS_RE;
							updatePrompts(root);

						} else if (mode == Mode.PASS_RE) {
							String pin = getEnteredPin();
                        	// A match finishes with 2301, and the launcher's callback saves
                        	// getPinInput(). A mismatch clears only the entry and stays in
                        	// PASS_RE, so savedPin is kept.
                        	if (pin.equals(savedPin)) {
								pinInput = pin;
								((Activity)root.getContext()).setResult(2301);
								((Activity)root.getContext()).finish();
							} else {
							    FileUtils.showMessage(v.getContext(), R.string.msg_password_check_error);
					            digits.clear();
								pinInput = "";
                            	updateDots(root);
							}

                        } else if (mode == Mode.CHECK || mode == Mode.CHECK_EXIT || mode == Mode.DEL) {
                        	// All three verify the same way and finish with 2300; the launcher's
                        	// callback tells DEL apart by its own captured mode.
                        	String pin = getEnteredPin();
							if (pin.equals(ViewerHelper.loadPassword(root.getContext()))) {
                            	digits.clear();
								pinInput = "";
                            	savedPin = "";
								((Activity)root.getContext()).setResult(2300);
								((Activity)root.getContext()).finish();
                        	} else {
                        		FileUtils.showMessage(v.getContext(), R.string.msg_password_check_error);
                            	digits.clear();
								pinInput = "";
                            	savedPin = "";
								updateDots(root);
                        	}
						}
                    }
                }
            }
        };

        // Clears every entered digit, not just the last one.
        View.OnClickListener delListener = v -> {
			digits.clear();
			updateDots(root);
		};

        Button[] numButtons = new Button[] {
		    root.findViewById(R.id.btnNum_0),
		    root.findViewById(R.id.btnNum_1),
		    root.findViewById(R.id.btnNum_2),
		    root.findViewById(R.id.btnNum_3),
		    root.findViewById(R.id.btnNum_4),
		    root.findViewById(R.id.btnNum_5),
		    root.findViewById(R.id.btnNum_6),
		    root.findViewById(R.id.btnNum_7),
		    root.findViewById(R.id.btnNum_8),
			root.findViewById(R.id.btnNum_9)
        };
        // Wiring stops at the first missing digit button, leaving later buttons and the delete
        // button without listeners.
        for (Button numButton: numButtons) {
        	if (numButton == null) return;
			numButton.setOnClickListener(digitListener);
        }

        Button uiDeleteButton = root.findViewById(R.id.btnNum_Del);
        if (uiDeleteButton != null) uiDeleteButton.setOnClickListener(delListener);
	}
    
    /**
     * Opens the PIN activity. CHECK, CHECK_EXIT and DEL return early when no PIN is stored. If
     * context is not a ComponentActivity, the launch is skipped but onPassDialogOpened still
     * runs. The result callback goes through the activity's result registry, which accepts it
     * at click time.
     */
    public static void showDialog(final Context context, Mode mode){
        if (context == null) return;

        try {
            String pass = ViewerHelper.loadPassword(context);
            if (pass.isEmpty() && (mode == Mode.CHECK || mode == Mode.CHECK_EXIT || mode == Mode.DEL)) {
                return;
            }

            PinDialog.mode = mode;
            Intent i = new Intent(context, actPassDialog.class);
            final Mode finalMode = mode;
            try {
                // The callback maps result codes to effects. 2300 deletes the permission file for
                // DEL and otherwise passes 2300 to setPassResult. 2301 saves the new PIN. Any
                // other code reports 2402 only for CHECK_EXIT.
                ActivityResultLauncher<Intent> clb = ((ComponentActivity) context).getActivityResultRegistry().register(
                        "pin_dialog", new ActivityResultContracts.StartActivityForResult(),
                            result -> {
                                try {
                                    int resultCode = result.getResultCode();
                                    if (resultCode == 2300) {
                                        if (finalMode == Mode.DEL) {
                                            ViewerHelper.deletePermFile();
                                            FileUtils.showMessage(context, R.string.msg_password_del_ok);
                                        } else {
                                            ViewerHelper.setPassResult(2300);
                                        }

                                    } else if (resultCode == 2301) {
                                        ViewerHelper.savePassword(getPinInput());
                                        FileUtils.showMessage(context, R.string.msg_password_reg_ok);

                                    } else {
                                        if (finalMode == Mode.CHECK_EXIT) {
                                            ViewerHelper.setPassResult(2402);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            });
                if(clb!=null)clb.launch(i);
            } catch (Exception e) {
            }
			// Runs even when the cast or the launch threw, since that failure is caught just
			// above.
			ViewerHelper.onPassDialogOpened(context);

        } catch (Exception e) {
        }
    }

    /**
     * Also refreshes the dots. NEW with no stored PIN becomes PASS_NEW, since there is nothing to
     * verify; DEL with no stored PIN returns and leaves the prompts as they were. savedPin is
     * cleared in every mode except PASS_RE, which still needs the first entry.
     */
    private static void updatePrompts(final View root) {
    	if (root == null) return;

		updateDots(root);

		//パスワードなし時の処理
		String pass = ViewerHelper.loadPassword(root.getContext());
		if (mode == Mode.NEW) {
			if (pass == null || pass.isEmpty()) mode = Mode.PASS_NEW;
		} else if (mode == Mode.DEL) {
			if (pass == null || pass.isEmpty()) {
				return;
			}
		}

    	final Button btnNum_Prev = root.findViewById(R.id.btnNum_Prev);
		if (btnNum_Prev == null) return;
    	FileUtils.setVisible(btnNum_Prev, false);

	    if (mode == Mode.CHECK || mode == Mode.CHECK_EXIT) {
	 		savedPin = "";
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req);
            
        } else if (mode == Mode.DEL) {
	 		savedPin = "";
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Title), R.string.password_del);
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);
        
		} else if (mode == Mode.NEW) {
	 		savedPin = "";
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);

		} else if (mode == Mode.PASS_NEW) {
	 		savedPin = "";
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_new);
            
        } else if (mode == Mode.PASS_RE) {
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            FileUtils.setText(root.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_re);
        	FileUtils.setVisible(btnNum_Prev, true);
        }
	}

    /**
     * Needs all four dot views, or nothing changes. For example, two digits give "*", "*", "", "".
     */
    public static void updateDots(View root) {
    	if (root == null) return;

        TextView txtDot1 = root.findViewById(R.id.txtPass1);
        TextView txtDot2 = root.findViewById(R.id.txtPass2);
        TextView txtDot3 = root.findViewById(R.id.txtPass3);
        TextView txtDot4 = root.findViewById(R.id.txtPass4);

        if (txtDot1 == null || txtDot2 == null || txtDot3 == null || txtDot4 == null) return;

        TextView[] dots = new TextView[] {txtDot1, txtDot2, txtDot3, txtDot4};
        
		for (int i=0; i < digits.size() && i<4; i++) {
            dots[i].setText("*");
        }
		// When four or more digits are held, this loop does not run and all four dots show "*".
		for (int i=digits.size(); i < 4; i++) {
            dots[i].setText("");
        }
    }
}
