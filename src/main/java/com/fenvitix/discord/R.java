package com.fenvitix.discord;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_callback = 2131492892;

        private layout() {
        }
    }

    public static final class style {
        public static int DiscordCallBackTheme = 2131755214;

        private style() {
        }
    }
}
