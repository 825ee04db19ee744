package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130903042;
        public static int purple_200 = 2130903062;
        public static int purple_500 = 2130903063;
        public static int purple_700 = 2130903064;
        public static int teal_200 = 2130903065;
        public static int teal_700 = 2130903066;
        public static int white = 2130903069;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131034143;
        public static int ic_launcher_foreground = 2131034144;
        public static int opencodex_icon_1794208176189 = 2131034160;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono = 2131099648;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
        public static int update_download_failed = 2131427330;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131492875;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
        public static int file_paths = 2131623938;
    }
}
