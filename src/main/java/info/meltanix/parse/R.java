package info.meltanix.parse;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f02001d;
    }
    public static final class id {
        public static final int Emails = 0x7f07001c;
        public static final int Password = 0x7f07001d;
    }
    public static final class layout {
        public static final int login = 0x7f030001;
    }
    public static final class string {
        public static final int invalid_login = 0x7f040001;
        public static final int login_title = 0x7f040000;
        public static final int password = 0x7f040003;
        public static final int successful_login = 0x7f040002;
        public static final int verify_account = 0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
}
