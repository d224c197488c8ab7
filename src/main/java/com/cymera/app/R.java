package com.cymera.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_account_edit = 2131230919;
        public static int ic_account_lock = 2131230920;
        public static int ic_account_logout = 2131230921;
        public static int ic_add_circle_outline = 2131230922;
        public static int ic_calendar_outline = 2131230923;
        public static int ic_membership_check = 2131230930;
        public static int ic_membership_info = 2131230931;
        public static int ic_membership_link = 2131230932;
        public static int ic_more_vertical = 2131230933;
        public static int ic_notifications_active = 2131230934;
        public static int ic_notifications_outline = 2131230935;
        public static int ic_profile_outline = 2131230939;
        public static int ic_refresh_outline = 2131230940;
        public static int ic_search_outline = 2131230941;
        public static int ic_setting_bell = 2131230942;
        public static int ic_setting_chevron = 2131230943;
        public static int ic_setting_download = 2131230944;
        public static int ic_setting_email = 2131230945;
        public static int ic_setting_info = 2131230946;
        public static int ic_setting_moon = 2131230947;
        public static int ic_setting_share = 2131230948;
        public static int ic_settings_outline = 2131230949;
        public static int ic_smart_display = 2131230950;
        public static int ic_soccer = 2131230951;
        public static int ic_social_discord = 2131230952;
        public static int ic_social_facebook = 2131230953;
        public static int ic_social_instagram = 2131230954;
        public static int ic_social_telegram = 2131230955;
        public static int ic_social_whatsapp = 2131230956;
        public static int ic_social_x = 2131230957;
        public static int ic_star_border = 2131230958;
        public static int ic_telegram_plane = 2131230959;
        public static int ic_tv = 2131230960;
        public static int ic_visibility_outline = 2131230961;
        public static int kofu_logo = 2131230962;
        public static int player_audio = 2131231131;
        public static int player_capture = 2131231132;
        public static int player_fit = 2131231133;
        public static int player_forward = 2131231134;
        public static int player_fullscreen = 2131231135;
        public static int player_mute = 2131231136;
        public static int player_pip = 2131231137;
        public static int player_rewind = 2131231138;
        public static int player_rotate = 2131231139;
        public static int player_settings = 2131231140;
        public static int player_shrink = 2131231141;
        public static int player_timer = 2131231142;
        public static int player_volume = 2131231143;
        public static int sofa_ic_ball_football_full_16 = 2131231144;
        public static int sofa_ic_card_red_16 = 2131231145;
        public static int sofa_ic_card_yellow_16 = 2131231146;
        public static int sofa_ic_penalty_16 = 2131231147;
        public static int sofa_ic_penalty_missed_16 = 2131231148;
        public static int sofa_ic_swap_incidents = 2131231149;

        private drawable() {
        }
    }

    public static final class id {
        public static int player_forward = 2131362167;
        public static int player_live_badge = 2131362168;
        public static int player_pip = 2131362169;
        public static int player_replay_time = 2131362170;
        public static int player_rewind = 2131362171;
        public static int player_rotate = 2131362172;
        public static int player_timer = 2131362173;
        public static int player_volume = 2131362174;

        private id() {
        }
    }

    public static final class layout {
        public static int player_controls = 2131558499;
        public static int player_surface = 2131558500;

        private layout() {
        }
    }

    public static final class raw {
        public static int social_icon_sources = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int mibetro_app_id = 2131755035;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820550;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951617;

        private xml() {
        }
    }
}
