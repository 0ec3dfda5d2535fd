package com.telvevik.touhoumusicplayer;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int search_hint = 2131558518;
        public static int sign_in = 2131558521;
        public static int welcome_back = 2131558530;
        public static int create_your_account = 2131558466;
        public static int auth_subtitle_sign_in = 2131558433;
        public static int auth_subtitle_register = 2131558432;
        public static int create_account = 2131558465;
        public static int auth_toggle_register = 2131558434;
        public static int auth_toggle_sign_in = 2131558435;
        public static int tab_liked = 2131558527;
        public static int tab_recent = 2131558528;
        public static int tab_all = 2131558526;
        public static int available_offline = 2131558436;
        public static int filter_chip = 2131558495;
        public static int my_playlists = 2131558513;
        public static int account = 2131558427;
        public static int cancel = 2131558444;
        public static int track_detail_line = 2131558529;
        public static int artist_game_line = 2131558431;
        public static int settings_chevron = 2131558520;
        public static int song_count = 2131558524;
        public static int loading_comments = 2131558506;
        public static int no_comments = 2131558514;
        public static int comments_load_error = 2131558445;
        public static int sign_in_to_comment = 2131558522;
        public static int sign_in_to_comment_prompt = 2131558523;
        public static int save_changes = 2131558517;
        public static int please_wait = 2131558515;
        public static int write_comment = 2131558531;
        public static int post_comment = 2131558516;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }

    public static final class drawable {
        private drawable() {}
        public static int icon = 2131230868;
        public static int ic_account_circle = 2131230840;
        public static int ic_favorite_border = 2131230852;
        public static int ic_favorite = 2131230851;
        public static int ic_library_music = 2131230856;
        public static int ic_search = 2131230862;
        public static int ic_home = 2131230854;
        public static int ic_history = 2131230853;
        public static int ic_settings = 2131230863;
        public static int ic_playlist_add = 2131230860;
        public static int ic_download = 2131230850;
        public static int ic_close = 2131230848;
        public static int ic_check = 2131230847;
        public static int ic_comment = 2131230849;
        public static int ic_launcher = 2131230855;
        public static int ic_more_vert = 2131230857;
        public static int ic_pause = 2131230858;
        public static int ic_play_arrow = 2131230859;
        public static int ic_repeat = 2131230861;
        public static int ic_share = 2131230864;
        public static int ic_shuffle = 2131230865;
        public static int ic_skip_next = 2131230866;
        public static int ic_skip_previous = 2131230867;
    }

    public static final class id {
        private id() {}
        /** View tag key used to hold artwork state. */
        public static int artwork_tag = 2131296321;
    }
}
