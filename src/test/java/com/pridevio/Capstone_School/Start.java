package com.pridevio.Capstone_School;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (see README): the VIEW FEE screen against the stand-in server; not part of the plain test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void start() throws Exception {
        // The -Dstudent and -Dmobile system properties choose the sign-in; the defaults are 101
        // and no mobile.
        Harness.signIn(System.getProperty("student", "101"), System.getProperty("mobile", ""));
        Fees_Act activity = Harness.launch();
        System.out.println(Harness.describe(activity));
        // The native graphics mode makes the drawing real. The target folder must already exist,
        // or FileOutputStream throws.
        Harness.screenshot(activity, "target/fees-screen.png");
        System.out.println("Screen saved: target/fees-screen.png");
    }
}
