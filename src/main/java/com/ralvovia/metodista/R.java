package com.ralvovia.metodista;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int color_on_principal = 2131034160;
        public static int color_on_secondary = 2131034161;
        public static int color_principal = 2131034162;
        public static int color_principal_variant = 2131034163;
        public static int color_secondary = 2131034164;
        public static int gray = 2131034211;
        public static int hint_black = 2131034214;
        public static int ic_launcher_background = 2131034215;
        public static int input = 2131034216;
        public static int negro = 2131035042;
        public static int semitransparente = 2131035059;
        public static int text_hint = 2131035066;
        public static int text_input_icon = 2131035067;
        public static int white = 2131035070;

        private color() {
        }
    }

    public static final class drawable {
        public static int arrowleft = 2131165304;
        public static int btn_principal = 2131165311;
        public static int fondo = 2131165321;
        public static int fondo_card = 2131165322;
        public static int fondo_main = 2131165323;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int password = 2131165420;
        public static int phone = 2131165421;
        public static int route = 2131165422;
        public static int user = 2131165426;

        private drawable() {
        }
    }

    public static final class id {
        public static int webView = 2131231231;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_InsuranceAssistor = 2131755627;
        public static int Widget_InsuranceAssistor_Button = 2131755911;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
