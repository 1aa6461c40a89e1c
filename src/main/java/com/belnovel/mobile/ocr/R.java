package com.belnovel.mobile.ocr;

public final class R {
  private R() {
  }

  public static final class animator {
    public static int fragment_close_enter = 2130837513;

    public static int fragment_close_exit = 2130837514;

    public static int fragment_fade_enter = 2130837515;

    public static int fragment_fade_exit = 2130837516;

    public static int fragment_open_enter = 2130837517;

    public static int fragment_open_exit = 2130837518;

    private animator() {
    }
  }

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 2130771996;

    private anim() {
    }
  }

  public static final class attr {
    public static int alpha = 2130903097;

    public static int font = 2130903592;

    public static int fontProviderAuthority = 2130903594;

    public static int fontProviderCerts = 2130903595;

    public static int fontProviderFetchStrategy = 2130903596;

    public static int fontProviderFetchTimeout = 2130903597;

    public static int fontProviderPackage = 2130903598;

    public static int fontProviderQuery = 2130903599;

    public static int fontStyle = 2130903601;

    public static int fontVariationSettings = 2130903602;

    public static int fontWeight = 2130903603;

    public static int ttcIndex = 2130904382;

    private attr() {
    }
  }

  public static final class bool {
    public static int enable_system_alarm_service_default = 2130968580;

    public static int enable_system_foreground_service_default = 2130968581;

    public static int enable_system_job_service_default = 2130968582;

    public static int workmanager_test_configuration = 2130968586;

    private bool() {
    }
  }

  public static final class color {
    public static int notification_action_color_filter = 2131034907;

    public static int notification_icon_bg_color = 2131034908;

    public static int ocr_viewfinder_color = 2131034910;

    public static int ripple_material_light = 2131034923;

    public static int secondary_text_default_material_light = 2131034926;

    private color() {
    }
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 2131099729;

    public static int activity_vertical_margin = 2131099730;

    public static int compat_button_inset_horizontal_material = 2131099750;

    public static int compat_button_inset_vertical_material = 2131099751;

    public static int compat_button_padding_horizontal_material = 2131099752;

    public static int compat_button_padding_vertical_material = 2131099753;

    public static int compat_control_corner_material = 2131099754;

    public static int compat_notification_large_icon_max_height = 2131099755;

    public static int compat_notification_large_icon_max_width = 2131099756;

    public static int notification_action_icon_size = 2131100470;

    public static int notification_action_text_size = 2131100471;

    public static int notification_big_circle_margin = 2131100472;

    public static int notification_content_margin_start = 2131100473;

    public static int notification_large_icon_height = 2131100474;

    public static int notification_large_icon_width = 2131100475;

    public static int notification_main_column_padding_top = 2131100476;

    public static int notification_media_narrow_margin = 2131100477;

    public static int notification_right_icon_size = 2131100478;

    public static int notification_right_side_padding_top = 2131100479;

    public static int notification_small_icon_background_padding = 2131100480;

    public static int notification_small_icon_size_as_large = 2131100481;

    public static int notification_subtext_size = 2131100482;

    public static int notification_top_pad = 2131100483;

    public static int notification_top_pad_large_text = 2131100484;

    public static int ocr_result_text_bottom_spacer = 2131100485;

    public static int ocr_result_text_size = 2131100486;

    public static int ocr_viewfinder_default_padding = 2131100487;

    public static int ocr_viewfinder_line_width = 2131100488;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int notification_action_background = 2131165457;

    public static int notification_bg = 2131165458;

    public static int notification_bg_low = 2131165459;

    public static int notification_bg_low_normal = 2131165460;

    public static int notification_bg_low_pressed = 2131165461;

    public static int notification_bg_normal = 2131165462;

    public static int notification_bg_normal_pressed = 2131165463;

    public static int notification_icon_background = 2131165464;

    public static int notification_template_icon_bg = 2131165466;

    public static int notification_template_icon_low_bg = 2131165467;

    public static int notification_tile_bg = 2131165468;

    public static int notify_panel_notification_icon_bg = 2131165469;

    public static int belnovel_ocr_viewfinder = 2131165542;

    private drawable() {
    }
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131296273;

    public static int accessibility_custom_action_0 = 2131296274;

    public static int accessibility_custom_action_1 = 2131296275;

    public static int accessibility_custom_action_10 = 2131296276;

    public static int accessibility_custom_action_11 = 2131296277;

    public static int accessibility_custom_action_12 = 2131296278;

    public static int accessibility_custom_action_13 = 2131296279;

    public static int accessibility_custom_action_14 = 2131296280;

    public static int accessibility_custom_action_15 = 2131296281;

    public static int accessibility_custom_action_16 = 2131296282;

    public static int accessibility_custom_action_17 = 2131296283;

    public static int accessibility_custom_action_18 = 2131296284;

    public static int accessibility_custom_action_19 = 2131296285;

    public static int accessibility_custom_action_2 = 2131296286;

    public static int accessibility_custom_action_20 = 2131296287;

    public static int accessibility_custom_action_21 = 2131296288;

    public static int accessibility_custom_action_22 = 2131296289;

    public static int accessibility_custom_action_23 = 2131296290;

    public static int accessibility_custom_action_24 = 2131296291;

    public static int accessibility_custom_action_25 = 2131296292;

    public static int accessibility_custom_action_26 = 2131296293;

    public static int accessibility_custom_action_27 = 2131296294;

    public static int accessibility_custom_action_28 = 2131296295;

    public static int accessibility_custom_action_29 = 2131296296;

    public static int accessibility_custom_action_3 = 2131296297;

    public static int accessibility_custom_action_30 = 2131296298;

    public static int accessibility_custom_action_31 = 2131296299;

    public static int accessibility_custom_action_4 = 2131296300;

    public static int accessibility_custom_action_5 = 2131296301;

    public static int accessibility_custom_action_6 = 2131296302;

    public static int accessibility_custom_action_7 = 2131296303;

    public static int accessibility_custom_action_8 = 2131296304;

    public static int accessibility_custom_action_9 = 2131296305;

    public static int action_container = 2131296321;

    public static int action_divider = 2131296323;

    public static int action_image = 2131296326;

    public static int action_text = 2131296334;

    public static int actions = 2131296335;

    public static int async = 2131296363;

    public static int background_texture = 2131296368;

    public static int blocking = 2131296377;

    public static int chronometer = 2131296416;

    public static int debugPreview = 2131296454;

    public static int dialog_button = 2131296471;

    public static int forever = 2131296539;

    public static int fragment_container_view_tag = 2131296546;

    public static int icon = 2131296574;

    public static int icon_group = 2131296576;

    public static int info = 2131296585;

    public static int italic = 2131296590;

    public static int line1 = 2131296609;

    public static int line3 = 2131296610;

    public static int normal = 2131296719;

    public static int notification_background = 2131296721;

    public static int notification_main_column = 2131296722;

    public static int notification_main_column_container = 2131296723;

    public static int ocr_container = 2131296724;

    public static int overlay = 2131296748;

    public static int preview_bounds = 2131296784;

    public static int right_icon = 2131296805;

    public static int right_side = 2131296806;

    public static int special_effects_controller_view_tag = 2131296860;

    public static int tag_accessibility_actions = 2131296889;

    public static int tag_accessibility_clickable_spans = 2131296890;

    public static int tag_accessibility_heading = 2131296891;

    public static int tag_accessibility_pane_title = 2131296892;

    public static int tag_screen_reader_focusable = 2131296896;

    public static int tag_transition_group = 2131296898;

    public static int tag_unhandled_key_event_manager = 2131296899;

    public static int tag_unhandled_key_listeners = 2131296900;

    public static int text = 2131296903;

    public static int text2 = 2131296904;

    public static int texture = 2131296921;

    public static int time = 2131296923;

    public static int title = 2131296924;

    public static int view_tree_lifecycle_owner = 2131297000;

    public static int view_tree_saved_state_registry_owner = 2131297002;

    public static int view_tree_view_model_store_owner = 2131297003;

    public static int viewfinder = 2131297004;

    public static int viewfinder_container = 2131297005;

    public static int visible_removing_fragment_view_tag = 2131297007;

    private id() {
    }
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131361865;

    private integer() {
    }
  }

  public static final class layout {
    public static int activity_ocr = 2131492898;

    public static int custom_dialog = 2131492908;

    public static int fragment_belnovel_ocr = 2131492929;

    public static int notification_action = 2131492990;

    public static int notification_action_tombstone = 2131492991;

    public static int notification_template_custom_big = 2131492998;

    public static int notification_template_icon_group = 2131492999;

    public static int notification_template_part_chronometer = 2131493003;

    public static int notification_template_part_time = 2131493004;

    private layout() {
    }
  }

  public static final class string {
    public static int APIErrorCodeInvalidRecordType = 2131951616;

    public static int APIErrorCodeInvalidRecords = 2131951617;

    public static int APIErrorCodeMismatchedRecordTypes = 2131951618;

    public static int APIErrorCodeMissingRecord = 2131951619;

    public static int APIErrorCodeMissingRecordID = 2131951620;

    public static int BelnovelOCROverlayContentDescription = 2131951635;

    public static int androidx_startup = 2131951671;

    public static int app_name = 2131951672;

    public static int status_bar_notification_info_overflow = 2131951900;

    private string() {
    }
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2132017690;

    public static int TextAppearance_Compat_Notification_Info = 2132017691;

    public static int TextAppearance_Compat_Notification_Line2 = 2132017693;

    public static int TextAppearance_Compat_Notification_Time = 2132017696;

    public static int TextAppearance_Compat_Notification_Title = 2132017698;

    public static int Widget_Compat_NotificationActionContainer = 2132018262;

    public static int Widget_Compat_NotificationActionText = 2132018263;

    private style() {
    }
  }

  public static final class styleable {
    public static int[] ColorStateListItem = {
    		16843173, 16843551, 16844359, 2130903097, 2130903711
    };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = {
    		2130903594, 2130903595, 2130903596, 2130903597, 2130903598, 2130903599, 2130903600
    };

    public static int[] FontFamilyFont = {
    		16844082, 16844083, 16844095, 16844143, 16844144, 2130903592, 2130903601, 2130903602, 2130903603, 2130904382
    };

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int[] Fragment = {
    		16842755, 16842960, 16842961
    };

    public static int[] FragmentContainerView = {
    		16842755, 16842961
    };

    public static int FragmentContainerView_android_name = 0;

    public static int FragmentContainerView_android_tag = 1;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_name = 0;

    public static int Fragment_android_tag = 2;

    public static int[] GradientColor = {
    		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 
        16844051
    };

    public static int[] GradientColorItem = {
    		16843173, 16844052
    };

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    private styleable() {
    }
  }
}
