package com.bradarel.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f040006;
        public static int ic_launcher_foreground  = 0x7f040007;
        public static int ic_launcher_monochrome  = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int cart_background = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int shortcut_ask  = 0x7f090008;
        public static int shortcut_demo = 0x7f090009;
    }

    public static final class style {
        private style() {}
        public static int Theme_CartLogic = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0001;
        public static int shortcuts              = 0x7f0c0002;
        public static int file_paths             = 0x7f0c0000;
    }
}
