/* Stand-in for the DJI Mobile SDK v5: the one error class the stand-in reports. */
package dji.v5.common.error;

import java.util.Objects;

public final class DJICommonError implements IDJIError {
    private final ErrorType type;
    private final String code;
    private final String description;

    public DJICommonError(ErrorType type, String code, String description) {
        this.type = type;
        this.code = code;
        this.description = description;
    }

    @Override
    public ErrorType errorType() {
        return type;
    }

    @Override
    public String errorCode() {
        return code;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String hint() {
        return null;
    }

    @Override
    public String innerCode() {
        return null;
    }

    @Override
    public boolean isError(String errorCode) {
        return Objects.equals(code, errorCode);
    }

    @Override
    public String toString() {
        return type + "." + code + ": " + description;
    }
}
