/*
 * Checks that after TestClass.main, LogUtils prints warnings but drops info lines, by capturing
 * System.out while it logs one of each.
 */
package com.fenvato.livehome.test;

import static org.junit.Assert.assertEquals;

import com.fenvato.livehome.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestClassTest {
    @Test
    public void mainLeavesOnlyWarningsAndErrorsInTheLog() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TestClass.main(new String[0]);
            LogUtils.i("[T] ", "info is dropped");
            LogUtils.w("[T] ", "warning is kept");
        } finally {
            System.setOut(console);
            // Sets the level back to 2 so that main's setting does not carry into other tests in
            // the same JVM.
            LogUtils.setDebugLevel(2);
        }
        assertEquals("W/[T] warning is kept", out.toString().trim());
    }
}
