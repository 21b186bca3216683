package lv.taltavex.nfcprobe;

/** Static Android resource id table. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int terminal_logo = 2131165312;
        public static int terminal_mark = 2131165313;
        public static int ic_launcher_foreground = 2131165298;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class color {
        private color() {}
        public static int launcher_icon_background = 2131034176;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558429;
        public static int app_description = 2131558428;
    }
    public static final class xml {
        private xml() {}
        public static int ndef_service = 2131755008;
    }
}
