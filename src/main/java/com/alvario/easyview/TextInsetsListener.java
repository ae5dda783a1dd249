/*
 * Forwards every window-insets callback to the owning actViewText's onWindowInsets and returns the
 * insets exactly as received.
 */
package com.alvario.easyview;

import android.view.View;
import android.view.WindowInsets;

// actViewText의 window insets 처리
public final class TextInsetsListener implements View.OnApplyWindowInsetsListener {
  public final actViewText owner;

  public TextInsetsListener(actViewText owner) {
    this.owner = owner;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    owner.onWindowInsets(view, windowInsets);
    return windowInsets;
  }
}
