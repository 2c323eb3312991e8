package com.fenvitix.line;

public final class R {
    private R() {}

    public static final class xml {

        public static int line_share_storage = 2131886088;

        private xml() {
        }
    }
}
