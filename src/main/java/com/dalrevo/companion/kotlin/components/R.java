package com.dalrevo.companion.kotlin.components;

public final class R {

    public static final class drawable {
        public static final int baseline_image_24 = 2131165314;

        private drawable() {
        }
    }

    public static final class string {
        public static final int disabled = 2131821326;
        public static final int enabled = 2131823078;

        private string() {
        }
    }

    private R() {
    }
}
