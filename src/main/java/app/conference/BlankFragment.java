package app.conference;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class BlankFragment extends Fragment {

    /**
     * The system recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public BlankFragment() {
        // Required empty public constructor
    }

}
