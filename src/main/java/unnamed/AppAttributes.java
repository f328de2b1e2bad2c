package unnamed;

import com.mivorio.dev241078.app226431.R;

/**
 * The app's own view attributes.
 */
public final class AppAttributes {
    public static final class Styleable {
        /** Index 0: insetForeground, the scrim drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
