package com.midefen.apps.xvfmusic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static int mediabuttons = 2131034174;
    public static int text_shadow = 2131034199;

    private color() {}
  }

  public static final class drawable {
    public static int green_btn = 2131165278;
    public static int my_left = 2131165280;
    public static int my_media_next = 2131165281;
    public static int my_media_pause = 2131165282;
    public static int my_media_play = 2131165283;
    public static int my_media_prev = 2131165284;
    public static int my_media_stop = 2131165285;
    public static int my_progressbar = 2131165286;
    public static int my_quit = 2131165287;
    public static int my_right = 2131165288;
    public static int my_thumb = 2131165289;
    public static int tocadiscos = 2131165303;

    private drawable() {}
  }

  public static final class id {
    public static int chronometer = 2131230795;
    public static int counter = 2131230801;
    public static int duration = 2131230808;
    public static int folder = 2131230817;
    public static int folderbig = 2131230818;
    public static int fondo = 2131230819;
    public static int m30 = 2131230842;
    public static int main = 2131230843;
    public static int next = 2131230850;
    public static int p30 = 2131230858;
    public static int playpause = 2131230861;
    public static int prev = 2131230865;
    public static int songname = 2131230897;
    public static int timebar = 2131230929;

    private id() {}
  }

  public static final class layout {
    public static int player = 2131427374;

    private layout() {}
  }

  public static final class raw {
    public static int click = 2131492864;
    public static int click2 = 2131492865;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131558427;
    public static int channel_description = 2131558428;
    public static int channel_name = 2131558429;

    private string() {}
  }

  public static final class style {
    public static int ButtonText = 2131624098;
    public static int MyThemeNonFS = 2131624099;

    private style() {}
  }
}
