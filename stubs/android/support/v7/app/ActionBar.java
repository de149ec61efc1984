/*
 * Stand-in for the support library's ActionBar, under the short names this app calls, on the
 * framework action bar that the activity's toolbar provides.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Makes the home button clickable. */
    public void b() {
        bar.setHomeButtonEnabled(true);
    }

    /** Shows or hides the home icon. */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows or hides the up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Sets the title from a string resource. */
    public void a(int titleId) {
        bar.setTitle(titleId);
    }
}
