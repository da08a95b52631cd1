package com.jalnevik.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int gold = 2130837508;

    public static int gold_soft = 2130837509;

    public static int green = 2130837510;

    public static int ink = 2130837511;

    public static int paper = 2130837514;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_gold = 2130968576;

    public static int btn_outline = 2130968577;
  }

  public static final class id {
    private id() {}

    public static int adhan_meta = 2131034150;

    public static int adhan_open = 2131034151;

    public static int adhan_stop = 2131034152;

    public static int adhan_title = 2131034153;
  }

  public static final class layout {
    private layout() {}

    public static int activity_adhan = 2131165184;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class raw {
    private raw() {}

    public static int adhan = 2131296256;

    public static int chime = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int adhan_dua = 2131361792;

    public static int adhan_open = 2131361793;

    public static int adhan_stop = 2131361794;

    public static int adhan_title = 2131361795;

    public static int app_name = 2131361797;

    public static int channel_adhan = 2131361805;

    public static int channel_adhan_desc = 2131361806;

    public static int test_label = 2131361808;
  }

  public static final class style {
    private style() {}

    public static int Theme_Mushaf = 2131427333;

    public static int Theme_Mushaf_Adhan = 2131427334;
  }
}
