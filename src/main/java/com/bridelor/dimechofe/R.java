package com.bridelor.dimechofe;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int gray = 2131034206;
        public static int ic_launcher_background = 2131034209;
        public static int light_gray = 2131034210;
        public static int white = 2131034889;
    }
    public static final class drawable {
        private drawable() {}
        public static int logo = 2131165337;
    }
    public static final class id {
        private id() {}
        public static int checkBox = 2131230831;
        public static int imageView3 = 2131230942;
        public static int webViewPaid = 2131231213;
    }
    public static final class layout {
        private layout() {}
        public static int activity_paid = 2131427356;
        public static int activity_splash = 2131427357;
        public static int checkbox_layout = 2131427358;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_DimeChofe = 2131820633;
        public static int Theme_DimeChofe = 2131821096;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
