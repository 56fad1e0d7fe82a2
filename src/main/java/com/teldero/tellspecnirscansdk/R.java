package com.teldero.tellspecnirscansdk;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f080001;
    }

    public static final class raw {
        public static final int ref_conf = 0x7f070000;
        public static final int ref_matrix = 0x7f070001;
        public static final int scan_data = 0x7f070002;
    }

    public static final class id {
        public static final int none = 0x7f040006;
    }
}
