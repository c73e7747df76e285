package de.velbeto.translate;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int webView = 0x7f0801c1;
        public static int btnQr = 0x7f080058;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_headphones = 0x7f07008f;
        public static int ic_launcher = 0x7f070091;
        public static int qr_btn_bg = 0x7f0700e8;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_launcher_fore = 0x7f070093;
        public static int ic_launcher_round = 0x7f070095;
        public static int ic_launcher_round2 = 0x7f070096;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_round = 0x7f0d0001;
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_BKTranslate = 0x7f110059;
        public static int Theme_BKTranslate = 0x7f110222;
    }

    public static final class color {
        private color() {}

        public static int white = 0x7f050306;
        public static int black = 0x7f050021;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
