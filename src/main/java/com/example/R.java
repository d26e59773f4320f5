package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    public static int ic_printer_logo = 0x7f040009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int app_tagline = 0x7f090002;

    public static int auto_cut = 0x7f090003;

    public static int available_devices = 0x7f090004;

    public static int bluetooth_disabled = 0x7f090005;

    public static int bluetooth_enabled = 0x7f090006;

    public static int bluetooth_status = 0x7f090007;

    public static int connect = 0x7f090011;

    public static int connected = 0x7f090012;

    public static int connected_printer = 0x7f090013;

    public static int connecting = 0x7f090014;

    public static int disconnect = 0x7f090017;

    public static int disconnected = 0x7f090018;

    public static int dither_atkinson = 0x7f090019;

    public static int dither_floyd = 0x7f09001a;

    public static int dither_threshold = 0x7f09001b;

    public static int dithering_mode = 0x7f09001c;

    public static int enable_bluetooth = 0x7f09001e;

    public static int feed_lines = 0x7f09001f;

    public static int grant_permissions = 0x7f090020;

    public static int no_nearby_found = 0x7f09005d;

    public static int no_paired_found = 0x7f09005e;

    public static int no_printer_connected = 0x7f09005f;

    public static int open_drawer = 0x7f090061;

    public static int paired_devices = 0x7f090062;

    public static int paper_58mm = 0x7f090063;

    public static int paper_80mm = 0x7f090064;

    public static int paper_width = 0x7f090065;

    public static int perm_rawbt_print_desc = 0x7f090066;

    public static int perm_rawbt_print_label = 0x7f090067;

    public static int permission_required_desc = 0x7f090068;

    public static int permission_required_title = 0x7f090069;

    public static int print_barcode_qr = 0x7f09006a;

    public static int print_custom_text = 0x7f09006b;

    public static int print_now = 0x7f09006c;

    public static int print_test_ticket = 0x7f09006d;

    public static int scan_devices = 0x7f090070;

    public static int scanning = 0x7f090071;

    public static int select_pdf = 0x7f090072;

    public static int shared_file_received = 0x7f090074;

    public static int stop_scan = 0x7f090079;

    public static int tab_devices = 0x7f09007c;

    public static int tab_print_pdf = 0x7f09007d;

    public static int tab_settings = 0x7f09007e;

    public static int tab_test_print = 0x7f09007f;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0a000a;

    public static int Theme_Transparent = 0x7f0a000b;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int printservice = 0x7f0c0002;
  }
}
