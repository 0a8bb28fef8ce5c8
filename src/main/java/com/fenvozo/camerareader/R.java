package com.fenvozo.camerareader;

public final class R {

    public static final class color {
        public static final int ripple_material_light = 2130837510;
        public static final int secondary_text_default_material_light = 2130837511;

        private color() {
        }
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2130903053;
        public static final int notification_large_icon_width = 2130903054;
        public static final int notification_subtext_size = 2130903061;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2130968585;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_divider = 2131034146;
        public static final int chronometer = 2131034157;
        public static final int icon = 2131034160;
        public static final int info = 2131034162;
        public static final int line1 = 2131034164;
        public static final int line3 = 2131034165;
        public static final int normal = 2131034169;
        public static final int text = 2131034183;
        public static final int text2 = 2131034184;
        public static final int time = 2131034185;
        public static final int title = 2131034186;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131099648;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_template_part_chronometer = 2131165194;
        public static final int notification_template_part_time = 2131165195;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131296271;

        private string() {
        }
    }

    private R() {
    }
}
