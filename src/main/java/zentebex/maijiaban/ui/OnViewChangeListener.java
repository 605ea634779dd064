/*
 * Callback taking a single int, implemented by WelcomeActivity.
 */
package zentebex.maijiaban.ui;

public interface OnViewChangeListener {
	public abstract void OnViewChange(int view);
}
