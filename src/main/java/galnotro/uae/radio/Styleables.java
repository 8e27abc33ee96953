package galnotro.uae.radio;

/**
 * The custom views' attributes.
 */
final class Styleables {
	private Styleables() {
	}

	static final class Styleable {
		// animationDuration, at index 0
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
