package com.talbevan.ds;

import static com.talbevan.ds.Game.*;

import org.junit.Test;

/** Job 14 in a JVM of its own: once destroyed, the MIDlet paints no more. */
public class ExitTest {
    @Test
    public void job14Exit() {
        start();
        menu();
        down(4);
        key(FIRE);
        waitFor("the MIDlet destroyed", () -> (Boolean) get(GameMidlet.menuScreen.midlet, "destroyed"));
    }
}
