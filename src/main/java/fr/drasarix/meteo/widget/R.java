package fr.drasarix.meteo.widget;

public final class R {
    public static final class color {
        private color() {}
        public static int text = 2131034261;  // R.color.text
        public static int bg = 2131034147;    // R.color.bg
        public static int border = 2131034148; // R.color.border
        public static int muted = 2131034236; // R.color.muted
        public static int surface = 2131034253; // R.color.surface
        public static int surface2 = 2131034254; // R.color.surface2
        public static int accent = 2131034137; // R.color.accent
        public static int accent2 = 2131034138; // R.color.accent2
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165331;
        public static int ic_location = 2131165332;
        public static int ic_refresh = 2131165333;
        public static int widget_bg = 2131165351;
        public static int widget_bg_bl_clock = 2131165352;
        public static int widget_bg_bl_weather = 2131165353;
        public static int widget_bg_borderlands = 2131165354;
        public static int widget_bg_m3 = 2131165355;
        public static int widget_bg_m3_clock = 2131165356;
        public static int input_bg = 2131165334;
        public static int ic_arrow_back = 2131165323;
        public static int ic_clock_mono = 2131165330;
        public static int widget_hazard_divider = 2131165357;
    }
    public static final class id {
        private id() {}
        public static int etSearch = 2131296444;
        public static int lvSearchResults = 2131296477;
        public static int progressSearch = 2131296500;
        public static int rvFavorites = 2131296513;
        public static int tvEmptyFavorites = 2131296571;
        public static int tvFavName = 2131296572;
        public static int tvFavSlug = 2131296573;
        public static int tvFavTemp = 2131296574;
        public static int progress_bar = 2131296501;
        public static int lv_results = 2131296478;
        public static int et_search = 2131296445;
        public static int tv_no_results = 2131296575;
        public static int btnMyLocation = 2131296326;
        public static int ivFavIcon = 2131296468;
        public static int webView = 2131296585;
        public static int btnAllowLocation = 2131296325;
        public static int btnSkipLocation = 2131296327;
        public static int btn_use_location = 2131296328;
        public static int llFallback = 2131296474;
        public static int llLoading = 2131296475;
        public static int llPermission = 2131296476;

        public static int m3_alarm_row = 2131296481;    // R.id.m3_alarm_row
        public static int m3_time = 2131296486;         // R.id.m3_time
        public static int m3_seconds = 2131296484;      // R.id.m3_seconds
        public static int m3_alarm_icon = 2131296480;   // R.id.m3_alarm_icon
        public static int m3_solar_chrono = 2131296485; // R.id.m3_solar_chrono
        public static int m3_alarm = 2131296479;        // R.id.m3_alarm
        public static int m3_clock_panel = 2131296482;  // R.id.m3_clock_panel
        public static int m3_date = 2131296483;         // R.id.m3_date
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492893;
        public static int activity_config = 2131492892;
        public static int activity_meteo = 2131492894;
        public static int item_favorite = 2131493491;
        public static int glance_clock = 2131493237;
        public static int glance_solar = 2131493376;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int config_title = 2131689529;
        public static int config_hint = 2131689528;
        public static int loading = 2131689539;
        public static int no_results = 2131689597;
        public static int error_loading = 2131689533;
    }
    public static final class font {
        private font() {}
        public static int bangers = 2131230720;
    }
    public static final class style {
        private style() {}
        public static int Theme_MeteoWidget = 2131755313;
    }
    public static final class xml {
        private xml() {}
        public static int widget_info_m3 = 2131886080;
    }
    private R() {}
}
