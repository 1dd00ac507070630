/*
 * Maps string resource names to fixed integer ids through compile-time constants held in one
 * nested class, so code can name a string by a constant rather than a raw number. The ids rise by
 * exactly one from each entry to the next. The entries are ordered by name in character-code
 * order, capitals before lowercase letters and digits before both. That order is why the
 * capitalized names and the IDS_ block come first and the lowercase names close the list. There
 * are no methods or mutable state; callers read each static final int directly.
 */
package com.solvevia.decibel;

/**
 * Declared final so it cannot be subclassed; it holds no members of its own and only encloses the
 * nested id holder, so callers write AppResources.StringIds followed by the constant name.
 */
public final class AppResources {
    // String resource ids
    public static final class StringIds {
        /**
         * First id of the run; each following constant is one greater than the one before, so
         * Enable is 2131558401 and the last entry is 2131558651, giving 252 ids in all. Each one
         * is a static final int set from a literal, so the Java compiler copies the number into
         * every class that reads it, and a changed value reaches only code recompiled against this
         * class.
         */
        public static final int Classic = 2131558400;
        public static final int Enable = 2131558401;
        public static final int Get = 2131558402;
        public static final int Graph = 2131558403;
        /**
         * A digit after the prefix sorts ahead of every capital letter, which is why the 468 pair
         * opens the IDS_ block before any lettered IDS_ name.
         */
        public static final int IDS_468_WEIGHTING = 2131558404;
        public static final int IDS_468_WEIGHTING_DESC = 2131558405;
        public static final int IDS_ASK_FOR_SUPPORT = 2131558406;
        public static final int IDS_AVERAGE = 2131558407;
        public static final int IDS_AVERAGE_DESC = 2131558408;
        /**
         * Among capitals the underscore sorts after every letter, so IDS_AVERAGE and
         * IDS_AVERAGE_DESC come before IDS_A_WEIGHTING, and the same rule places IDS_C_WEIGHTING
         * after IDS_CLOSE.
         */
        public static final int IDS_A_WEIGHTING = 2131558409;
        public static final int IDS_A_WEIGHTING_DESC = 2131558410;
        public static final int IDS_B_WEIGHTING = 2131558411;
        public static final int IDS_B_WEIGHTING_DESC = 2131558412;
        public static final int IDS_CALIBRATION = 2131558413;
        public static final int IDS_CALIBRATION_TRIMMING = 2131558414;
        public static final int IDS_CAMERA_PERMISSION_REQUIRED_MESSAGE = 2131558415;
        public static final int IDS_CANCEL = 2131558416;
        public static final int IDS_CHECK_OUT_THIS_APP = 2131558417;
        public static final int IDS_CLOSE = 2131558418;
        public static final int IDS_C_WEIGHTING = 2131558419;
        public static final int IDS_C_WEIGHTING_DESC = 2131558420;
        /**
         * The numbered level names follow text order, not numeric order: _1 is 2131558421, _10
         * through _19 take the next ten ids, and _2 lands at 2131558432, eleven above _1. A
         * level's id therefore cannot be computed as a base plus its number; each level must be
         * read through its own constant.
         */
        public static final int IDS_DECIBEL_LEVEL_NAME_1 = 2131558421;
        public static final int IDS_DECIBEL_LEVEL_NAME_10 = 2131558422;
        public static final int IDS_DECIBEL_LEVEL_NAME_11 = 2131558423;
        public static final int IDS_DECIBEL_LEVEL_NAME_12 = 2131558424;
        public static final int IDS_DECIBEL_LEVEL_NAME_13 = 2131558425;
        public static final int IDS_DECIBEL_LEVEL_NAME_14 = 2131558426;
        public static final int IDS_DECIBEL_LEVEL_NAME_15 = 2131558427;
        public static final int IDS_DECIBEL_LEVEL_NAME_16 = 2131558428;
        public static final int IDS_DECIBEL_LEVEL_NAME_17 = 2131558429;
        public static final int IDS_DECIBEL_LEVEL_NAME_18 = 2131558430;
        public static final int IDS_DECIBEL_LEVEL_NAME_19 = 2131558431;
        public static final int IDS_DECIBEL_LEVEL_NAME_2 = 2131558432;
        public static final int IDS_DECIBEL_LEVEL_NAME_20 = 2131558433;
        public static final int IDS_DECIBEL_LEVEL_NAME_21 = 2131558434;
        /**
         * After _2 at 2131558432, _20 and _21 take 2131558433 and 2131558434, so _3 through _9
         * step by one from 2131558435 to 2131558441.
         */
        public static final int IDS_DECIBEL_LEVEL_NAME_3 = 2131558435;
        public static final int IDS_DECIBEL_LEVEL_NAME_4 = 2131558436;
        public static final int IDS_DECIBEL_LEVEL_NAME_5 = 2131558437;
        public static final int IDS_DECIBEL_LEVEL_NAME_6 = 2131558438;
        public static final int IDS_DECIBEL_LEVEL_NAME_7 = 2131558439;
        public static final int IDS_DECIBEL_LEVEL_NAME_8 = 2131558440;
        public static final int IDS_DECIBEL_LEVEL_NAME_9 = 2131558441;
        public static final int IDS_DEVICE_INFO = 2131558442;
        public static final int IDS_DONE = 2131558443;
        /**
         * Each bare name in this block sits directly before its _DESC partner, because a string
         * that is a prefix of another sorts first; here IDS_DOSE is 2131558444 and IDS_DOSE_DESC
         * is 2131558445.
         */
        public static final int IDS_DOSE = 2131558444;
        public static final int IDS_DOSE_DESC = 2131558445;
        public static final int IDS_DOSIMETER = 2131558446;
        /**
         * IDS_DOUBLING_RATE precedes IDS_DO_YOU_WANT_TO_CONTINUE because the capital U sorts below
         * the underscore at the same position.
         */
        public static final int IDS_DOUBLING_RATE = 2131558447;
        public static final int IDS_DO_YOU_WANT_TO_CONTINUE = 2131558448;
        public static final int IDS_DURATION = 2131558449;
        public static final int IDS_FAST = 2131558450;
        public static final int IDS_FAST_RESPONSE_TIME = 2131558451;
        public static final int IDS_FAST_RESPONSE_TIME_DESC = 2131558452;
        public static final int IDS_FREQUENCY_WEIGHTINGS = 2131558453;
        public static final int IDS_FREQUENCY_WEIGHTINGS_DESC = 2131558454;
        /**
         * IDS_FREQUENCY_WEIGHTINGS_DESC comes before IDS_FREQUENCY_WEIGHTING_FILTER since S sorts
         * below the underscore, and the shorter IDS_FREQ_ name follows both because U also sorts
         * below the underscore.
         */
        public static final int IDS_FREQUENCY_WEIGHTING_FILTER = 2131558455;
        public static final int IDS_FREQ_WEIGHTINGS_LIMIT_DESC = 2131558456;
        public static final int IDS_GENERAL = 2131558457;
        public static final int IDS_GLOSSARY = 2131558458;
        public static final int IDS_HAS_CALIBRATED_MESSAGE = 2131558459;
        public static final int IDS_HAS_NOT_CALIBRATED_MESSAGE = 2131558460;
        public static final int IDS_HELP_AND_SUPPORT = 2131558461;
        public static final int IDS_HISTORY_RECORDS = 2131558462;
        public static final int IDS_INSTADECIBEL_DESC = 2131558463;
        public static final int IDS_INVITATION_CTA = 2131558464;
        public static final int IDS_INVITATION_DEEP_LINK = 2131558465;
        public static final int IDS_INVITATION_MESSAGE = 2131558466;
        public static final int IDS_INVITATION_TITLE = 2131558467;
        public static final int IDS_LAST_3_MINUTES = 2131558468;
        public static final int IDS_LOCATION_PERMISSION_REQUIRED_MESSAGE = 2131558469;
        /**
         * IDS_MAX at 2131558470 and IDS_MAX_DESC at 2131558471 show the bare-name-then-description
         * pairing again, with IDS_MICROPHONE_PERMISSION_REQUIRED_MESSAGE fitted between the MAX
         * and MIN pairs by plain letter order.
         */
        public static final int IDS_MAX = 2131558470;
        public static final int IDS_MAX_DESC = 2131558471;
        public static final int IDS_MICROPHONE_PERMISSION_REQUIRED_MESSAGE = 2131558472;
        public static final int IDS_MIN = 2131558473;
        public static final int IDS_MIN_DESC = 2131558474;
        public static final int IDS_MORE_INFORMATION = 2131558475;
        public static final int IDS_NEW = 2131558476;
        public static final int IDS_NEW_RECORD_NAME = 2131558477;
        public static final int IDS_OK = 2131558478;
        public static final int IDS_PEAK = 2131558479;
        public static final int IDS_PEAK_DESC = 2131558480;
        public static final int IDS_PRIVACY = 2131558481;
        public static final int IDS_RESET_ALL_ASKING = 2131558482;
        public static final int IDS_RESET_MAX_VALUE_ASKING = 2131558483;
        public static final int IDS_RESPONSE_TIME = 2131558484;
        public static final int IDS_REVIEW_ON_STORE = 2131558485;
        public static final int IDS_SAVE = 2131558486;
        public static final int IDS_SAVE_HISTORY_COUNT_LIMIT_DESC = 2131558487;
        public static final int IDS_SAVE_HISTORY_DURATION_LIMIT_DESC = 2131558488;
        public static final int IDS_SAVE_RECODING_DESC = 2131558489;
        public static final int IDS_SEND = 2131558490;
        public static final int IDS_SEND_US_YOUR_CALIBRATION = 2131558491;
        public static final int IDS_SEND_US_YOUR_CALIBRATION_MESSAGE = 2131558492;
        public static final int IDS_SETTINGS = 2131558493;
        public static final int IDS_SHARE_WITH_YOUR_FRIENDS = 2131558494;
        public static final int IDS_SHOP_DECIBEL_DATA_EXPORT_DESC = 2131558495;
        public static final int IDS_SHOP_DECIBEL_DATA_EXPORT_TITLE = 2131558496;
        public static final int IDS_SHOP_DECIBEL_WEIGHTINGS_DESC = 2131558497;
        public static final int IDS_SHOP_DECIBEL_WEIGHTINGS_TITLE = 2131558498;
        public static final int IDS_SHOP_OWNED_ITEM_DESC = 2131558499;
        public static final int IDS_SHOP_PRO_VERSION_DESC = 2131558500;
        public static final int IDS_SHOP_PRO_VERSION_TITLE = 2131558501;
        public static final int IDS_SHOP_REMOVE_ADS_DESC = 2131558502;
        public static final int IDS_SHOP_REMOVE_ADS_TITLE = 2131558503;
        public static final int IDS_SHOW_PEAKS = 2131558504;
        public static final int IDS_SLOW = 2131558505;
        public static final int IDS_SLOW_RESPONSE_TIME = 2131558506;
        public static final int IDS_SLOW_RESPONSE_TIME_DESC = 2131558507;
        public static final int IDS_SOUND_LEVEL_METER = 2131558508;
        public static final int IDS_SOUND_LEVEL_METER_DESC = 2131558509;
        public static final int IDS_SPEED = 2131558510;
        public static final int IDS_STANDARD = 2131558511;
        public static final int IDS_SUMMARY_REPORT = 2131558512;
        public static final int IDS_SWIPE_LEFT_FOR_MORE = 2131558513;
        public static final int IDS_TAP_TO_CHANGE = 2131558514;
        public static final int IDS_TAP_TO_CLOSE = 2131558515;
        /**
         * IDS_THANKS_FOR_USING sorts ahead of the three IDS_THANK_YOU_ entries because S comes
         * before the underscore in character-code order.
         */
        public static final int IDS_THANKS_FOR_USING = 2131558516;
        public static final int IDS_THANK_YOU_FOR_UNLOCKING_DEDIBEL_DATA_PACK = 2131558517;
        public static final int IDS_THANK_YOU_FOR_UNLOCKING_DEDIBEL_FILTERS = 2131558518;
        public static final int IDS_THANK_YOU_FOR_UPGRADING_TO_PREMIUM = 2131558519;
        public static final int IDS_THRESHOLD = 2131558520;
        public static final int IDS_TRIMMING = 2131558521;
        public static final int IDS_TRIMMING_DESC = 2131558522;
        public static final int IDS_TWA = 2131558523;
        public static final int IDS_TWA_DESC = 2131558524;
        public static final int IDS_TYPE = 2131558525;
        public static final int IDS_UPGRADE = 2131558526;
        public static final int IDS_UPGRADE_NOTICE = 2131558527;
        public static final int IDS_UPGRADE_PRO_MESSAGE = 2131558528;
        public static final int IDS_UPGRADE_TO = 2131558529;
        public static final int IDS_VERSION = 2131558530;
        public static final int IDS_WRITE_EXTERNAL_STRAGE_PERMISSION_REQUIRED_MESSAGE = 2131558531;
        public static final int IDS_YES = 2131558532;
        public static final int IDS_Z_WEIGHTING = 2131558533;
        public static final int IDS_Z_WEIGHTING_DESC = 2131558534;
        public static final int Language = 2131558535;
        public static final int Later = 2131558536;
        public static final int Name = 2131558537;
        public static final int Record = 2131558538;
        public static final int Theme = 2131558539;
        public static final int Translator = 2131558540;
        /**
         * From here on every name begins with a lowercase letter, which sorts after every capital,
         * so this group closes the table and runs from 2131558541 to 2131558651.
         */
        public static final int abc_action_bar_home_description = 2131558541;
        public static final int abc_action_bar_up_description = 2131558542;
        public static final int abc_action_menu_overflow_description = 2131558543;
        public static final int abc_action_mode_done = 2131558544;
        /**
         * Among lowercase names the underscore sorts before every letter, the reverse of its place
         * among capitals, so activity_chooser_view_see_all precedes
         * activitychooserview_choose_application.
         */
        public static final int abc_activity_chooser_view_see_all = 2131558545;
        public static final int abc_activitychooserview_choose_application = 2131558546;
        public static final int abc_capital_off = 2131558547;
        public static final int abc_capital_on = 2131558548;
        public static final int abc_font_family_body_1_material = 2131558549;
        public static final int abc_font_family_body_2_material = 2131558550;
        public static final int abc_font_family_button_material = 2131558551;
        public static final int abc_font_family_caption_material = 2131558552;
        public static final int abc_font_family_display_1_material = 2131558553;
        public static final int abc_font_family_display_2_material = 2131558554;
        public static final int abc_font_family_display_3_material = 2131558555;
        public static final int abc_font_family_display_4_material = 2131558556;
        public static final int abc_font_family_headline_material = 2131558557;
        public static final int abc_font_family_menu_material = 2131558558;
        public static final int abc_font_family_subhead_material = 2131558559;
        public static final int abc_font_family_title_material = 2131558560;
        /**
         * abc_search_hint precedes the abc_searchview_ entries for the same reason, the underscore
         * after search sorting below v.
         */
        public static final int abc_search_hint = 2131558561;
        public static final int abc_searchview_description_clear = 2131558562;
        public static final int abc_searchview_description_query = 2131558563;
        public static final int abc_searchview_description_search = 2131558564;
        public static final int abc_searchview_description_submit = 2131558565;
        public static final int abc_searchview_description_voice = 2131558566;
        public static final int abc_shareactionprovider_share_with = 2131558567;
        public static final int abc_shareactionprovider_share_with_application = 2131558568;
        public static final int abc_toolbar_collapse_description = 2131558569;
        /**
         * app_name precedes appbar_scrolling_view_behavior because its underscore at the fourth
         * character sorts below b.
         */
        public static final int app_name = 2131558570;
        public static final int appbar_scrolling_view_behavior = 2131558571;
        public static final int appirator_app_title = 2131558572;
        public static final int appirator_market_url = 2131558573;
        public static final int bottom_sheet_behavior = 2131558574;
        public static final int character_counter_pattern = 2131558575;
        /**
         * The fifteen common_google_play_services_ entries take the consecutive ids 2131558576 to
         * 2131558590, ordered by the word after the shared prefix.
         */
        public static final int common_google_play_services_enable_button = 2131558576;
        public static final int common_google_play_services_enable_text = 2131558577;
        public static final int common_google_play_services_enable_title = 2131558578;
        public static final int common_google_play_services_install_button = 2131558579;
        public static final int common_google_play_services_install_text = 2131558580;
        public static final int common_google_play_services_install_title = 2131558581;
        public static final int common_google_play_services_notification_channel_name = 2131558582;
        public static final int common_google_play_services_notification_ticker = 2131558583;
        public static final int common_google_play_services_unknown_issue = 2131558584;
        public static final int common_google_play_services_unsupported_text = 2131558585;
        public static final int common_google_play_services_update_button = 2131558586;
        public static final int common_google_play_services_update_text = 2131558587;
        public static final int common_google_play_services_update_title = 2131558588;
        public static final int common_google_play_services_updating_text = 2131558589;
        public static final int common_google_play_services_wear_update_text = 2131558590;
        public static final int common_open_on_phone = 2131558591;
        public static final int common_signin_button_text = 2131558592;
        public static final int common_signin_button_text_long = 2131558593;
        public static final int creating_csv_data = 2131558594;
        public static final int decibel_x_free_get_desc = 2131558595;
        public static final int default_web_client_id = 2131558596;
        public static final int delete_all_history_records = 2131558597;
        public static final int expand_button_title = 2131558598;
        public static final int firebase_database_url = 2131558599;
        public static final int gcm_defaultSenderId = 2131558600;
        public static final int get_it_free = 2131558601;
        public static final int google_api_key = 2131558602;
        public static final int google_app_id = 2131558603;
        public static final int google_crash_reporting_api_key = 2131558604;
        public static final int google_storage_bucket = 2131558605;
        public static final int icloud_sync = 2131558606;
        public static final int modern_dark = 2131558607;
        public static final int more_apps = 2131558608;
        /**
         * Within the path_password_ entries, names extending path_password_eye follow it directly,
         * and path_password_strike_through comes last since e sorts before s.
         */
        public static final int password_toggle_content_description = 2131558609;
        public static final int path_password_eye = 2131558610;
        public static final int path_password_eye_mask_strike_through = 2131558611;
        public static final int path_password_eye_mask_visible = 2131558612;
        public static final int path_password_strike_through = 2131558613;
        public static final int prevent_application_sleep = 2131558614;
        public static final int project_id = 2131558615;
        /**
         * rate sits before its rate_ variants because it is a prefix of each, and all five precede
         * reference_chart.
         */
        public static final int rate = 2131558616;
        public static final int rate_cancel = 2131558617;
        public static final int rate_later = 2131558618;
        public static final int rate_message = 2131558619;
        public static final int rate_title = 2131558620;
        public static final int reference_chart = 2131558621;
        public static final int rendering_history_graph = 2131558622;
        public static final int reset_recording = 2131558623;
        public static final int restore_purchases = 2131558624;
        public static final int s1 = 2131558625;
        public static final int s2 = 2131558626;
        public static final int s3 = 2131558627;
        public static final int s4 = 2131558628;
        public static final int s5 = 2131558629;
        public static final int s6 = 2131558630;
        public static final int s7 = 2131558631;
        public static final int save_recording = 2131558632;
        public static final int search_menu_title = 2131558633;
        public static final int show_real_life_references = 2131558634;
        public static final int show_tooltip = 2131558635;
        public static final int slide_to_change_graph_tap_to_show_hide_peak = 2131558636;
        public static final int status_bar_notification_info_overflow = 2131558637;
        public static final int summary_collapsed_preference_list = 2131558638;
        public static final int tap_to_reset_max_value = 2131558639;
        public static final int tap_to_start_stop_the_tool = 2131558640;
        public static final int tap_to_switch_to_dosimeter = 2131558641;
        /**
         * the_current_recording_data_will_be_reset comes before
         * there_is_no_purchases_to_be_restored since the underscore sorts below r.
         */
        public static final int the_current_recording_data_will_be_reset = 2131558642;
        public static final int there_is_no_purchases_to_be_restored = 2131558643;
        public static final int toolbox_free_get_desc = 2131558644;
        public static final int toolbox_pro_upgrade_desc = 2131558645;
        public static final int translator_x_free_get_desc = 2131558646;
        public static final int translator_x_pro_upgrade_desc = 2131558647;
        public static final int v7_preference_off = 2131558648;
        public static final int v7_preference_on = 2131558649;
        public static final int waveform_display = 2131558650;
        /**
         * Last entry of the run, so no constant in this table holds an id above 2131558651 or
         * below 2131558400.
         */
        public static final int x_purchased_items_have_been_restored = 2131558651;
    }
}
