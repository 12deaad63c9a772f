package com.vk.id.captcha;

public final class R {

    public static final class anim {
        private anim() {
        }

        public static int fade_in = 2130771992;
        public static int fade_out = 2130771993;
    }

    public static final class color {
        private color() {
        }

        public static int vk_background_accent = 2130968730;
        public static int vk_background_modal = 2130968731;
        public static int vk_background_tint = 2130968732;
        public static int vk_text_contrast = 2130968733;
        public static int vk_text_primary = 2130968734;
        public static int vk_text_subhead = 2130968735;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int antenna = 2131099728;
        public static int logo_vkid = 2131099775;
        public static int vk_button_bg = 2131099965;
        public static int vk_captcha_dialog_bg = 2131099966;
        public static int vk_captcha_dialog_bg_inset = 2131099967;
        public static int vk_captcha_progress_bar = 2131099968;
    }

    public static final class id {
        private id() {
        }

        public static int antenna = 2131165252;
        public static int error_description = 2131165282;
        public static int error_title = 2131165283;
        public static int progress_bar = 2131165413;
        public static int retry_btn = 2131165419;
        public static int vkid_logo = 2131165502;
        public static int webview = 2131165503;
    }

    public static final class layout {
        private layout() {
        }

        public static int vk_captcha_no_internet_fragment = 2131361881;
        public static int vkcaptcha_activity = 2131361882;
    }

    public static final class string {
        private string() {
        }

        public static int vk_loading_error = 2131558587;
        public static int vk_loading_error_description = 2131558588;
        public static int vk_retry = 2131558589;
    }

    public static final class style {
        private style() {
        }

        public static int VKCaptchaTheme = 2131624242;
    }

    private R() {
    }
}
