package com.selbevan.belnovel_package;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int asterisk_color = 2130903113;
        public static int dragEdge = 2130903461;
        public static int flingVelocity = 2130903557;
        public static int hasSpace = 2130903618;
        public static int isAfterTextBold = 2130903670;
        public static int isMandatory = 2130903672;
        public static int minDistRequestDisallowParent = 2130903894;
        public static int mode = 2130903907;
        public static int textAfter = 2130904236;
        public static int typeface = 2130904383;
    }

    public static final class color {
        private color() {}

        public static int activity = 2131034139;
        public static int app_background = 2131034142;
        public static int app_color = 2131034143;
        public static int asterisk_color = 2131034144;
        public static int black_11 = 2131034149;
        public static int black_33 = 2131034150;
        public static int black_66 = 2131034151;
        public static int blood_glucose = 2131034153;
        public static int blood_pressure = 2131034154;
        public static int button_disable_background = 2131034165;
        public static int button_disable_color = 2131034166;
        public static int button_outline_disable_background = 2131034169;
        public static int button_outline_disable_color = 2131034170;
        public static int color_background_button = 2131034180;
        public static int color_outline_button = 2131034181;
        public static int color_outline_stroke = 2131034182;
        public static int color_states_button = 2131034183;
        public static int default_natural_black = 2131034195;
        public static int edittext_border_color = 2131034238;
        public static int heart_rate = 2131034243;
        public static int light_color = 2131034250;
        public static int links_color = 2131034251;
        public static int nav_back = 2131034906;
        public static int pulse_oximetry = 2131034920;
        public static int secondary_color = 2131034924;
        public static int tab_selector_text = 2131034937;
        public static int temperature = 2131034938;
        public static int textPrimaryColor = 2131034939;
        public static int text_headline_color = 2131034941;
        public static int text_hint_color = 2131034942;
        public static int transparent = 2131034945;
        public static int weight = 2131034973;
        public static int white = 2131034974;
    }

    public static final class dimen {
        private dimen() {}

        public static int bluetooth_icon_height = 2131099732;
        public static int bluetooth_icon_padding = 2131099733;
        public static int bluetooth_icon_size = 2131099734;
        public static int bluetooth_icon_width = 2131099735;
        public static int bluetooth_image_size = 2131099736;
        public static int bluetooth_image_y_padding = 2131099737;
        public static int bluetooth_screen_padding = 2131099738;
        public static int bluetooth_success_size = 2131099739;
        public static int body2_tv_size = 2131099740;
        public static int card_radius = 2131099743;
        public static int card_screen_bg_radius = 2131099744;
        public static int cigna_vital_padding = 2131099748;
        public static int dialog_bar_close_icon_padding = 2131099806;
        public static int dialog_bar_editText_margin_left = 2131099807;
        public static int dialog_bar_padding_left = 2131099808;
        public static int dialog_bar_padding_right = 2131099809;
        public static int h5_text_size = 2131099816;
        public static int layout_margin = 2131099827;
        public static int peripheral_icon_margin = 2131100489;
        public static int peripheral_icon_size = 2131100490;
        public static int sub_headline1_tv_size = 2131100499;
        public static int vitalsnap_instructions_margin_default = 2131100514;
        public static int vitalsnap_result_text_unit_size = 2131100515;
        public static int vitalsnap_result_text_value_size = 2131100516;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_belnovel_rouned_button_app_color = 2131165305;
        public static int checkbox_state_selector = 2131165315;
        public static int custom_progressbar = 2131165335;
        public static int divider = 2131165341;
        public static int form_edittext_background = 2131165343;
        public static int ic_back = 2131165348;
        public static int ic_checkbox_select_state = 2131165356;
        public static int ic_checkbox_uncheck_state = 2131165357;
        public static int ic_drop_down = 2131165360;
        public static int ic_med_info = 2131165367;
        public static int ic_my_plan_close = 2131165373;
        public static int ic_no_preview = 2131165374;
        public static int ic_poc_check_white = 2131165375;
        public static int ic_radio_check = 2131165376;
        public static int ic_radio_uncheck = 2131165377;
        public static int ic_right_icon = 2131165378;
        public static int launch_background = 2131165394;
        public static int logo_home = 2131165397;
        public static int radio_button_state_selector = 2131165471;
        public static int ripple_effectripple_effect_positive = 2131165472;
        public static int rounded_background_dialog_negative = 2131165474;
        public static int rounded_background_dialog_positive = 2131165475;
        public static int belnovel_ic_blood_glucose = 2131165534;
        public static int belnovel_ic_blood_pressure = 2131165535;
        public static int belnovel_ic_bluetooth_badge = 2131165536;
        public static int belnovel_ic_heart_rate = 2131165537;
        public static int belnovel_ic_pulse_oximetry = 2131165538;
        public static int belnovel_ic_steps = 2131165539;
        public static int belnovel_ic_temperature = 2131165540;
        public static int belnovel_ic_weight = 2131165541;
        public static int belnovel_vital_snap = 2131165543;
    }

    public static final class font {
        private font() {}

        public static int bold = 2131230720;
        public static int light = 2131230721;
        public static int medium = 2131230722;
        public static int regular = 2131230723;
        public static int ubuntu_font_family = 2131230724;
    }

    public static final class id {
        private id() {}

        public static int activity_select_peripheral_list = 2131296338;
        public static int adapter_select_peripheral_ble_icon = 2131296339;
        public static int adapter_select_peripheral_icon = 2131296340;
        public static int adapter_select_peripheral_text = 2131296341;
        public static int adapter_select_peripheral_text2 = 2131296342;
        public static int bodyText = 2131296379;
        public static int bold = 2131296380;
        public static int cancelButton = 2131296400;
        public static int close = 2131296422;
        public static int confirmLayout = 2131296429;
        public static int container = 2131296432;
        public static int continue_button = 2131296437;
        public static int deleteButton = 2131296460;
        public static int deleteLayout = 2131296461;
        public static int displayRecordLayout = 2131296480;
        public static int editText = 2131296496;
        public static int fragment_bluetooth_circle_background = 2131296540;
        public static int fragment_bluetooth_device_image = 2131296541;
        public static int fragment_bluetooth_instructions = 2131296542;
        public static int fragment_bluetooth_loading_indicator = 2131296543;
        public static int fragment_bluetooth_success = 2131296544;
        public static int headerLayout = 2131296560;
        public static int headerText = 2131296561;
        public static int helpButton = 2131296565;
        public static int helpIcon = 2131296566;
        public static int instructionLayout = 2131296586;
        public static int layout_root = 2131296603;
        public static int light = 2131296608;
        public static int lyt_container = 2131296626;
        public static int mainLayout = 2131296628;
        public static int medium = 2131296659;
        public static int normal = 2131296719;
        public static int okButton = 2131296726;
        public static int pBar = 2131296750;
        public static int pairButton = 2131296754;
        public static int pairLayout = 2131296755;
        public static int peripherialModel = 2131296770;
        public static int progressBar = 2131296788;
        public static int progressBarLayout = 2131296789;
        public static int rvPeripheralItem = 2131296811;
        public static int same_level = 2131296812;
        public static int saveButton = 2131296813;
        public static int swipe_layout = 2131296884;
        public static int swipeable_content = 2131296885;
        public static int title = 2131296924;
        public static int toolBar = 2131296928;
        public static int toolBarContainer = 2131296929;
        public static int tvNoDataAvailable = 2131296947;
        public static int tv_header_name = 2131296948;
        public static int txtNegativeButton = 2131296949;
        public static int txtPositiveButton = 2131296950;
        public static int txtSubtitle = 2131296951;
        public static int txtTitle = 2131296952;
        public static int txtTitle2 = 2131296953;
        public static int unit1_tv = 2131296981;
        public static int unit2_tv = 2131296982;
        public static int value1_tv = 2131296988;
        public static int value2_tv = 2131296989;
        public static int viewLayout = 2131296996;
    }

    public static final class layout {
        private layout() {}

        public static int activity_basetoolbar = 2131492892;
        public static int activity_bluetooth = 2131492893;
        public static int activity_main = 2131492896;
        public static int alert_dialog = 2131492902;
        public static int dialog_custom = 2131492924;
        public static int item_peropheral_list_view = 2131492937;
        public static int loader = 2131492938;
        public static int belnovel_adapter_select_peripheral = 2131493080;
        public static int belnovel_adapter_select_peripheral_type_header = 2131493081;
        public static int belnovel_devices_swipable_view = 2131493082;
        public static int belnovel_fragment_bluetooth = 2131493083;
        public static int belnovel_help_fragment_view = 2131493084;
        public static int belnovel_help_inner_view = 2131493085;
        public static int belnovel_read_fragment_bluetooth_view = 2131493086;
        public static int belnovel_select_peripheral_fragment_view = 2131493087;
    }

    public static final class string {
        private string() {}

        public static int alert_noo = 2131951668;
        public static int alert_yess = 2131951669;
        public static int all_devices = 2131951670;
        public static int are_you_sure_you_want_to_remove = 2131951674;
        public static int cancel = 2131951688;
        public static int confirm_reading_prompt = 2131951711;
        public static int continue1 = 2131951712;
        public static int cp_no = 2131951715;
        public static int cp_yes = 2131951716;
        public static int delete = 2131951717;
        public static int failed = 2131951737;
        public static int glucose_recording_confirmation_msg = 2131951743;
        public static int help = 2131951745;
        public static int instruction = 2131951748;
        public static int invalid_vital_value_msg = 2131951750;
        public static int negative_button_should_not_be_null = 2131951858;
        public static int new_readings = 2131951859;
        public static int no_data_available = 2131951861;
        public static int no_new_readings_found = 2131951862;
        public static int no_paired_device_available = 2131951863;
        public static int no_readings_found = 2131951864;
        public static int notifications_string = 2131951866;
        public static int ok = 2131951867;
        public static int pair = 2131951868;
        public static int pairing = 2131951869;
        public static int peripheral_type_blood_glucose = 2131951875;
        public static int peripheral_type_blood_pressure = 2131951876;
        public static int peripheral_type_heart_rate = 2131951877;
        public static int peripheral_type_pulse_oximetry = 2131951878;
        public static int peripheral_type_temperature = 2131951879;
        public static int peripheral_type_weight = 2131951880;
        public static int positive_button_should_not_be_null = 2131951881;
        public static int reading_type_blood_glucose = 2131951884;
        public static int reading_type_blood_pressure = 2131951885;
        public static int reading_type_heart_rate = 2131951886;
        public static int reading_type_pulse_oximetry = 2131951887;
        public static int reading_type_routine = 2131951888;
        public static int reading_type_temperature = 2131951889;
        public static int reading_type_weight = 2131951890;
        public static int recent_devices = 2131951891;
        public static int save = 2131951892;
        public static int str_confirm_reading_now = 2131951901;
        public static int str_model_belnovel = 2131951902;
        public static int str_permission_denied = 2131951903;
        public static int subtitle_should_not_null = 2131951904;
        public static int success = 2131951905;
        public static int title_should_not_null = 2131951908;
        public static int try_again = 2131951909;
        public static int updated_vitals_error_msg = 2131952032;
        public static int belnovel_connection_issues = 2131952035;
        public static int belnovel_error_title = 2131952036;
        public static int belnovel_help_option_1 = 2131952037;
        public static int belnovel_help_option_2 = 2131952038;
        public static int belnovel_pairing_issues = 2131952039;
        public static int belnovel_pairing_success = 2131952040;
        public static int view_all = 2131952041;
    }

    public static final class style {
        private style() {}

        public static int AppButtonStyle = 2132017163;
        public static int AppCardViewStyle = 2132017164;
        public static int AppCheckboxStyle = 2132017165;
        public static int AppEditTextStyle = 2132017166;
        public static int AppRadioButtonStyle = 2132017167;
        public static int AppSpinnerLayout = 2132017168;
        public static int AppSwitchStyle = 2132017169;
        public static int AppTextInputLayout = 2132017170;
        public static int AppTextViewStyle = 2132017171;
        public static int Body2TextStyle = 2132017451;
        public static int Button = 2132017452;
        public static int Button_Borderless = 2132017453;
        public static int Button_Borderless_Colored = 2132017454;
        public static int Button_RoundedCorner = 2132017455;
        public static int Button_Small = 2132017456;
        public static int Checkbox_colored = 2132017460;
        public static int CustomCardViewStyle = 2132017461;
        public static int DCT_Button_Outlined = 2132017462;
        public static int DialogTheme = 2132017463;
        public static int EditText_Form = 2132017464;
        public static int HeadLine1TextStyle = 2132017465;
        public static int HeadLine2TextStyle = 2132017466;
        public static int MaterialAlertDialogTheme = 2132017493;
        public static int MaterialAlertDialog_App = 2132017469;
        public static int MaterialAlertDialog_App_Title_Text = 2132017470;
        public static int MaterialAlertDialog_Button_Negative = 2132017471;
        public static int MaterialAlertDialog_Button_Positive = 2132017472;
        public static int MenuItemTextAppearance = 2132017494;
        public static int ShapeAppearanceOverlay_card_custom_corners = 2132017622;
        public static int ShapeAppearance_App_MediumComponent = 2132017558;
        public static int ShapeAppearance_Rounded = 2132017602;
        public static int SubHeadLine1TextStyle = 2132017623;
        public static int TabLayoutStyle = 2132017625;
        public static int TabLayoutTextAppearance = 2132017626;
        public static int Text = 2132017627;
        public static int Text_Body1 = 2132017628;
        public static int Text_Body2 = 2132017629;
        public static int Text_Caption = 2132017630;
        public static int Text_Display1 = 2132017631;
        public static int Text_Footnote = 2132017632;
        public static int Text_Headline = 2132017633;
        public static int Text_Label = 2132017634;
        public static int Text_Large = 2132017635;
        public static int Text_Links = 2132017636;
        public static int Text_ListHeader = 2132017637;
        public static int Text_ListViewAll = 2132017638;
        public static int Text_Medium = 2132017639;
        public static int Text_Subhead = 2132017640;
        public static int Text_Title = 2132017641;
        public static int Theme_Dct = 2132017790;
        public static int Theme_Dct_AppBarOverlay = 2132017791;
        public static int Theme_Dct_Dialog = 2132017792;
        public static int Theme_Dct_NoActionBar = 2132017793;
        public static int Theme_Dct_PopupOverlay = 2132017794;
        public static int Theme_Dct_TransFullScreenToolbar = 2132017795;
        public static int ToolBar_transparent = 2132017994;
        public static int switchStyle = 2132018575;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AppButton = { 2130904383 };
        public static int AppButton_typeface;
        public static int[] AppTextInputEditText = { 2130904383 };
        public static int AppTextInputEditText_typeface;
        public static int[] AppTextInputLayout = { 2130904383 };
        public static int AppTextInputLayout_typeface;
        public static int[] AppTextView = {
            2130903113, 2130903618, 2130903670, 2130903672, 2130904236, 2130904383
        };
        public static int AppTextView_asterisk_color;
        public static int AppTextView_hasSpace = 1;
        public static int AppTextView_isAfterTextBold = 2;
        public static int AppTextView_isMandatory = 3;
        public static int AppTextView_textAfter = 4;
        public static int AppTextView_typeface = 5;
        public static int[] SwipeRevealLayout = { 2130903461, 2130903557, 2130903894, 2130903907 };
        public static int SwipeRevealLayout_dragEdge;
        public static int SwipeRevealLayout_flingVelocity = 1;
        public static int SwipeRevealLayout_minDistRequestDisallowParent = 2;
        public static int SwipeRevealLayout_mode = 3;
    }
}
