// Stand-in for linc.com.amplituda.callback.AmplitudaSuccessListener (the Amplituda library, published
// only outside Maven Central).
package linc.com.amplituda.callback;

import linc.com.amplituda.AmplitudaResult;

public interface AmplitudaSuccessListener<T> {
    void onSuccess(AmplitudaResult<T> result);
}
