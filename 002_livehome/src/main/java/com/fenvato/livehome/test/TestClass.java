/*
 * Holds scratch state for manual feature tests; main only sets the logging level to LogUtils.WARN
 * and does nothing else.
 */
package com.fenvato.livehome.test;

import com.fenvato.livehome.util.LogUtils;

import java.io.IOException;

/**
 * 用于功能测试
 */
public class TestClass {

    private static final String TAG = "[TestClass] ";
    public static byte[] test_buf = null;
    private static String cdn_address = "cdn1.example";
    public static void main(String[] args) throws IOException {

        LogUtils.setDebugLevel(LogUtils.WARN);

    }
}
