/*
 * Forwards every window-insets callback to the owning actViewImage and returns the same insets
 * object unchanged, so nothing is consumed here.
 */
package com.alvario.easyview;

import android.view.View;
import android.view.WindowInsets;

// actViewImage의 window insets 처리
public final class ImageInsetsListener implements View.OnApplyWindowInsetsListener {
  public final actViewImage owner;

  public ImageInsetsListener(actViewImage owner) {
    this.owner = owner;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    owner.onApplyInsets(view, windowInsets);
    return windowInsets;
  }
}
