package org.lanbetec.android;

/** Идентификаторы ресурсов приложения. */
public final class R {
    private R() {}

    /** Идентификаторы изображений. */
    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f040000;
        public static int watermark = 0x7f040014;
    }

    /** Пиктограммы лончера. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    /** Идентификаторы строк. */
    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
        public static int watermark_signature = 0x7f09006a;
    }

    /** Идентификаторы стилей. */
    public static final class style {
        private style() {}

        public static int Theme_OpenGallery = 0x7f0a0009;
    }
}
