// Stand-in for linc.com.amplituda.callback.AmplitudaErrorListener (the Amplituda library, published
// only outside Maven Central).
package linc.com.amplituda.callback;

import linc.com.amplituda.exceptions.AmplitudaException;

public interface AmplitudaErrorListener {
    void onError(AmplitudaException exception);
}
