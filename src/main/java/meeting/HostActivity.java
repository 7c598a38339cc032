package meeting;

import androidx.lifecycle.q0_2;

/**
 * Implementers supply onResume3 and the q0_2 returned by getViewModelStore.
 */
public interface HostActivity {
    void onResume3();

    q0_2 getViewModelStore();
}
