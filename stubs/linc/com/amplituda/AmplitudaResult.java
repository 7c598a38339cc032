// Stand-in for linc.com.amplituda.AmplitudaResult (the Amplituda library, published only outside Maven
// Central): the amplitudes read from one audio source.
package linc.com.amplituda;

import java.util.ArrayList;
import java.util.List;

public class AmplitudaResult<T> {

    private final T audioSource;
    private final List<Integer> amplitudes;

    AmplitudaResult(T audioSource, List<Integer> amplitudes) {
        this.audioSource = audioSource;
        this.amplitudes = amplitudes;
    }

    public T getAudioSource() {
        return audioSource;
    }

    /** A fresh, modifiable copy on each call. */
    public List<Integer> amplitudesAsList() {
        return new ArrayList<>(amplitudes);
    }
}
