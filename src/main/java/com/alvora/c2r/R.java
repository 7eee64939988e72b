package com.alvora.c2r;

public final class R {
    private R() {
    }

    public static final class color {
        public static int c2r_launcher_background = 0x7f020002;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_battery = 0x7f040000;
        public static int ic_chevron_down = 0x7f040007;
        public static int ic_chevron_right = 0x7f040008;
        public static int ic_field_test = 0x7f040009;
        public static int ic_gateway = 0x7f04000a;
        public static int ic_log = 0x7f04000b;
        public static int ic_map = 0x7f04000c;
        public static int ic_messages = 0x7f04000e;
        public static int ic_network = 0x7f04000f;
        public static int ic_overview = 0x7f040010;
        public static int ic_peers = 0x7f040011;
        public static int ic_profile = 0x7f040012;
        public static int ic_refresh = 0x7f040013;
        public static int ic_resource = 0x7f040014;
        public static int ic_role_gateway_green = 0x7f040015;
        public static int ic_role_public = 0x7f040016;
        public static int ic_settings = 0x7f040017;
        public static int ic_sos = 0x7f040018;
        public static int ic_start_mesh = 0x7f040019;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_c2r_launcher = 0x7f080000;
        public static int ic_c2r_launcher_foreground = 0x7f080001;
        public static int ic_c2r_launcher_round = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AlvoRaC2R = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {
        }
    }
}
