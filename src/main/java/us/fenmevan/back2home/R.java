package us.fenmevan.back2home;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int colorPrimaryDark = 0x7f060033;
    public static int iconBackground = 0x7f060074;
    public static int iconBackgroundBack2Home = 0x7f060075;
    public static int iconBackgroundFlirexa = 0x7f060076;
    public static int splashscreen_background = 0x7f060316;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_flirexalogo = 0x7f080077;
    public static int back2home_launcher_art = 0x7f08007b;
    public static int back2home_launcher_foreground = 0x7f08007c;
    public static int ic_launcher_background = 0x7f0800af;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0800f8;
    public static int node_modules_exporouter_assets_error = 0x7f0800f9;
    public static int node_modules_exporouter_assets_file = 0x7f0800fa;
    public static int node_modules_exporouter_assets_forward = 0x7f0800fb;
    public static int node_modules_exporouter_assets_pkg = 0x7f0800fc;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0800fd;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0800fe;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800ff;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080100;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080101;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080102;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080103;
    public static int rn_edit_text_material = 0x7f080115;
    public static int splashscreen_back2home = 0x7f080117;
    public static int splashscreen_flirexa = 0x7f080118;
    public static int splashscreen_logo = 0x7f080119;
    public static int splashscreen_logo_flirexa = 0x7f08011a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0044;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_back2home = 0x7f0f0001;
    public static int ic_launcher_flirexa = 0x7f0f0002;
    public static int ic_launcher_flirexa_foreground = 0x7f0f0003;
    public static int ic_launcher_flirexa_round = 0x7f0f0004;
    public static int ic_launcher_foreground = 0x7f0f0005;
    public static int ic_launcher_round = 0x7f0f0006;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110002;
    public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 0x7f110003;
    public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 0x7f110004;
    public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 0x7f110005;
    public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 0x7f110006;
    public static int node_modules_expogooglefonts_inter_300light_inter_300light = 0x7f110007;
    public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 0x7f110008;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f110009;
    public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 0x7f11000a;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f11000b;
    public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 0x7f11000c;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 0x7f11000d;
    public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 0x7f11000e;
    public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 0x7f11000f;
    public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 0x7f110010;
    public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 0x7f110011;
    public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 0x7f110012;
    public static int node_modules_expogooglefonts_inter_900black_inter_900black = 0x7f110013;
    public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 0x7f110014;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_splash_screen_resize_mode = 0x7f120067;
    public static int expo_splash_screen_status_bar_translucent = 0x7f120068;
    public static int react_native_dev_server_ip = 0x7f1200f3;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130222;
    public static int Theme_App_SplashScreen_Flirexa = 0x7f130223;
  }
}
