package com.fenbelix.dresstoimpress;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f100000;
        public static int app_icon_round = 0x7f100001;
        public static int ic_launcher_background = 0x7f100002;
        public static int ic_launcher_foreground = 0x7f100003;
    }
    public static final class string {
        private string() {}
        public static int game_view_content_description = 0x7f1300e9;
        public static int app_name = 0x7f130035;
    }
    public static final class style {
        private style() {}
        public static int BaseUnityTheme = 0x7f140111;
        public static int UnityThemeSelector = 0x7f140342;
        public static int UnityThemeSelector_Translucent = 0x7f140343;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f160006;
    }
}
