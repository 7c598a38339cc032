/*
 * Callbacks a fragment host provides: three control flags, a message, retry and dismiss.
 */
package meeting;

public interface FragmentHost {
    void setControls(boolean first, boolean second, boolean third);

    void showMessage(String message);

    void onRetry();

    void onDismiss();
}
