package cloud.torviria.yusufkalo;

/**
 * The styleable attribute arrays that the app's custom views read.
 */
final class StyleResources {
  private StyleResources() {
  }

  static final class Styleable {
    /** Shared by the three scrim layouts; index 0 is the scrim drawable. */
    static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

    private Styleable() {
    }
  }
}
