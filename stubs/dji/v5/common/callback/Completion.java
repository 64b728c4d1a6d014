/* Stand-in for the DJI Mobile SDK v5: helper of the stand-in (not an SDK type) that answers a
   callback the caller may have left out. */
package dji.v5.common.callback;

import dji.v5.common.error.IDJIError;

public final class Completion {
    private Completion() {
    }

    /** Calls onSuccess when error is null, onFailure otherwise; a null callback is skipped. */
    public static void answer(CommonCallbacks.CompletionCallback callback, IDJIError error) {
        if (callback == null) return;
        if (error == null) callback.onSuccess(); else callback.onFailure(error);
    }

    public static <T> void answer(CommonCallbacks.CompletionCallbackWithParam<T> callback, T result, IDJIError error) {
        if (callback == null) return;
        if (error == null) callback.onSuccess(result); else callback.onFailure(error);
    }
}
