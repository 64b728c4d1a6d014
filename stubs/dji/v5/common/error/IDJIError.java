/* Stand-in for the DJI Mobile SDK v5: the error reported to failure callbacks. */
package dji.v5.common.error;

public interface IDJIError {
    ErrorType errorType();

    String errorCode();

    String description();

    String hint();

    String innerCode();

    boolean isError(String errorCode);
}
