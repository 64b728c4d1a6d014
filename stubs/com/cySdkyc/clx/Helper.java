/* Stand-in for the DJI Mobile SDK v5 loader (com.cySdkyc.clx.Helper): the real one unpacks and
   loads the SDK's native libraries on a device; there is nothing to load here. */
package com.cySdkyc.clx;

import android.app.Application;

public final class Helper {
    private Helper() {
    }

    public static void install(Application app) {
        // The stand-in SDK is plain Java: nothing to unpack or load.
    }
}
