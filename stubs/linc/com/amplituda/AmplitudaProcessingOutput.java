// Stand-in for linc.com.amplituda.AmplitudaProcessingOutput (the Amplituda library, published only
// outside Maven Central): the outcome of processing, read at once or through callbacks.
package linc.com.amplituda;

import linc.com.amplituda.callback.AmplitudaErrorListener;
import linc.com.amplituda.callback.AmplitudaSuccessListener;
import linc.com.amplituda.exceptions.AmplitudaException;

public class AmplitudaProcessingOutput<T> {

    private final AmplitudaResult<T> result;
    private final AmplitudaException error;

    AmplitudaProcessingOutput(AmplitudaResult<T> result, AmplitudaException error) {
        this.result = result;
        this.error = error;
    }

    /** The result; throws when processing failed. */
    public AmplitudaResult<T> get() {
        if (error != null) {
            throw new UnsupportedOperationException(error.getMessage(), error);
        }
        return result;
    }

    public void get(AmplitudaSuccessListener<T> onSuccess, AmplitudaErrorListener onError) {
        if (error != null) {
            if (onError != null) onError.onError(error);
        } else if (onSuccess != null) {
            onSuccess.onSuccess(result);
        }
    }
}
