package com.android.gsl_map_lib;

public final class R
{
	public static final class id
	{
		public static final int map_google_maps_view = 0x7f08007e;
		public static final int map_main_bitmap_screen_view = 0x7f08007f;
		public static final int map_main_panel = 0x7f080080;
		public static final int map_main_screen_capture_view = 0x7f080081;
		public static final int map_main_view = 0x7f080082;
		
		public static final int adjust_height = 0x7f080020;
		public static final int adjust_width = 0x7f080021;
		public static final int auto = 0x7f080025;
		public static final int dark = 0x7f08004b;
		public static final int hybrid = 0x7f08005a;
		public static final int icon_only = 0x7f08005d;
		public static final int layout_root = 0x7f080070;
		public static final int light = 0x7f080071;		
		public static final int none = 0x7f08008d;
		public static final int normal = 0x7f08008e;
		public static final int progressbar = 0x7f08009a;
		public static final int radio = 0x7f08009b;
		public static final int satellite = 0x7f08009e;
		public static final int standard = 0x7f0800b7;
		public static final int terrain = 0x7f0800bc;
		public static final int text = 0x7f0800bd;
		public static final int text2 = 0x7f0800be;
		public static final int wide = 0x7f0800da;
		public static final int wrap_content = 0x7f0800dc;
		
	}
}
