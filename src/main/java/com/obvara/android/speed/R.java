package com.obvara.android.speed;

public final class R {
    public static final class anim {
        public static final int gps_anim=0x7f040000;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f090000;
        public static final int ga_reportUncaughtExceptions=0x7f090001;
    }
    public static final class color {
        public static final int accent=0x7f0a0000;
        public static final int app_background=0x7f0a0001;
        public static final int coffee=0x7f0a0002;
        public static final int field_settings=0x7f0a0003;
        public static final int green=0x7f0a0004;
        public static final int label_settings=0x7f0a0005;
        public static final int red=0x7f0a0006;
        public static final int settings_field_bg=0x7f0a0007;
        public static final int settings_separator_line=0x7f0a0008;
        public static final int speed_default=0x7f0a0009;
        public static final int text_settings=0x7f0a000a;
        public static final int transparent=0x7f0a000b;
        public static final int txt_camera_info=0x7f0a000c;
        public static final int txt_coffee_info=0x7f0a000d;
        public static final int white=0x7f0a000e;
        public static final int yellow=0x7f0a000f;
    }
    public static final class dimen {
        public static final int ad_full_button_font_size=0x7f070002;
        public static final int ad_full_button_size=0x7f070003;
        public static final int ad_full_codename_description_margin_top=0x7f070004;
        public static final int ad_full_codename_margin_top=0x7f070005;
        public static final int ad_full_logo_margin_left=0x7f070006;
        public static final int ad_full_logo_margin_top=0x7f070007;
        public static final int ad_full_offer_description_margin_top=0x7f070008;
        public static final int ad_full_offer_top_margin=0x7f070009;
        public static final int ad_full_width=0x7f07000a;
        public static final int ad_logo_size=0x7f07000b;
        public static final int distance_progressbar_bottom_margin=0x7f07000c;
        public static final int distance_progressbar_height=0x7f07000d;
        public static final int gps_search_size=0x7f07000e;
        public static final int gps_search_text_size=0x7f07000f;
        public static final int gps_search_text_width=0x7f070010;
        public static final int settings_cell_height=0x7f070011;
        public static final int speed_limit_margin=0x7f070012;
        public static final int speed_unit_top_margin=0x7f070013;
        /** Text size of speed.
         */
        public static final int text_size_speed=0x7f070000;
        /** Text size of speed unit.
         */
        public static final int text_size_speed_unit=0x7f070001;
    }
    public static final class drawable {
        public static final int ad_full_background=0x7f020000;
        public static final int ads_turn=0x7f020001;
        public static final int cuppps_logo=0x7f020002;
        public static final int gps_search=0x7f020003;
        public static final int ic_camera=0x7f020004;
        public static final int ic_car_normal=0x7f020005;
        public static final int ic_car_pressed=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int ic_mirror=0x7f020008;
        public static final int ic_mirror_old=0x7f020009;
        public static final int ic_notification=0x7f02000a;
        public static final int ic_on_normal=0x7f02000b;
        public static final int ic_settings=0x7f02000c;
        public static final int ic_settings_old=0x7f02000d;
        public static final int ic_slider_bg=0x7f02000e;
        public static final int ic_sound_off_normal=0x7f02000f;
        public static final int ic_sound_on_normal=0x7f020010;
        public static final int ic_speedlimit=0x7f020011;
        public static final int ic_tobg=0x7f020012;
        public static final int ic_tobg_old=0x7f020013;
        public static final int ic_update_normal=0x7f020014;
        public static final int ic_update_pressed=0x7f020015;
        public static final int mobilab_logo=0x7f020016;
        public static final int progressbar=0x7f020017;
        public static final int progressbar_coffee=0x7f020018;
        public static final int round_button_background=0x7f020019;
        public static final int setting_background=0x7f02001a;
        public static final int sound_checkbox=0x7f02001b;
        public static final int splash=0x7f02001c;
        public static final int splash_bg=0x7f02001d;
        public static final int splash_logo_text=0x7f02001e;
        public static final int splash_mobilablogo=0x7f02001f;
        public static final int splash_speedcamlogo=0x7f020020;
        public static final int tobg_old=0x7f020021;
        public static final int update_button=0x7f020022;
        public static final int warning_slider_car=0x7f020023;
    }
    public static final class id {
        public static final int ad_container=0x7f0b0008;
        public static final int ad_turn_icon=0x7f0b0009;
        public static final int audio_checkbox=0x7f0b001d;
        public static final int btn_close_ad=0x7f0b001a;
        public static final int btn_mirror=0x7f0b0002;
        public static final int btn_settings=0x7f0b0003;
        public static final int btn_start_backround_service=0x7f0b0001;
        public static final int button_post_logs=0x7f0b001b;
        public static final int container_ad_turn_text=0x7f0b000a;
        public static final int container_buttons=0x7f0b0000;
        public static final int container_full_ad=0x7f0b0014;
        public static final int container_getting_location=0x7f0b0012;
        public static final int content_root=0x7f0b0004;
        public static final int full_ad_logo=0x7f0b0016;
        public static final int gps_search=0x7f0b0013;
        public static final int gps_search_speed=0x7f0b000b;
        public static final int ic_camera=0x7f0b0006;
        public static final int mobiLink=0x7f0b0022;
        public static final int progress_distance=0x7f0b0010;
        public static final int recommendation_text=0x7f0b0021;
        public static final int seek_distance_warning=0x7f0b001c;
        public static final int speed_limit_container=0x7f0b0005;
        public static final int txt_ad_offer_road=0x7f0b000f;
        public static final int txt_distance=0x7f0b0011;
        public static final int txt_full_ad_codename=0x7f0b0019;
        public static final int txt_full_ad_codename_description=0x7f0b0018;
        public static final int txt_full_ad_description=0x7f0b0017;
        public static final int txt_full_ad_offer=0x7f0b0015;
        public static final int txt_speed=0x7f0b000d;
        public static final int txt_speed_approach=0x7f0b000c;
        public static final int txt_speed_limit=0x7f0b0007;
        public static final int txt_speed_unit=0x7f0b000e;
        public static final int updateButton=0x7f0b0020;
        public static final int updateContainer=0x7f0b001e;
        public static final int updateTextView=0x7f0b001f;
    }
    public static final class layout {
        public static final int include_buttonbar=0x7f030000;
        public static final int main=0x7f030001;
        public static final int setting=0x7f030002;
    }
    public static final class raw {
        public static final int adsound=0x7f050000;
        public static final int alertsound=0x7f050001;
        public static final int cameras=0x7f050002;
    }
    public static final class string {
        public static final int ad_massage_part1=0x7f060036;
        public static final int ad_massage_part2=0x7f060037;
        /** app name
         */
        public static final int app_name=0x7f060000;
        /** audio label
         */
        public static final int audio_label=0x7f060001;
        public static final int background_service_notification=0x7f060002;
        public static final int btn_buy=0x7f060003;
        public static final int btn_cancel=0x7f060004;
        public static final int btn_ok=0x7f060005;
        public static final int btn_subscribe=0x7f060006;
        public static final int btn_update=0x7f060007;
        public static final int btn_wait=0x7f060008;
        public static final int confirm_background_service_will_now_be_started=0x7f060009;
        public static final int confirm_background_title=0x7f06000a;
        public static final int confirm_mirror_buy_description=0x7f06000b;
        public static final int confirm_mirror_buy_title=0x7f06000c;
        public static final int confirm_mirror_description=0x7f06000d;
        public static final int confirm_mirror_title=0x7f06000e;
        public static final int description_button_mirror=0x7f06000f;
        public static final int description_button_service=0x7f060010;
        public static final int description_button_settings=0x7f060011;
        public static final int description_icon_camera=0x7f060012;
        public static final int description_image_mobi=0x7f060013;
        public static final int distance_start=0x7f060014;
        public static final int distance_unit=0x7f060015;
        public static final int ga_trackingId=0x7f060038;
        /** km/h
         */
        public static final int km_per_hour=0x7f060016;
        public static final int lbl_audio_setting=0x7f060017;
        /** m, meters
         */
        public static final int meters=0x7f060018;
        public static final int msg_billing_not_available=0x7f060019;
        public static final int msg_connection_error=0x7f06001a;
        public static final int msg_enable_gps=0x7f06001b;
        public static final int msg_remaining=0x7f06001c;
        public static final int notification_stop=0x7f06001d;
        public static final int play_description=0x7f06001e;
        public static final int play_inapp_hud_desc=0x7f06001f;
        public static final int play_inapp_hud_title=0x7f060020;
        public static final int play_inapp_subscription_desc=0x7f060021;
        public static final int play_inapp_subscription_title=0x7f060022;
        public static final int play_promo=0x7f060023;
        public static final int play_title=0x7f060024;
        public static final int radio_1_5km=0x7f060025;
        public static final int radio_1km=0x7f060026;
        public static final int radio_500m=0x7f060027;
        public static final int setting_cameraupdate=0x7f060028;
        public static final int setting_endnoteFirst=0x7f060029;
        public static final int setting_endnoteSecond=0x7f06002a;
        public static final int setting_endnoteThird=0x7f06002b;
        public static final int setting_mobiweblink=0x7f06002c;
        public static final int setting_warning=0x7f06002d;
        /** speed limit string
         */
        public static final int speed_limit=0x7f06002e;
        public static final int speed_start=0x7f06002f;
        public static final int title_subscription=0x7f060030;
        public static final int txt_default_price=0x7f060031;
        public static final int txt_determining_speed=0x7f060032;
        public static final int txt_last_updated=0x7f060033;
        public static final int txt_never_update=0x7f060034;
        public static final int txt_update_in_progress=0x7f060035;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int SplashTheme=0x7f080001;
        public static final int distance_seek_bar=0x7f080002;
        public static final int Button=0x7f080003;
        public static final int Button_Mirror=0x7f080004;
        public static final int Button_Service=0x7f080005;
        public static final int Button_Settings=0x7f080006;
        public static final int Progress=0x7f080007;
        public static final int Text=0x7f080008;
        public static final int Text_Ad=0x7f080009;
        public static final int Text_CameraInfo=0x7f08000a;
        public static final int Text_CoffeeInfo=0x7f08000b;
        public static final int Text_CoffeeInfoWhite=0x7f08000c;
        public static final int Text_Settings=0x7f08000d;
        public static final int Text_Settings_Field=0x7f08000e;
        public static final int Text_Settings_Label=0x7f08000f;
        public static final int Text_Speed=0x7f080010;
        public static final int Text_SpeedUnit=0x7f080011;
        public static final int Text_full_ad_codename=0x7f080012;
        public static final int Text_full_ad_codename_description=0x7f080013;
        public static final int Text_full_ad_description=0x7f080014;
        public static final int Text_full_offer=0x7f080015;
    }
}
