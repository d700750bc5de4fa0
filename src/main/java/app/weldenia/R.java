package app.weldenia;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_banner = 2131034215;
    public static int ic_launcher = 2131034222;
  }

  public static final class string {
    private string() {
    }

    public static int activation_change_method = 2131492864;
    public static int activation_done = 2131492865;
    public static int activation_processing = 2131492866;
    public static int activation_scan = 2131492867;
    public static int activation_tap_link = 2131492868;
    public static int activation_waiting = 2131492869;
    public static int add_source = 2131492870;
    public static int all_groups = 2131492871;
    public static int app_name = 2131492873;
    public static int aspect_ratio = 2131492874;
    public static int back = 2131492875;
    public static int buy_license = 2131492876;
    public static int cancel = 2131492884;
    public static int cat_live = 2131492885;
    public static int cat_movie = 2131492886;
    public static int cat_series = 2131492887;
    public static int checking_license = 2131492888;
    public static int choose_mode = 2131492889;
    public static int choose_payment_method = 2131492890;
    public static int choose_type = 2131492891;
    public static int continue_label = 2131492912;
    public static int epg_next = 2131492916;
    public static int favorite_add = 2131492969;
    public static int favorite_remove = 2131492970;
    public static int freq_daily = 2131492971;
    public static int freq_manual = 2131492972;
    public static int freq_monthly = 2131492973;
    public static int freq_weekly = 2131492974;
    public static int group_favorites = 2131492975;
    public static int group_recents = 2131492976;
    public static int have_code = 2131492977;
    public static int household_code_help = 2131492978;
    public static int household_code_title = 2131492979;
    public static int limit_none = 2131492982;
    public static int load_limit = 2131492983;
    public static int load_limit_help = 2131492984;
    public static int loaded_count = 2131492985;
    public static int loading_channels = 2131492986;
    public static int m3u_help = 2131493044;
    public static int m3u_url_label = 2131493045;
    public static int no_channels = 2131493047;
    public static int no_sources = 2131493048;
    public static int offline_banner = 2131493050;
    public static int open_recordings = 2131493051;
    public static int open_transfer = 2131493052;
    public static int player_error = 2131493053;
    public static int player_retry = 2131493054;
    public static int player_tracks = 2131493055;
    public static int rec_delete = 2131493058;
    public static int rec_end = 2131493059;
    public static int rec_none = 2131493060;
    public static int rec_play = 2131493061;
    public static int rec_save = 2131493062;
    public static int rec_schedule_title = 2131493063;
    public static int rec_start = 2131493064;
    public static int rec_status_done = 2131493065;
    public static int rec_status_error = 2131493066;
    public static int rec_status_recording = 2131493067;
    public static int rec_status_scheduled = 2131493068;
    public static int recordings_title = 2131493069;
    public static int redeem_hint = 2131493070;
    public static int redeem_submit = 2131493071;
    public static int redeem_title = 2131493072;
    public static int refresh = 2131493073;
    public static int refresh_freq = 2131493074;
    public static int refresh_freq_help = 2131493075;
    public static int retry = 2131493076;
    public static int save = 2131493077;
    public static int search_channels = 2131493078;
    public static int settings_title = 2131493080;
    public static int source_m3u = 2131493081;
    public static int source_name_hint = 2131493082;
    public static int source_xtream = 2131493083;
    public static int sources_title = 2131493084;
    public static int tier_household = 2131493092;
    public static int tier_single = 2131493093;
    public static int track_audio = 2131493096;
    public static int track_none = 2131493097;
    public static int track_off = 2131493098;
    public static int track_subtitles = 2131493099;
    public static int transfer_code_expiry = 2131493100;
    public static int transfer_code_hint = 2131493101;
    public static int transfer_generate = 2131493102;
    public static int transfer_import = 2131493103;
    public static int transfer_receive_help = 2131493104;
    public static int transfer_receive_title = 2131493105;
    public static int transfer_send_help = 2131493106;
    public static int transfer_send_title = 2131493107;
    public static int transfer_title = 2131493108;
    public static int trial_days_left = 2131493109;
    public static int trial_expired_title = 2131493110;
    public static int type_m3u = 2131493111;
    public static int type_xtream = 2131493112;
    public static int unlock_lifetime = 2131493113;
    public static int unlock_title = 2131493114;
    public static int xtream_help = 2131493115;
    public static int xtream_host = 2131493116;
    public static int xtream_pass = 2131493117;
    public static int xtream_user = 2131493118;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Weldenia = 2131558447;
  }
}
