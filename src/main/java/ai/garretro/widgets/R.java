package ai.garretro.widgets;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int clock_widget_background = 2131034112;
        public static int ic_launcher_background = 2131034119;
        public static int ic_launcher_foreground = 2131034120;
    }

    public static final class id {
        private id() {}

        public static int analog_clock_widget_face = 2131099686;
        public static int analog_clock_widget_root = 2131099687;
        public static int clock_widget_date = 2131099697;
        public static int clock_widget_label = 2131099698;
        public static int clock_widget_root = 2131099699;
        public static int clock_widget_time = 2131099700;
    }

    public static final class layout {
        private layout() {}

        public static int analog_clock_widget = 2131230720;
        public static int clock_widget = 2131230723;
        public static int clock_widget_preview = 2131230724;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int analog_clock_widget_description = 2131361792;
        public static int analog_clock_widget_label = 2131361793;
        public static int app_name = 2131361795;
        public static int clock_widget_description = 2131361804;
        public static int clock_widget_label = 2131361805;
        public static int refresh_action = 2131361878;
        public static int sign_in_action = 2131361880;
        public static int sign_in_body = 2131361881;
        public static int sign_in_title = 2131361882;
        public static int sign_out_action = 2131361883;
    }

    public static final class style {
        private style() {}

        public static int Theme_Widgets = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int analog_clock_widget_info = 2131558400;
        public static int clock_widget_info = 2131558401;
    }
}
