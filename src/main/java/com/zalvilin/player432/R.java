package com.zalvilin.player432;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_bg = 2131034165;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_pause = 2131165277;
        public static int ic_play = 2131165278;
        public static int ic_stat_wave = 2131165279;
        public static int ic_stop = 2131165280;
        public static int ic_vol_down = 2131165281;
        public static int ic_vol_up = 2131165282;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }
}
