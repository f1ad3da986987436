package com.aldaro.cast;

public final class R {

    private R() {}

    public static final class id {

        public static int btnConnect = 2131230818;

        public static int btnHangup = 2131230819;

        public static int btnShare = 2131230820;

        public static int peer = 2131231072;

        public static int pin = 2131231074;

        public static int status = 2131231147;

        private id() {}
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {

        public static int network_security_config = 2131820544;

        private xml() {}
    }

    public static final class string {

        public static int app_name = 2131623964;

        public static int default_host = 2131623983;

        private string() {}
    }

    public static final class drawable {

        public static int ic_launcher = 2131165328;

        private drawable() {}
    }

    public static final class style {

        public static int Theme_AldaroCast = 2131690023;

        private style() {}
    }
}
