package com.zentalor.preview;

public final class R {
    public static final class drawable {
        public static final int launcher=0x7f020000;
    }

    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int download=0x7f030001;
        public static final int install_message=0x7f030002;
        public static final int install_title=0x7f030003;
        public static final int no_browser=0x7f030004;
    }
}
