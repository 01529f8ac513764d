package com.alibaba.ha.alihacore;

/**
 * 生成的R类 - 用于资源引用
 */
public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int alihacore_test = 2130903043;
        public static int alihaprotocol_test = 2130903044;
    }
}
