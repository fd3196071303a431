package dev.symebex.ze;

public final class R {
  private R() {
  }

  public static final class color {
    public static int brand_light = 0x7f010000;
    public static int calm = 0x7f010001;
    public static int calm_ink = 0x7f010002;
    public static int family_mark = 0x7f010003;
    public static int setup_action = 0x7f010004;
    public static int setup_field = 0x7f010005;
    public static int setup_good = 0x7f010006;
    public static int setup_ground = 0x7f010007;
    public static int setup_ink = 0x7f010008;
    public static int setup_line = 0x7f010009;
    public static int setup_on_action = 0x7f01000a;
    public static int setup_press = 0x7f01000b;
    public static int setup_quiet = 0x7f01000c;
    public static int setup_wrong = 0x7f01000d;

    private color() {
    }
  }

  public static final class dimen {
    public static int setup_logo_start = 0x7f020000;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int ic_bus = 0x7f030000;
    public static int ic_clock_wrong = 0x7f030001;
    public static int ic_get_ready = 0x7f030002;
    public static int ic_light = 0x7f030003;
    public static int ic_now = 0x7f030004;
    public static int ic_ride = 0x7f030005;
    public static int ic_silent = 0x7f030006;
    public static int ic_wait = 0x7f030007;
    public static int ic_walk = 0x7f030008;
    public static int logo = 0x7f030009;
    public static int setup_action = 0x7f03000a;
    public static int setup_field = 0x7f03000b;
    public static int setup_off = 0x7f03000c;
    public static int setup_on = 0x7f03000d;

    private drawable() {
    }
  }

  public static final class id {
    public static int done_close = 0x7f040000;
    public static int done_missing = 0x7f040001;
    public static int done_state = 0x7f040002;
    public static int link_address = 0x7f040003;
    public static int link_code = 0x7f040004;
    public static int link_go = 0x7f040005;
    public static int link_wrong = 0x7f040006;
    public static int permission_allow = 0x7f040007;
    public static int permission_count = 0x7f040008;
    public static int permission_how = 0x7f040009;
    public static int permission_later = 0x7f04000a;
    public static int permission_list = 0x7f04000b;
    public static int permission_title = 0x7f04000c;
    public static int permission_why = 0x7f04000d;

    private id() {
    }
  }

  public static final class layout {
    public static int setup_done = 0x7f050000;
    public static int setup_link = 0x7f050001;
    public static int setup_permission = 0x7f050002;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f060000;

    private mipmap() {
    }
  }

  public static final class plurals {
    public static int link_too_many = 0x7f070000;

    private plurals() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f080000;
    public static int channel = 0x7f080001;
    public static int clock_wrong = 0x7f080002;
    public static int done_all = 0x7f080003;
    public static int done_close = 0x7f080004;
    public static int done_files = 0x7f080005;
    public static int done_missing = 0x7f080006;
    public static int done_no_files = 0x7f080007;
    public static int done_title = 0x7f080008;
    public static int done_waiting = 0x7f080009;
    public static int link_address = 0x7f08000a;
    public static int link_address_hint = 0x7f08000b;
    public static int link_code = 0x7f08000c;
    public static int link_go = 0x7f08000d;
    public static int link_going = 0x7f08000e;
    public static int link_how = 0x7f08000f;
    public static int link_needs_https = 0x7f080010;
    public static int link_not_kept = 0x7f080011;
    public static int link_not_secure = 0x7f080012;
    public static int link_not_ze = 0x7f080013;
    public static int link_offline = 0x7f080014;
    public static int link_server_failed = 0x7f080015;
    public static int link_short_code = 0x7f080016;
    public static int link_title = 0x7f080017;
    public static int link_unreachable = 0x7f080018;
    public static int link_wrong_address = 0x7f080019;
    public static int link_wrong_code = 0x7f08001a;
    public static int nothing_now = 0x7f08001b;
    public static int permission_allow = 0x7f08001c;
    public static int permission_battery = 0x7f08001d;
    public static int permission_battery_how = 0x7f08001e;
    public static int permission_battery_why = 0x7f08001f;
    public static int permission_count = 0x7f080020;
    public static int permission_exact = 0x7f080021;
    public static int permission_exact_how = 0x7f080022;
    public static int permission_exact_why = 0x7f080023;
    public static int permission_full_screen = 0x7f080024;
    public static int permission_full_screen_how = 0x7f080025;
    public static int permission_full_screen_why = 0x7f080026;
    public static int permission_later = 0x7f080027;
    public static int permission_line = 0x7f080028;
    public static int permission_not_found = 0x7f080029;
    public static int permission_notifications = 0x7f08002a;
    public static int permission_notifications_how = 0x7f08002b;
    public static int permission_notifications_why = 0x7f08002c;
    public static int permission_off = 0x7f08002d;
    public static int permission_on = 0x7f08002e;
    public static int permission_overlay = 0x7f08002f;
    public static int permission_overlay_how = 0x7f080030;
    public static int permission_overlay_why = 0x7f080031;
    public static int reminder_on = 0x7f080032;
    public static int silent = 0x7f080033;

    private string() {
    }
  }

  public static final class style {
    public static int Setup = 0x7f090000;
    public static int Setup_Action = 0x7f090001;
    public static int Setup_Field = 0x7f090002;
    public static int Setup_Label = 0x7f090003;
    public static int Setup_Later = 0x7f090004;
    public static int Setup_Text = 0x7f090005;
    public static int Setup_Title = 0x7f090006;
    public static int Theme_Ze = 0x7f090007;

    private style() {
    }
  }

  public static final class xml {
    public static int nothing_leaves = 0x7f0a0000;

    private xml() {
    }
  }
}
