package de.zalnevex.launcher;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int nll_bg_screen = 0x7f020067;
        public static int nll_btn_primary = 0x7f020068;
        public static int nll_card = 0x7f020069;
        public static int nll_field = 0x7f02006a;
        public static int nll_row = 0x7f02006b;
        private drawable() {
        }
    }

    public static final class style {
        public static int nll_Dialog = 0x7f090008;
        public static int nll_Theme_Home = 0x7f090009;
        public static int nll_Theme_Settings = 0x7f09000a;
        public static int nll_Theme_Transparent = 0x7f09000b;
        private style() {
        }
    }

    public static final class color {
        public static int nll_akzent = 0x7f010006;
        public static int nll_auf_akzent = 0x7f010007;
        public static int nll_drawer_bg = 0x7f010008;
        public static int nll_hellblau = 0x7f010009;
        public static int nll_karte = 0x7f01000a;
        public static int nll_metadaten = 0x7f01000b;
        public static int nll_nacht = 0x7f01000c;
        public static int nll_text = 0x7f01000d;
        public static int nll_text2 = 0x7f01000e;
        public static int nll_text_gedaempft = 0x7f01000f;
        public static int nll_tiefblau = 0x7f010010;
        public static int nll_trennlinie = 0x7f010011;
        private color() {
        }
    }

    public static final class string {
        public static int nll_add_new_apps = 0x7f080050;
        public static int nll_app_unavailable = 0x7f080051;
        public static int nll_cancel = 0x7f080052;
        public static int nll_change_default = 0x7f080053;
        public static int nll_columns = 0x7f080054;
        public static int nll_default_banner = 0x7f080055;
        public static int nll_default_banner_button = 0x7f080056;
        public static int nll_default_banner_later = 0x7f080057;
        public static int nll_drop_remove = 0x7f080058;
        public static int nll_drop_uninstall = 0x7f080059;
        public static int nll_folder_default = 0x7f08005a;
        public static int nll_folder_name_hint = 0x7f08005b;
        public static int nll_home_name = 0x7f08005c;
        public static int nll_icons_zalnevex = 0x7f08005d;
        public static int nll_icons_original = 0x7f08005e;
        public static int nll_is_default = 0x7f08005f;
        public static int nll_menu_add_home = 0x7f080060;
        public static int nll_menu_add_widget = 0x7f080061;
        public static int nll_menu_app_info = 0x7f080062;
        public static int nll_menu_remove = 0x7f080063;
        public static int nll_menu_rename = 0x7f080064;
        public static int nll_menu_resize = 0x7f080065;
        public static int nll_menu_settings = 0x7f080066;
        public static int nll_menu_uninstall = 0x7f080067;
        public static int nll_menu_wallpaper = 0x7f080068;
        public static int nll_menu_widgets = 0x7f080069;
        public static int nll_no_results = 0x7f08006a;
        public static int nll_no_space = 0x7f08006b;
        public static int nll_ok = 0x7f08006c;
        public static int nll_open_drawer = 0x7f08006d;
        public static int nll_page_desc = 0x7f08006e;
        public static int nll_pin_added = 0x7f08006f;
        public static int nll_reset_confirm = 0x7f080070;
        public static int nll_reset_layout = 0x7f080071;
        public static int nll_resize_done = 0x7f080072;
        public static int nll_rows = 0x7f080073;
        public static int nll_search_hint = 0x7f080074;
        public static int nll_section_grid = 0x7f080075;
        public static int nll_section_layout = 0x7f080076;
        public static int nll_section_look = 0x7f080077;
        public static int nll_set_default = 0x7f080078;
        public static int nll_set_default_hint = 0x7f080079;
        public static int nll_settings_title = 0x7f08007a;
        public static int nll_shortcut_disabled = 0x7f08007b;
        public static int nll_show_labels = 0x7f08007c;
        public static int nll_widget_failed = 0x7f08007d;
        public static int nll_widget_label = 0x7f08007e;
        public static int nll_widget_none = 0x7f08007f;
        public static int nll_widget_picker_title = 0x7f080080;
        public static int nll_widget_size = 0x7f080081;
        public static int nll_widget_unavailable = 0x7f080082;
        public static int nll_work_paused = 0x7f080083;
        public static int nll_yes = 0x7f080084;
        private string() {
        }
    }
}
