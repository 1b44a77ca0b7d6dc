package com.qk.zjzk.resources;

public final class R
{
    private R()
    {
    }

    public static final class xml
    {
        private xml()
        {
        }

        public static final int filepaths = 0x7f070000;
        public static final int network_security_config = 0x7f070001;
    }

    public static final class style
    {
        private style()
        {
        }

        public static final int qk_game_style_loading = 0x7f060003;
    }

    public static final class raw
    {
        private raw()
        {
        }

        public static final int boing = 0x7f040000;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static final int qk_game_view_loading = 0x7f030001;
    }


    public static final class id
    {
        private id()
        {
        }

        public static final int qk_img_loading = 0x7f020002;
    }

    /**
     * 图片资源
     */
    public static final class drawable
    {
        private drawable()
        {
        }

        public static final int ic_launcher = 0x7f010005;
        /**
         * 通知图标
         */
        public static final int notify_icon = 0x7f010007;
        public static final int qk_game_load01 = 0x7f010008;
        public static final int qk_game_load02 = 0x7f010009;
        public static final int qk_game_load03 = 0x7f01000a;
        public static final int qk_game_load04 = 0x7f01000b;
        public static final int qk_game_load05 = 0x7f01000c;
        public static final int qk_game_load06 = 0x7f01000d;
        public static final int qk_game_load07 = 0x7f01000e;
        public static final int qk_game_load08 = 0x7f01000f;
        public static final int qk_game_loadbg = 0x7f010010;
        public static final int qk_game_loading = 0x7f010011;
    }
}
