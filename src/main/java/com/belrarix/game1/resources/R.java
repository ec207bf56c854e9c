package com.belrarix.game1.resources;

public final class R {

    private R() {}

    public static final class xml {

        public static final int device_filter = 0x7f050000; // 장치 필터 xml 파일

        private xml() {}
    }

}
