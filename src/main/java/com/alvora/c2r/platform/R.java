package com.alvora.c2r.platform;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_message_notification = 0x7f04000d;

        private drawable() {
        }
    }

    public static final class string {
        public static int mesh_channel_description = 0x7f090054;
        public static int mesh_channel_name = 0x7f090055;
        public static int mesh_notification_active_text = 0x7f090056;
        public static int mesh_notification_active_title = 0x7f090057;
        public static int mesh_notification_cleanup_text = 0x7f090058;
        public static int mesh_notification_cleanup_title = 0x7f090059;
        public static int mesh_notification_off_text = 0x7f09005a;
        public static int mesh_notification_off_title = 0x7f09005b;
        public static int mesh_notification_starting_text = 0x7f09005c;
        public static int mesh_notification_starting_title = 0x7f09005d;
        public static int mesh_notification_stopping_text = 0x7f09005e;
        public static int mesh_notification_stopping_title = 0x7f09005f;
        public static int mesh_notification_unavailable_text = 0x7f090060;
        public static int mesh_notification_unavailable_title = 0x7f090061;
        public static int mesh_stop_action = 0x7f090062;
        public static int message_channel_description = 0x7f090063;
        public static int message_channel_name = 0x7f090064;

        private string() {
        }
    }
}
