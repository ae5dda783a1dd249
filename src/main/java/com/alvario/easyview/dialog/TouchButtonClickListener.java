/*
 * Holds one grid button's position, the touch config and the button view, and forwards a click to
 * TouchDialog.onTouchButtonClick with them. TouchDialog creates one of these for each button it
 * finds in its 3×3 loop, and all of them share the same buttons array.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.Button;

import app.book.nav.FileFormat;

// 개별 Button에 할당된 Click Listener
public final class TouchButtonClickListener implements View.OnClickListener {
  public final TouchDialog owner;

  // button 위치 정보
  public final TouchDialog.TouchCell[][] buttons;
  /**
   * row and column index into buttons, each from 0 to 2 as TouchDialog builds them.
   */
  public final int row;
  public final int column;

  // 터치 설정 정보
  public final FileFormat touchConfig;

  // 버튼
  public final Button button;

  public TouchButtonClickListener(TouchDialog owner, TouchDialog.TouchCell[][] buttons, int row, int column, FileFormat touchConfig, Button button) {
    this.owner = owner;

    this.buttons = buttons;
    this.row = row;
    this.column = column;
    this.touchConfig = touchConfig;
    this.button = button;
  }

  @Override
  public final void onClick(View view) {
    owner.onTouchButtonClick(buttons, row, column, touchConfig, button, view);
  }
}
