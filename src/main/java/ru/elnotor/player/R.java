package ru.elnotor.player;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_news_bell = 2131034118;
        public static int ic_elnotor = 2131034119;
    }
}
