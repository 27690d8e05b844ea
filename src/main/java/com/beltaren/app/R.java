package com.beltaren.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int activityBackground=0x7f05001b;
    public static int colorPrimary=0x7f050032;
    public static int iconBackground=0x7f050063;
    public static int splashscreen_background=0x7f0503ad;
  }
  public static final class drawable {
    private drawable() {}
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_arrow_down=0x7f070028;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_arrow_right=0x7f070029;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_checkmark=0x7f07002a;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_error=0x7f07002b;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_file=0x7f07002c;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_forward=0x7f07002d;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_pkg=0x7f07002e;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_reactnavigation_elements_backicon=0x7f07002f;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_reactnavigation_elements_backiconmask=0x7f070030;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_reactnavigation_elements_clearicon=0x7f070031;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_reactnavigation_elements_closeicon=0x7f070032;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_reactnavigation_elements_searchicon=0x7f070033;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_sitemap=0x7f070034;
    public static int __node_modules_pnpm_exporouter57016_25402b21f3e5bfeab6293dd04fdf998e_node_modules_exporouter_assets_unmatched=0x7f070035;
    public static int assets_generated_agentbasketball01=0x7f070085;
    public static int assets_generated_agentbasketball02=0x7f070086;
    public static int assets_generated_agentbasketball03=0x7f070087;
    public static int assets_generated_agentbasketball04=0x7f070088;
    public static int assets_generated_agentbasketball05=0x7f070089;
    public static int assets_generated_agentbasketball06=0x7f07008a;
    public static int assets_generated_agentbasketball07=0x7f07008b;
    public static int assets_generated_agentbasketball08=0x7f07008c;
    public static int assets_generated_agentbasketball09=0x7f07008d;
    public static int assets_generated_agentbasketball10=0x7f07008e;
    public static int assets_generated_agentfootball01=0x7f07008f;
    public static int assets_generated_agentfootball02=0x7f070090;
    public static int assets_generated_agentfootball03=0x7f070091;
    public static int assets_generated_agentfootball04=0x7f070092;
    public static int assets_generated_agentfootball05=0x7f070093;
    public static int assets_generated_agentfootball06=0x7f070094;
    public static int assets_generated_agentfootball07=0x7f070095;
    public static int assets_generated_agentfootball08=0x7f070096;
    public static int assets_generated_agentfootball09=0x7f070097;
    public static int assets_generated_agentfootball10=0x7f070098;
    public static int assets_generated_brandappicon=0x7f070099;
    public static int assets_generated_brandlogotext=0x7f07009a;
    public static int assets_generated_brandmark=0x7f07009b;
    public static int assets_generated_brandmobilelogo=0x7f07009c;
    public static int assets_generated_homehero=0x7f07009d;
    public static int assets_generated_homeseasonbackground=0x7f07009e;
    public static int assets_generated_homeseasontrophy=0x7f07009f;
    public static int assets_generated_iconagentbadge=0x7f0700a0;
    public static int assets_generated_iconagentbasketball=0x7f0700a1;
    public static int assets_generated_iconagentfootball=0x7f0700a2;
    public static int assets_generated_iconprophetagent=0x7f0700a3;
    public static int assets_generated_profilebeans=0x7f0700a4;
    public static int assets_generated_profilemembership=0x7f0700a5;
    public static int assets_generated_profilenotifications=0x7f0700a6;
    public static int assets_generated_profilereminders=0x7f0700a7;
    public static int assets_generated_profilesettings=0x7f0700a8;
    public static int assets_generated_profileteams=0x7f0700a9;
    public static int assets_generated_shortcutagent=0x7f0700aa;
    public static int assets_generated_shortcutdata=0x7f0700ab;
    public static int assets_generated_shortcutmatch=0x7f0700ac;
    public static int assets_generated_shortcutprediction=0x7f0700ad;
    public static int assets_generated_shortcutscore=0x7f0700ae;
    public static int assets_generated_toasterror=0x7f0700af;
    public static int assets_generated_toastinfo=0x7f0700b0;
    public static int assets_generated_toastloading=0x7f0700b1;
    public static int assets_generated_toastsuccess=0x7f0700b2;
    public static int assets_generated_toastwarning=0x7f0700b3;
    public static int ic_launcher_background=0x7f0700d2;
    public static int rn_edit_text_material=0x7f07012c;
    public static int splashscreen_logo=0x7f07012e;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port=0x7f090047;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_foreground=0x7f0d0001;
    public static int ic_launcher_round=0x7f0d0002;
  }
  public static final class raw {
    private raw() {}
    public static int __node_modules_pnpm_expogooglefontsmaterialsymbols0444_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=0x7f0f0000;
    public static int keep=0x7f0f0001;
  }
  public static final class string {
    private string() {}
    public static int app_name=0x7f10001f;
    public static int expo_splash_screen_resize_mode=0x7f10005e;
    public static int expo_system_ui_user_interface_style=0x7f10005f;
    public static int react_native_dev_server_ip=0x7f10012f;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=0x7f11000d;
    public static int Theme_App_SplashScreen=0x7f110265;
  }
  public static final class xml {
    private xml() {}
    public static int update_paths=0x7f130006;
  }
}
