package edu.dorreria.classroom.android;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int autofill_highlight = 2131165303;
        public static int ic_classroom = 2131165326;
        public static int ic_notification = 2131165340;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int camera_unavailable = 2131623984;
        public static int reply_segment = 2131624122;
        public static int submission_failed = 2131624130;
    }
    public static final class style {
        private style() {}
        public static int Base_Guanke = 2131689491;
        public static int ThemeOverlay_Guanke_Dialog = 2131690333;
        public static int Theme_Guanke = 2131690158;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
    }
}
