package com.welvirix.hal9000;

/** Автоматически сгенерированный класс. Редактировать нельзя. */
public final class R {

  private R() {}

  public static final class color {

    public static int hal_background = 2131034163;
    public static int hal_button_shadow = 2131034164;
    public static int hal_button_surface = 2131034165;
    public static int hal_primary = 2131034166;
    public static int hal_primary_dark = 2131034167;
    public static int hal_status_bar = 2131034168;

    private color() {}
  }

  public static final class drawable {

    public static int bg_access_button_light = 2131165263;
    public static int bg_access_button_primary = 2131165264;
    public static int bg_toggle_eye_button = 2131165265;
    public static int ic_launcher_foreground = 2131165280;

    private drawable() {}
  }

  public static final class id {

    public static int action_buttons = 2131230766;
    public static int paste_access_button = 2131230833;
    public static int progress_bar = 2131230834;
    public static int root_container = 2131230841;
    public static int subscribe_button = 2131230869;
    public static int toggle_access_buttons_button = 2131230892;
    public static int web_view = 2131230904;

    private id() {}
  }

  public static final class layout {

    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {

    public static int access_buttons_hidden = 2131558427;
    public static int access_dialog_hint = 2131558428;
    public static int access_dialog_message = 2131558429;
    public static int access_dialog_title = 2131558430;
    public static int access_open_button = 2131558431;
    public static int access_paste_clipboard_button = 2131558432;
    public static int app_name = 2131558434;
    public static int clipboard_access_message = 2131558442;
    public static int clipboard_access_open = 2131558443;
    public static int clipboard_access_title = 2131558444;
    public static int clipboard_empty = 2131558445;
    public static int download_blob_started = 2131558446;
    public static int download_completed = 2131558447;
    public static int download_description = 2131558448;
    public static int download_failed = 2131558449;
    public static int download_permission_denied = 2131558450;
    public static int download_started = 2131558451;
    public static int external_app_unavailable = 2131558452;
    public static int file_picker_unavailable = 2131558453;
    public static int invalid_access_link = 2131558454;
    public static int paste_access_button = 2131558455;
    public static int plans_opened = 2131558456;
    public static int subscribe_button = 2131558459;
    public static int toggle_access_buttons_button = 2131558460;
    public static int webview_content_description = 2131558461;

    private string() {}
  }

  public static final class style {

    public static int Theme_Hal9000 = 2131624202;

    private style() {}
  }
}
