package com.dalrevo.companion.dji.modern;

public final class R {
    private R() {
    }
}
