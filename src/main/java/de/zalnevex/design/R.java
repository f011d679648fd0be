package de.zalnevex.design;

public final class R {
    private R() {
    }

    public static final class color {
        public static int akzent = 2130771968;
        public static int auf_akzent = 2130771969;
        public static int hellblau = 2130771970;
        public static int karte = 2130771971;
        public static int metadaten = 2130771972;
        public static int nacht = 2130771973;
        public static int text = 2130771986;
        public static int text2 = 2130771987;
        public static int text_gedaempft = 2130771988;
        public static int tiefblau = 2130771989;
        public static int trennlinie = 2130771990;
        public static int video_kachel_text = 2130771991;

        private color() {
        }
    }

    public static final class drawable {
        public static int bar_fill = 2130837504;
        public static int bar_track = 2130837505;
        public static int bg_screen = 2130837506;
        public static int btn_primary = 2130837507;
        public static int btn_secondary = 2130837508;
        public static int button_optimieren = 2130837509;
        public static int button_optimieren_pressed = 2130837510;
        public static int card_info = 2130837511;
        public static int ch_protonvpn_android = 2130837512;
        public static int chip_aktiv = 2130837513;
        public static int chip_bg = 2130837514;
        public static int com_amazon_avod_thirdpartyclient = 2130837515;
        public static int com_amazon_dee_app = 2130837516;
        public static int com_amazon_mshop_android_shopping = 2130837517;
        public static int com_android_chrome = 2130837518;
        public static int com_android_settings = 2130837519;
        public static int com_android_vending = 2130837520;
        public static int com_canva_editor = 2130837521;
        public static int com_dazn = 2130837522;
        public static int com_google_android_apps_adm = 2130837523;
        public static int com_google_android_apps_books = 2130837524;
        public static int com_google_android_apps_docs = 2130837525;
        public static int com_google_android_apps_magazines = 2130837526;
        public static int com_google_android_apps_maps = 2130837527;
        public static int com_google_android_apps_photos = 2130837528;
        public static int com_google_android_apps_translate = 2130837529;
        public static int com_google_android_apps_youtube_music = 2130837530;
        public static int com_google_android_calendar = 2130837531;
        public static int com_google_android_gm = 2130837532;
        public static int com_google_android_googlequicksearchbox = 2130837533;
        public static int com_google_android_music = 2130837534;
        public static int com_google_android_play_games = 2130837535;
        public static int com_google_android_street = 2130837536;
        public static int com_google_android_videos = 2130837537;
        public static int com_google_android_youtube = 2130837538;
        public static int com_google_earth = 2130837539;
        public static int com_ingka_ikea_app = 2130837540;
        public static int com_instagram_android = 2130837541;
        public static int com_microsoft_office_excel = 2130837542;
        public static int com_microsoft_office_outlook = 2130837543;
        public static int com_microsoft_skydrive = 2130837544;
        public static int com_microsoft_teams = 2130837545;
        public static int com_netflix_mediaclient = 2130837546;
        public static int com_samsung_android_app_contacts = 2130837547;
        public static int com_samsung_android_app_find = 2130837548;
        public static int com_samsung_android_app_notes = 2130837549;
        public static int com_samsung_android_app_reminder = 2130837550;
        public static int com_samsung_android_app_routines = 2130837551;
        public static int com_samsung_android_app_tips = 2130837552;
        public static int com_samsung_android_dialer = 2130837553;
        public static int com_samsung_android_email_provider = 2130837554;
        public static int com_samsung_android_game_gamehome = 2130837555;
        public static int com_samsung_android_goodlock = 2130837556;
        public static int com_samsung_android_messaging = 2130837557;
        public static int com_samsung_android_oneconnect = 2130837558;
        public static int com_samsung_android_soundassistant = 2130837559;
        public static int com_samsung_android_themedesigner = 2130837560;
        public static int com_samsung_android_tvplus = 2130837561;
        public static int com_samsung_android_voc = 2130837562;
        public static int com_samsung_android_wonderland_wallpaper = 2130837563;
        public static int com_sec_android_app_camera = 2130837564;
        public static int com_sec_android_app_clockpackage = 2130837565;
        public static int com_sec_android_app_music = 2130837566;
        public static int com_sec_android_app_myfiles = 2130837567;
        public static int com_sec_android_app_popupcalculator = 2130837568;
        public static int com_sec_android_app_samsungapps = 2130837569;
        public static int com_sec_android_app_sbrowser = 2130837570;
        public static int com_sec_android_app_voicenote = 2130837571;
        public static int com_sec_android_daemonapp = 2130837572;
        public static int com_sec_android_easymover = 2130837573;
        public static int com_sec_android_gallery3d = 2130837574;
        public static int com_shazam_android = 2130837575;
        public static int com_spotify_music = 2130837576;
        public static int com_touchtype_swiftkey = 2130837577;
        public static int com_twitter_android = 2130837578;
        public static int com_whatsapp = 2130837579;
        public static int com_zhiliaoapp_musically = 2130837580;
        public static int de_dhl_paket = 2130837581;
        public static int de_hafas_android_db = 2130837582;
        public static int de_zalnevex_design = 2130837583;
        public static int design_folgen_bg = 2130837584;
        public static int design_karte_bg = 2130837585;
        public static int eingabe_feld = 2130837586;
        public static int ic_menu_bilder = 2130837587;
        public static int ic_menu_icons = 2130837588;
        public static int ic_menu_mehr = 2130837589;
        public static int ic_menu_ort = 2130837590;
        public static int ic_menu_spiele = 2130837591;
        public static int ic_menu_start = 2130837592;
        public static int ic_menu_tastatur = 2130837593;
        public static int ic_menu_widgets = 2130837594;
        public static int ic_wetter_bedeckt = 2130837595;
        public static int ic_wetter_gewitter = 2130837596;
        public static int ic_wetter_klar_nacht = 2130837597;
        public static int ic_wetter_klar_tag = 2130837598;
        public static int ic_wetter_nebel = 2130837599;
        public static int ic_wetter_regen = 2130837600;
        public static int ic_wetter_schnee = 2130837601;
        public static int ic_wetter_wolkig_nacht = 2130837602;
        public static int ic_wetter_wolkig_tag = 2130837603;
        public static int kachel_bg = 2130837604;
        public static int zalnevex_leer = 2130837605;
        public static int zalnevex_tray = 2130837606;
        public static int notes_alt = 2130837612;
        public static int org_telegram_messenger = 2130837613;
        public static int shazam_knopf = 2130837614;
        public static int spiel_lichtbloecke = 2130837615;
        public static int spiel_lichtschlange = 2130837616;
        public static int spiel_punktjaeger = 2130837617;
        public static int tv_twitch_android_app = 2130837618;
        public static int vid_laden_blitzstrom = 2130837619;
        public static int vid_laden_energiekern = 2130837620;
        public static int vid_laden_original = 2130837621;
        public static int vid_normal_energie = 2130837622;
        public static int vid_normal_funkenflug = 2130837623;
        public static int vid_normal_original = 2130837624;
        public static int video_kachel_bg = 2130837625;
        public static int vorschau_bild = 2130837626;
        public static int vorschau_widget_shazam = 2130837627;
        public static int vorschau_widget_speicher_ram = 2130837628;
        public static int vorschau_widget_wetter_uhr = 2130837629;
        public static int wetter_uhr_bg = 2130837630;
        public static int widget_balken = 2130837631;
        public static int widget_button_optimieren = 2130837632;
        public static int widget_karte_bg = 2130837633;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnDatennutzung = 2130903040;
        public static int btnDesignAnwenden = 2130903041;
        public static int btnGelerntLoeschen = 2130903042;
        public static int btnOrtAuto = 2130903043;
        public static int btnOrtAutoTitel = 2130903044;
        public static int btnOrtSeite = 2130903045;
        public static int btnOrtSuchen = 2130903046;
        public static int btnSpeichern = 2130903047;
        public static int btnStartAlt = 2130903048;
        public static int btnStartEinstellungen = 2130903049;
        public static int btnStartFestlegen = 2130903050;
        public static int btnTastaturAktivieren = 2130903051;
        public static int btnTastaturStandard = 2130903052;
        public static int btnTastaturWaehlen = 2130903053;
        public static int btnThemePark = 2130903054;
        public static int btnVideo = 2130903055;
        public static int btnWallpaper = 2130903056;
        public static int datenBereich = 2130903057;
        public static int designAktivName = 2130903058;
        public static int designAktivText = 2130903059;
        public static int designListe = 2130903060;
        public static int designName = 2130903061;
        public static int designStatus = 2130903062;
        public static int designSymbol = 2130903063;
        public static int designText = 2130903064;
        public static int designVorschau = 2130903065;
        public static int feldLimit = 2130903066;
        public static int feldTag = 2130903067;
        public static int kachelBild = 2130903068;
        public static int kachelDesign = 2130903069;
        public static int kachelDesignStatus = 2130903070;
        public static int kachelDesignSymbol = 2130903071;
        public static int kachelHintergruende = 2130903072;
        public static int kachelIcons = 2130903073;
        public static int kachelMehr = 2130903074;
        public static int kachelName = 2130903075;
        public static int kachelSpiele = 2130903076;
        public static int kachelStartStatus = 2130903077;
        public static int kachelStartbildschirm = 2130903078;
        public static int kachelTastatur = 2130903079;
        public static int kachelWidgets = 2130903080;
        public static int ortAktuell = 2130903081;
        public static int ortSuche = 2130903082;
        public static int ortSucheStatus = 2130903083;
        public static int ortTreffer = 2130903084;
        public static int root = 2130903085;
        public static int s_optimieren = 2130903086;
        public static int s_ram_balken = 2130903087;
        public static int s_ram_wert = 2130903088;
        public static int s_root = 2130903089;
        public static int s_speicher_balken = 2130903090;
        public static int s_speicher_wert = 2130903091;
        public static int s_werte = 2130903092;
        public static int schalterAutokorrektur = 2130903093;
        public static int seiteDesign = 2130903094;
        public static int seiteHintergruende = 2130903095;
        public static int seiteIcons = 2130903096;
        public static int seiteMehr = 2130903097;
        public static int seiteOrt = 2130903098;
        public static int seiteSpiele = 2130903099;
        public static int seiteStart = 2130903100;
        public static int seiteStartbildschirm = 2130903101;
        public static int seiteTastatur = 2130903102;
        public static int seiteWidgets = 2130903103;
        public static int spielLichtbloecke = 2130903104;
        public static int spielLichtbloeckeRekord = 2130903105;
        public static int spielLichtschlange = 2130903106;
        public static int spielLichtschlangeRekord = 2130903107;
        public static int spielPunktjaeger = 2130903108;
        public static int spielPunktjaegerRekord = 2130903109;
        public static int statusDaten = 2130903110;
        public static int statusGelernt = 2130903111;
        public static int statusStandort = 2130903112;
        public static int statusStartbildschirm = 2130903113;
        public static int statusTastatur = 2130903114;
        public static int stilZalnevex = 2130903115;
        public static int stilOriginal = 2130903116;
        public static int sz_knopf = 2130903117;
        public static int sz_root = 2130903118;
        public static int tastaturHoehe = 2130903119;
        public static int tastaturHoeheText = 2130903120;
        public static int tastaturTest = 2130903121;
        public static int versionStart = 2130903122;
        public static int versionText = 2130903123;
        public static int videoLaden = 2130903124;
        public static int videoNormal = 2130903125;
        public static int w_datum = 2130903126;
        public static int w_icon = 2130903127;
        public static int w_ort = 2130903128;
        public static int w_root = 2130903129;
        public static int w_temp = 2130903130;
        public static int w_uhr = 2130903131;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2130968576;
        public static int design_karte = 2130968577;
        public static int video_kachel = 2130968578;
        public static int widget_shazam = 2130968579;
        public static int widget_shazam_klein = 2130968580;
        public static int widget_shazam_zeile = 2130968581;
        public static int widget_speicher = 2130968582;
        public static int widget_wetter = 2130968583;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_background = 2131034113;
        public static int ic_launcher_foreground = 2131034114;
        public static int ic_launcher_monochrome = 2131034115;
        public static int ic_launcher_round = 2131034116;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int status_gelernt = 2131099648;

        private plurals() {
        }
    }

    public static final class raw {
        public static int keep = 2131165184;
        public static int zalnevex = 2131165185;
        public static int zalnevex_energie = 2131165186;
        public static int zalnevex_funkenflug = 2131165187;
        public static int zalnevex_laden = 2131165188;
        public static int zalnevex_laden_blitzstrom = 2131165189;
        public static int zalnevex_laden_energiekern = 2131165190;

        private raw() {
        }
    }

    public static final class string {
        public static int abschnitt_daten = 2131230720;
        public static int abschnitt_datenschutz = 2131230721;
        public static int abschnitt_lizenzen = 2131230722;
        public static int abschnitt_menue = 2131230723;
        public static int abschnitt_neu = 2131230724;
        public static int abschnitt_schreibhilfe = 2131230725;
        public static int abschnitt_videos = 2131230726;
        public static int app_name = 2131230727;
        public static int btn_datennutzung = 2131230728;
        public static int btn_datennutzung_hint = 2131230729;
        public static int btn_design_anwenden = 2131230730;
        public static int btn_gelernt_loeschen = 2131230731;
        public static int btn_ort_auto = 2131230732;
        public static int btn_ort_auto_aus = 2131230733;
        public static int btn_ort_auto_hint = 2131230734;
        public static int btn_ort_seite = 2131230735;
        public static int btn_ort_seite_hint = 2131230736;
        public static int btn_speichern = 2131230737;
        public static int btn_start_alt = 2131230738;
        public static int btn_start_alt_hint = 2131230739;
        public static int btn_start_einstellungen = 2131230740;
        public static int btn_start_einstellungen_hint = 2131230741;
        public static int btn_start_festlegen = 2131230742;
        public static int btn_start_festlegen_hint = 2131230743;
        public static int btn_suchen = 2131230744;
        public static int btn_tastatur_aktivieren = 2131230745;
        public static int btn_tastatur_aktivieren_hint = 2131230746;
        public static int btn_tastatur_standard = 2131230747;
        public static int btn_tastatur_waehlen = 2131230748;
        public static int btn_tastatur_waehlen_hint = 2131230749;
        public static int btn_themepark = 2131230750;
        public static int btn_themepark_hint = 2131230751;
        public static int btn_video = 2131230752;
        public static int btn_video_hint = 2131230753;
        public static int btn_wallpaper = 2131230754;
        public static int btn_wallpaper_hint = 2131230755;
        public static int datenschutz_text = 2131230756;
        public static int datum_format = 2131230757;
        public static int design_aktiv = 2131230758;
        public static int design_beschreibung = 2131230759;
        public static int design_chip = 2131230760;
        public static int design_folgen = 2131230761;
        public static int design_folgen_text = 2131230762;
        public static int design_status_aktiv = 2131230763;
        public static int design_status_waehlen = 2131230764;
        public static int design_text = 2131230765;
        public static int design_titel = 2131230766;
        public static int iconpack_name = 2131230767;
        public static int icons_hinweis = 2131230768;
        public static int ime_fertig = 2131230769;
        public static int ime_los = 2131230770;
        public static int ime_senden = 2131230771;
        public static int ime_suchen = 2131230772;
        public static int ime_weiter = 2131230773;
        public static int ime_zurueck = 2131230774;
        public static int info = 2131230775;
        public static int kachel_start_aktiv = 2131230776;
        public static int label_limit = 2131230777;
        public static int label_tag = 2131230778;
        public static int lizenzen_text = 2131230779;
        public static int marke = 2131230780;
        public static int marke_bedeutung = 2131230781;
        public static int marke_kurz = 2131230782;
        public static int menue_design = 2131230783;
        public static int menue_design_hint = 2131230784;
        public static int menue_hintergruende = 2131230785;
        public static int menue_hintergruende_hint = 2131230786;
        public static int menue_icons = 2131230787;
        public static int menue_icons_hint = 2131230788;
        public static int menue_mehr = 2131230789;
        public static int menue_mehr_hint = 2131230790;
        public static int menue_spiele = 2131230791;
        public static int menue_spiele_hint = 2131230792;
        public static int menue_start = 2131230793;
        public static int menue_start_hint = 2131230794;
        public static int menue_tastatur = 2131230795;
        public static int menue_tastatur_hint = 2131230796;
        public static int menue_widgets = 2131230797;
        public static int menue_widgets_hint = 2131230798;
        public static int neu_text = 2131230799;
        public static int nll_default_banner = 2131230805;
        public static int nll_home_name = 2131230812;
        public static int nll_is_default = 2131230815;
        public static int nll_set_default_hint = 2131230841;
        public static int nll_settings_title = 2131230842;
        public static int ort_auto_text = 2131230853;
        public static int ort_auto_titel = 2131230854;
        public static int ort_datenschutz = 2131230855;
        public static int ort_fehler = 2131230856;
        public static int ort_gewaehlt = 2131230857;
        public static int ort_hinweis_abgelehnt = 2131230858;
        public static int ort_jetzt = 2131230859;
        public static int ort_jetzt_auto = 2131230860;
        public static int ort_jetzt_keiner = 2131230861;
        public static int ort_keine_treffer = 2131230862;
        public static int ort_nicht_gefunden = 2131230863;
        public static int ort_ortet = 2131230864;
        public static int ort_suche_hint = 2131230865;
        public static int ort_suche_titel = 2131230866;
        public static int ort_sucht = 2131230867;
        public static int ort_titel = 2131230868;
        public static int ort_treffer = 2131230869;
        public static int paket_zalnevex = 2131230870;
        public static int paket_zalnevex_text = 2131230871;
        public static int pfeil_weiter = 2131230872;
        public static int pfeil_zurueck = 2131230873;
        public static int punkt = 2131230874;
        public static int s_optimieren = 2131230875;
        public static int s_ram = 2131230876;
        public static int s_speicher = 2131230877;
        public static int s_wert = 2131230878;
        public static int schalter_autokorrektur = 2131230879;
        public static int schreibhilfe_text = 2131230880;
        public static int spiel_kein_rekord = 2131230881;
        public static int spiel_lichtbloecke = 2131230882;
        public static int spiel_lichtbloecke_hint = 2131230883;
        public static int spiel_lichtschlange = 2131230884;
        public static int spiel_lichtschlange_hint = 2131230885;
        public static int spiel_punktjaeger = 2131230886;
        public static int spiel_punktjaeger_hint = 2131230887;
        public static int spiel_rekord = 2131230888;
        public static int start_status_aktiv = 2131230889;
        public static int start_status_inaktiv = 2131230890;
        public static int start_stil_zalnevex = 2131230891;
        public static int start_stil_original = 2131230892;
        public static int start_symbolstil = 2131230893;
        public static int start_symbolstil_hint = 2131230894;
        public static int start_text = 2131230895;
        public static int start_zurueck_text = 2131230896;
        public static int start_zurueck_titel = 2131230897;
        public static int status_daten_fehlt = 2131230898;
        public static int status_daten_ok = 2131230899;
        public static int status_gelernt_laedt = 2131230900;
        public static int status_ort_keiner = 2131230901;
        public static int status_ort_manuell = 2131230902;
        public static int status_standort_aktiv = 2131230903;
        public static int status_standort_standard = 2131230904;
        public static int status_standort_unbekannt = 2131230905;
        public static int status_tastatur_aktiv = 2131230906;
        public static int status_tastatur_aus = 2131230907;
        public static int status_tastatur_gewaehlt = 2131230908;
        public static int subtitle = 2131230909;
        public static int sz_beschriftung = 2131230910;
        public static int sz_titel = 2131230911;
        public static int tastatur_hoehe = 2131230912;
        public static int tastatur_hoehe_standard = 2131230913;
        public static int tastatur_name = 2131230914;
        public static int tastatur_subtyp = 2131230915;
        public static int tastatur_test_hint = 2131230916;
        public static int tastatur_text = 2131230917;
        public static int toast_design_aktiv = 2131230918;
        public static int toast_design_gewechselt = 2131230919;
        public static int toast_done = 2131230920;
        public static int toast_error = 2131230921;
        public static int toast_gelernt_geloescht = 2131230922;
        public static int toast_gespeichert = 2131230923;
        public static int toast_kein_themepark = 2131230924;
        public static int toast_keine_einstellung = 2131230925;
        public static int toast_limit_falsch = 2131230926;
        public static int toast_no_live = 2131230927;
        public static int toast_tag_falsch = 2131230928;
        public static int toast_tastatur_erst_aktivieren = 2131230929;
        public static int toast_working = 2131230930;
        public static int uhr_format_12 = 2131230931;
        public static int uhr_format_24 = 2131230932;
        public static int version_text = 2131230933;
        public static int vid_beschreibung = 2131230934;
        public static int vid_blitzstrom = 2131230935;
        public static int vid_energie = 2131230936;
        public static int vid_energiekern = 2131230937;
        public static int vid_funkenflug = 2131230938;
        public static int vid_gewaehlt = 2131230939;
        public static int vid_gewaehlt_inaktiv = 2131230940;
        public static int vid_hinweis = 2131230941;
        public static int vid_laden_titel = 2131230942;
        public static int vid_normal_titel = 2131230943;
        public static int vid_original = 2131230944;
        public static int w_icon_desc = 2131230945;
        public static int w_ort_hier = 2131230946;
        public static int w_ort_laedt = 2131230947;
        public static int w_ort_standard = 2131230948;
        public static int w_ort_waehlen = 2131230949;
        public static int w_ort_zustand = 2131230950;
        public static int w_temp = 2131230951;
        public static int w_temp_leer = 2131230952;
        public static int wallpaper_description = 2131230953;
        public static int wallpaper_name = 2131230954;
        public static int widget_shazam_beschreibung = 2131230955;
        public static int widget_shazam_name = 2131230956;
        public static int widget_speicher_beschreibung = 2131230957;
        public static int widget_speicher_name = 2131230958;
        public static int widget_wetter_beschreibung = 2131230959;
        public static int widget_wetter_name = 2131230960;
        public static int widgets_hinweis = 2131230961;
        public static int wz_bedeckt = 2131230962;
        public static int wz_gewitter = 2131230963;
        public static int wz_heiter = 2131230964;
        public static int wz_klar = 2131230965;
        public static int wz_nebel = 2131230966;
        public static int wz_niesel = 2131230967;
        public static int wz_regen = 2131230968;
        public static int wz_schauer = 2131230969;
        public static int wz_schnee = 2131230970;
        public static int wz_unbekannt = 2131230971;
        public static int wz_wolkig = 2131230972;
        public static int zurueck = 2131230973;

        private string() {
        }
    }

    public static final class style {
        public static int NachtAbschnitt = 2131296256;
        public static int NachtButton = 2131296257;
        public static int NachtButtonHint = 2131296258;
        public static int NachtButtonTitle = 2131296259;
        public static int NachtFeld = 2131296260;
        public static int NachtFeldLabel = 2131296261;
        public static int NachtStatus = 2131296262;
        public static int Theme_Zalnevex = 2131296263;

        private style() {
        }
    }

    public static final class xml {
        public static int appfilter = 2131361792;
        public static int drawable = 2131361793;
        public static int methode = 2131361794;
        public static int video_wallpaper = 2131361795;
        public static int widget_info_shazam = 2131361796;
        public static int widget_info_speicher = 2131361797;
        public static int widget_info_wetter = 2131361798;

        private xml() {
        }
    }
}
