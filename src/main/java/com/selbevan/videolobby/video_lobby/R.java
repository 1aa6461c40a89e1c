package com.selbevan.videolobby.video_lobby;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int fullscreenBackgroundColor = 0x7f030239;

    public static int fullscreenTextColor = 0x7f03023a;
  }

  public static final class color {
    private color() {}

    public static int black_overlay = 0x7f050028;

    public static int light_blue_600 = 0x7f050086;

    public static int light_blue_900 = 0x7f050087;

    public static int light_blue_A200 = 0x7f050088;

    public static int light_blue_A400 = 0x7f050089;

    public static int red = 0x7f050329;

    public static int text_blue = 0x7f05033c;
  }

  public static final class drawable {
    private drawable() {}

    public static int botton_navigation_background = 0x7f07007a;

    public static int ic_back_arrow = 0x7f0700a5;

    public static int ic_end_call = 0x7f0700b1;

    public static int ic_switch_camera_selector = 0x7f0700c4;

    public static int ic_vl_call_end = 0x7f0700c5;

    public static int ic_vl_camera_front = 0x7f0700c6;

    public static int ic_vl_camera_off = 0x7f0700c7;

    public static int ic_vl_camera_on = 0x7f0700c8;

    public static int ic_vl_camera_rare = 0x7f0700c9;

    public static int ic_vl_maximize = 0x7f0700ca;

    public static int ic_vl_mic_off = 0x7f0700cb;

    public static int ic_vl_mic_on = 0x7f0700cc;

    public static int ic_vl_minimize = 0x7f0700cd;

    public static int ic_vl_share = 0x7f0700ce;

    public static int ic_vl_share_off = 0x7f0700cf;

    public static int ic_vl_share_selector = 0x7f0700d0;

    public static int local_cam_preview_background = 0x7f0700d3;

    public static int local_cam_preview_background_small = 0x7f0700d4;

    public static int rounded_background = 0x7f070121;

    public static int rounded_layout_background = 0x7f070124;

    public static int rounded_layout_background_8 = 0x7f070125;
  }

  public static final class id {
    private id() {}

    public static int acs_call = 0x7f090032;

    public static int activity_main = 0x7f090051;

    public static int bottom_view = 0x7f09007f;

    public static int call_button = 0x7f09008d;

    public static int call_id = 0x7f09008e;

    public static int call_method = 0x7f09008f;

    public static int container = 0x7f0900b0;

    public static int countUpTimer = 0x7f0900b9;

    public static int cte_call = 0x7f0900be;

    public static int divider = 0x7f0900e1;

    public static int group_call = 0x7f09012b;

    public static int hang_up = 0x7f09012f;

    public static int header_cont = 0x7f090132;

    public static int hide_preview = 0x7f090138;

    public static int info = 0x7f090149;

    public static int iv_back = 0x7f090150;

    public static int iv_call_end = 0x7f090151;

    public static int iv_camera_on = 0x7f090152;

    public static int iv_mic_on = 0x7f090153;

    public static int iv_minimise = 0x7f090154;

    public static int iv_share = 0x7f090155;

    public static int iv_switch_camera = 0x7f090156;

    public static int local_container = 0x7f09016c;

    public static int local_main_camera_container = 0x7f09016d;

    public static int local_main_container = 0x7f09016e;

    public static int localvideocontainer = 0x7f090170;

    public static int one_to_one_call = 0x7f0901db;

    public static int pImage = 0x7f0901ef;

    public static int p_name = 0x7f0901f0;

    public static int part_cont = 0x7f0901f9;

    public static int participant_audio = 0x7f0901fa;

    public static int participant_video = 0x7f0901fb;

    public static int pip = 0x7f090204;

    public static int pip_local = 0x7f090205;

    public static int pip_main = 0x7f090206;

    public static int pip_root = 0x7f090207;

    public static int previewView = 0x7f09020f;

    public static int preview_container = 0x7f090211;

    public static int remote_video = 0x7f09021f;

    public static int remotevideocontainer = 0x7f090220;

    public static int show_preview = 0x7f09024f;

    public static int switch_source = 0x7f090277;

    public static int title = 0x7f09029c;

    public static int toggle = 0x7f09029f;

    public static int top_header = 0x7f0902a6;

    public static int txt_appointment = 0x7f0902ba;

    public static int txt_appointment_time = 0x7f0902bb;

    public static int txt_checkedin = 0x7f0902bc;

    public static int txt_checkedin_time = 0x7f0902bd;

    public static int txt_title = 0x7f0902be;

    public static int txt_waiting = 0x7f0902bf;

    public static int video_container = 0x7f0902df;

    public static int video_container_new = 0x7f0902e0;

    public static int video_fragment = 0x7f0902e1;

    public static int video_lobby_main_container = 0x7f0902e2;

    public static int video_lobby_main_container_local = 0x7f0902e3;

    public static int view_hide = 0x7f0902e5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_lobby = 0x7f0c001e;

    public static int activity_lobby_pip = 0x7f0c001f;

    public static int activity_main = 0x7f0c0020;

    public static int activity_main_pip = 0x7f0c0021;

    public static int activity_screen_share = 0x7f0c0023;

    public static int activity_video_lobby = 0x7f0c0024;

    public static int bottom_navigation_layout = 0x7f0c0027;

    public static int call_end_dialog_view = 0x7f0c002a;

    public static int fragment_local_carema_preview = 0x7f0c0040;

    public static int fragment_video_lobby_local_camera = 0x7f0c0042;

    public static int fragment_video_lobby_main = 0x7f0c0043;

    public static int fragment_video_lobby_main_copy = 0x7f0c0044;

    public static int fragment_video_lobby_main_local = 0x7f0c0045;

    public static int participant_status_view = 0x7f0c008d;

    public static int pip_view = 0x7f0c008e;

    public static int test_layout = 0x7f0c00a4;

    public static int video_lobby_local_camera_preview = 0x7f0c00e0;

    public static int video_lobby_video_view = 0x7f0c00e1;

    public static int video_lobby_video_view_local = 0x7f0c00e2;

    public static int video_participants_view = 0x7f0c00e3;

    public static int vl_waiting_room_info_card_view_layout = 0x7f0c00e4;
  }

  public static final class string {
    private string() {}

    public static int dismiss = 0x7f130067;

    public static int do_you_want = 0x7f130068;

    public static int hello_blank_fragment = 0x7f130080;

    public static int leave = 0x7f130088;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f140014;

    public static int SubTextStyle = 0x7f1401d8;

    public static int bottom_navigation_item_style = 0x7f14058d;

    public static int header_item_style = 0x7f14058e;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] FullscreenAttrs = { 0x7f030239, 0x7f03023a };

    public static int FullscreenAttrs_fullscreenBackgroundColor = 0;

    public static int FullscreenAttrs_fullscreenTextColor = 1;
  }
}
