/*
 * A TextView that always reports focus and passes on only focus gains, so marquee text keeps
 * scrolling when another view or window takes focus.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect rect) {
    // Focus-loss events are dropped, so TextView never runs its handling for losing focus.
    if (focused) { super.onFocusChanged(focused, direction, rect); }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused){ super.onWindowFocusChanged(focused); }
  }

  @Override
  public boolean isFocused() {
    // always report focus, so the text keeps scrolling
    return true;
  }
}
