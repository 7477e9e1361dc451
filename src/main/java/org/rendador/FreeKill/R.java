package org.rendador.FreeKill;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;

        private array() {}
    }

    public static final class mipmap {
        public static int icon = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int bundle_local_qt_libs = 0x7f0a0002;
        public static int fatal_error_msg = 0x7f0a000a;
        public static int system_libs_prefix = 0x7f0a000c;
        public static int use_local_qt_libs = 0x7f0a000d;

        private string() {}
    }

    public static final class style {
        public static int FkTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class xml {
        public static int qtprovider_paths = 0x7f0d0000;

        private xml() {}
    }
}
