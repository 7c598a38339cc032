package meeting;

import androidx.lifecycle.ViewModelStore;

/**
 * Implementers supply onResume3 and the ViewModelStore returned by getViewModelStore.
 */
public interface HostActivity {
    void onResume3();

    ViewModelStore getViewModelStore();
}
