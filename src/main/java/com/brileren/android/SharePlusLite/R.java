package com.brileren.android.SharePlusLite;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int mp_warning_32x32_n=0x7f020001;
    }
    public static final class layout {
        public static final int custom_dialog=0x7f060000;
        public static final int main=0x7f060001;
    }
    public static final class attr {
    }
    public static final class id {
        public static final int layout_root=0x7f070000;
        public static final int webView=0x7f070001;
    }
    public static final class raw {
        public static final int debugger=0x7f030000;
        public static final int debuginfo=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040006;
        public static final int button_no=0x7f040001;
        public static final int button_yes=0x7f040000;
		public static final int dialog_text=0x7f040003;
		public static final int dialog_title=0x7f040002;
		public static final int hello=0x7f040005;
		public static final int open_with_title=0x7f040004;
	}
    public static final class style {
        public static final int Theme_NoShadow=0x7f050000;
    }
}
