package androidx.core;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] ColorStateListItem = new int[]{
                android.R.attr.color,
                android.R.attr.alpha,
                attr.alpha
        };

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] FontFamilyFont = new int[]{
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                android.R.attr.ttcIndex,
                android.R.attr.fontVariationSettings,
                attr.font,
                attr.fontStyle,
                attr.fontVariationSettings,
                attr.fontWeight,
                attr.ttcIndex
        };

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[]{
                attr.fontProviderAuthority,
                attr.fontProviderCerts,
                attr.fontProviderFetchStrategy,
                attr.fontProviderFetchTimeout,
                attr.fontProviderPackage,
                attr.fontProviderQuery
        };

        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{
                android.R.attr.color,
                android.R.attr.offset
        };

        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColor = new int[]{
                android.R.attr.startColor,
                android.R.attr.endColor,
                android.R.attr.type,
                android.R.attr.centerX,
                android.R.attr.centerY,
                android.R.attr.gradientRadius,
                android.R.attr.tileMode,
                android.R.attr.centerColor,
                android.R.attr.startX,
                android.R.attr.startY,
                android.R.attr.endX,
                android.R.attr.endY
        };

        private styleable() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558649;
        public static final int TextAppearance_Compat_Notification_Info = 2131558650;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558652;
        public static final int TextAppearance_Compat_Notification_Time = 2131558655;
        public static final int TextAppearance_Compat_Notification_Title = 2131558657;
        public static final int Widget_Compat_NotificationActionContainer = 2131558770;
        public static final int Widget_Compat_NotificationActionText = 2131558771;

        private style() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131492984;

        private string() {}
    }

    public static final class layout {
        public static final int notification_action = 2131296290;
        public static final int notification_action_tombstone = 2131296291;
        public static final int notification_template_custom_big = 2131296298;
        public static final int notification_template_icon_group = 2131296299;
        public static final int notification_template_part_chronometer = 2131296303;
        public static final int notification_template_part_time = 2131296304;

        private layout() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230727;

        private integer() {}
    }

    public static final class id {
        public static final int action_container = 2131165204;
        public static final int action_divider = 2131165206;
        public static final int action_image = 2131165207;
        public static final int action_text = 2131165213;
        public static final int actions = 2131165214;
        public static final int async = 2131165224;
        public static final int blocking = 2131165227;
        public static final int chronometer = 2131165242;
        public static final int forever = 2131165269;
        public static final int icon = 2131165278;
        public static final int icon_group = 2131165279;
        public static final int info = 2131165283;
        public static final int italic = 2131165284;
        public static final int line1 = 2131165293;
        public static final int line3 = 2131165294;
        public static final int normal = 2131165303;
        public static final int notification_background = 2131165308;
        public static final int notification_main_column = 2131165309;
        public static final int notification_main_column_container = 2131165310;
        public static final int right_icon = 2131165324;
        public static final int right_side = 2131165325;
        public static final int tag_transition_group = 2131165369;
        public static final int tag_unhandled_key_event_manager = 2131165370;
        public static final int tag_unhandled_key_listeners = 2131165371;
        public static final int text = 2131165373;
        public static final int text2 = 2131165374;
        public static final int time = 2131165377;
        public static final int title = 2131165378;

        private id() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099759;
        public static final int notification_bg = 2131099760;
        public static final int notification_bg_low = 2131099761;
        public static final int notification_bg_low_normal = 2131099762;
        public static final int notification_bg_low_pressed = 2131099763;
        public static final int notification_bg_normal = 2131099764;
        public static final int notification_bg_normal_pressed = 2131099765;
        public static final int notification_icon_background = 2131099766;
        public static final int notification_template_icon_bg = 2131099767;
        public static final int notification_template_icon_low_bg = 2131099768;
        public static final int notification_tile_bg = 2131099769;
        public static final int notify_panel_notification_icon_bg = 2131099770;

        private drawable() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034187;
        public static final int compat_button_inset_vertical_material = 2131034188;
        public static final int compat_button_padding_horizontal_material = 2131034189;
        public static final int compat_button_padding_vertical_material = 2131034190;
        public static final int compat_control_corner_material = 2131034191;
        public static final int compat_notification_large_icon_max_height = 2131034192;
        public static final int compat_notification_large_icon_max_width = 2131034193;
        public static final int notification_action_icon_size = 2131034203;
        public static final int notification_action_text_size = 2131034204;
        public static final int notification_big_circle_margin = 2131034205;
        public static final int notification_content_margin_start = 2131034206;
        public static final int notification_large_icon_height = 2131034207;
        public static final int notification_large_icon_width = 2131034208;
        public static final int notification_main_column_padding_top = 2131034209;
        public static final int notification_media_narrow_margin = 2131034210;
        public static final int notification_right_icon_size = 2131034211;
        public static final int notification_right_side_padding_top = 2131034212;
        public static final int notification_small_icon_background_padding = 2131034213;
        public static final int notification_small_icon_size_as_large = 2131034214;
        public static final int notification_subtext_size = 2131034215;
        public static final int notification_top_pad = 2131034216;
        public static final int notification_top_pad_large_text = 2131034217;

        private dimen() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968648;
        public static final int notification_icon_bg_color = 2130968649;
        public static final int ripple_material_light = 2130968660;
        public static final int secondary_text_default_material_light = 2130968662;

        private color() {}
    }

    public static final class attr {
        public static final int alpha = 2130837546;
        public static final int font = 2130837637;
        public static final int fontProviderAuthority = 2130837639;
        public static final int fontProviderCerts = 2130837640;
        public static final int fontProviderFetchStrategy = 2130837641;
        public static final int fontProviderFetchTimeout = 2130837642;
        public static final int fontProviderPackage = 2130837643;
        public static final int fontProviderQuery = 2130837644;
        public static final int fontStyle = 2130837645;
        public static final int fontVariationSettings = 2130837646;
        public static final int fontWeight = 2130837647;
        public static final int ttcIndex = 2130837814;

        private attr() {}
    }
}
