package com.talbevan.ds;

import static com.talbevan.ds.Game.*;

import org.junit.Test;

/** Job 14 in a JVM of its own: once destroyed, the MIDlet paints no more. */
public class ExitTest {
    @Test
    public void job14Exit() {
        start();
        menu();
        for (int i = 0; i < 4; i++) {
            key(DOWN);
            settled();
        }
        key(FIRE);
        waitFor("the MIDlet destroyed", () -> (Boolean) get(GameMidlet.menuScreen.midlet, "destroyed"));
    }
}
