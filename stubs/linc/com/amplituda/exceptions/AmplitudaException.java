// Stand-in for linc.com.amplituda.exceptions.AmplitudaException (the Amplituda library, published only
// outside Maven Central): the error that processing an audio file reports.
package linc.com.amplituda.exceptions;

public class AmplitudaException extends Exception {
    public AmplitudaException(String message, Throwable cause) {
        super(message, cause);
    }
}
