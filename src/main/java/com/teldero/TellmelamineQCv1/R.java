package com.teldero.TellmelamineQCv1;

public final class R {
    public static final class xml {
        public static final int camera_provider_paths = 0x7f0a0000;
        public static final int config = 0x7f0a0001;
        public static final int emailcomposer_provider_paths = 0x7f0a0002;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {0x7f010001, 0x7f010003, 0x7f010004};
        public static final int LoadingImageView_circleCrop = 0x00000000;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
        public static final int[] SignInButton = {0x7f010000, 0x7f010002, 0x7f010005};
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
    }

    public static final class string {
        public static final int activity_name = 0x7f080000;
        public static final int app_name = 0x7f080001;
        public static final int billing_key_param = 0x7f080002;
        public static final int com_crashlytics_android_build_id = 0x7f080003;
        public static final int common_google_play_services_enable_button = 0x7f080004;
        public static final int common_google_play_services_enable_text = 0x7f080005;
        public static final int common_google_play_services_enable_title = 0x7f080006;
        public static final int common_google_play_services_install_button = 0x7f080007;
        public static final int common_google_play_services_install_text = 0x7f080008;
        public static final int common_google_play_services_install_title = 0x7f080009;
        public static final int common_google_play_services_notification_channel_name = 0x7f08000a;
        public static final int common_google_play_services_notification_ticker = 0x7f08000b;
        public static final int common_google_play_services_unknown_issue = 0x7f08000c;
        public static final int common_google_play_services_unsupported_text = 0x7f08000d;
        public static final int common_google_play_services_update_button = 0x7f08000e;
        public static final int common_google_play_services_update_text = 0x7f08000f;
        public static final int common_google_play_services_update_title = 0x7f080010;
        public static final int common_google_play_services_updating_text = 0x7f080011;
        public static final int common_google_play_services_wear_update_text = 0x7f080012;
        public static final int common_open_on_phone = 0x7f080013;
        public static final int common_signin_button_text = 0x7f080014;
        public static final int common_signin_button_text_long = 0x7f080015;
        public static final int launcher_name = 0x7f080016;
    }

    public static final class raw {
        public static final int ref_conf = 0x7f070000;
        public static final int ref_matrix = 0x7f070001;
        public static final int scan_data = 0x7f070002;
    }

    public static final class mipmap {
        public static final int icon = 0x7f060000;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f050000;
    }

    public static final class id {
        public static final int adjust_height = 0x7f040000;
        public static final int adjust_width = 0x7f040001;
        public static final int auto = 0x7f040002;
        public static final int dark = 0x7f040003;
        public static final int icon_only = 0x7f040004;
        public static final int light = 0x7f040005;
        public static final int none = 0x7f040006;
        public static final int standard = 0x7f040007;
        public static final int wide = 0x7f040008;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f030000;
        public static final int common_google_signin_btn_icon_dark = 0x7f030001;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f030002;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f030003;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f030004;
        public static final int common_google_signin_btn_icon_disabled = 0x7f030005;
        public static final int common_google_signin_btn_icon_light = 0x7f030006;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f030007;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f030008;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f030009;
        public static final int common_google_signin_btn_text_dark = 0x7f03000a;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f03000b;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f03000c;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f03000d;
        public static final int common_google_signin_btn_text_disabled = 0x7f03000e;
        public static final int common_google_signin_btn_text_light = 0x7f03000f;
        public static final int common_google_signin_btn_text_light_focused = 0x7f030010;
        public static final int common_google_signin_btn_text_light_normal = 0x7f030011;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f030012;
        public static final int googleg_disabled_color_18 = 0x7f030013;
        public static final int googleg_standard_color_18 = 0x7f030014;
        public static final int icon = 0x7f030015;
        public static final int screen = 0x7f030016;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f020000;
        public static final int common_google_signin_btn_text_dark_default = 0x7f020001;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020002;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020003;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020004;
        public static final int common_google_signin_btn_text_light = 0x7f020005;
        public static final int common_google_signin_btn_text_light_default = 0x7f020006;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020007;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020008;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f020009;
        public static final int common_google_signin_btn_tint = 0x7f02000a;
    }

    public static final class attr {
        public static final int buttonSize = 0x7f010000;
        public static final int circleCrop = 0x7f010001;
        public static final int colorScheme = 0x7f010002;
        public static final int imageAspectRatio = 0x7f010003;
        public static final int imageAspectRatioAdjust = 0x7f010004;
        public static final int scopeUris = 0x7f010005;
    }
}
