package com.calnolin.rsjavalib;

public final class R {
    private R()
    {

    }

    public static final class string{
        private string()
        {

        }

        public static final int app_name = 0x7f0e0020;
        public static final int appsflyer_dev_key = 0x7f0e0021;
        public static final int facebook_app_id = 0x7f0e004f;
        public static final int facebook_client_token = 0x7f0e0050;
        public static final int fb_login_protocol_scheme = 0x7f0e0051;
        public static final int game_view_content_description = 0x7f0e0053;
    }
}
