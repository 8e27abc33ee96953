/*
 * A LinearLayout that reads an animationDuration attribute, defaulting to 300, loads the fade
 * animation, and uses a listener that sets the panel to GONE when an animation ends.
 */
package galnotro.uae.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel with a configurable animation, hidden once its animation has ended.
 */
public class SlidingPanel extends LinearLayout {
	private int animationDuration;
	private boolean isOpen;
	private Animation animation;

	// Hide the panel once the animation has ended
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) { }

		@Override
		public final void onAnimationStart(Animation animation) { }
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Obtain custom attributes
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
		  R.styleable.SlidingPanel, 0, 0);
		// set instance values
		animationDuration = attributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// A TypedArray must be recycled after its values are read and not used again afterwards.
		attributes.recycle();
		// The listener is not attached to this animation here; it hides the panel only for an
		// animation it is set on.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// currently hidden
		isOpen = false;
	}

	/**
	 * Carries one int after the base view state; the constructor must read fields in the same
	 * order writeToParcel writes them.
	 */
	static class SavedState extends View.BaseSavedState {
		int value;

		SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Android uses CREATOR to rebuild SavedState objects from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
