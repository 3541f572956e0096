package com.lorrotix.nativeapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131755126;
        public static int google_api_key = 2131755127;
        public static int google_app_id = 2131755128;
        public static int google_crash_reporting_api_key = 2131755129;
        public static int google_storage_bucket = 2131755130;
        public static int project_id = 2131755204;
        public static int app_name = 2131755039;
        public static int incoming_calls = 2131755133;
        public static int incoming_call = 2131755132;
        public static int chat_messages = 2131755047;
        public static int accept = 2131755035;
        public static int decline = 2131755069;
        public static int incoming_calls_description = 2131755134;
        public static int chat_messages_description = 2131755048;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230929;
        public static int ic_notification_call = 2131230933;
        public static int ic_notification_message = 2131230934;
        public static int ic_phone = 2131230936;
        public static int ic_mic = 2131230930;
        public static int ic_mic_off = 2131230931;
        public static int ic_camera_switch = 2131230925;
        public static int ic_close = 2131230927;
        public static int ic_send = 2131230938;
        public static int ic_more_vert = 2131230932;
        public static int ic_settings = 2131230939;
        public static int ic_back = 2131230917;
        public static int ic_chat = 2131230926;
        public static int ic_attach = 2131230916;
        public static int ic_download = 2131230928;
        public static int ic_videocam = 2131230941;
        public static int ic_videocam_off = 2131230942;
        public static int ic_call_end = 2131230924;
        public static int ic_play = 2131230937;
        public static int ic_pause = 2131230935;
        public static int ic_stop = 2131230940;
    }

    public static final class style {
        private style() {}
        public static int Theme_LorroTix = 2131820845;
    }
}
