package com.drasavia.games.push.msg;

/**
 * Resource ids of the package
 */
public final class R {
    /**
     * Class holding the style resources
     */
    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0005;
        public static final int AppTheme = 0x7f0e0006;

        private style() {
        }
    }

    /**
     * Class holding the string resources
     */
    public static final class string {
        public static final int app_name = 0x7f0d001c;
        public static final int push_unlock_stage_txt = 0x7f0d0054;
        public static final int push_discount_txt = 0x7f0d004f;
        public static final int push_full_health_txt = 0x7f0d0050;
        public static final int push_lucky_roll_txt = 0x7f0d0051;
        public static final int push_play_txt = 0x7f0d0052;

        private string() {
        }
    }

    private R() {
    }
}
