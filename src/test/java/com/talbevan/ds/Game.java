package com.talbevan.ds;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertTrue;

/** Test helper: the real game in MicroEmulator's headless launcher, started once per test JVM. */
final class Game {
    /**
     * Game and soft keys use these negative codes; number keys go in as their characters, as
     * press('3') does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** the pictures shown behind the menu while the game started, in their order */
    static final List<Image> splash = new ArrayList<Image>();
    /**
     * Time from launch until the menu became active, read by the splash test.
     */
    static long splashMillis;

    /** Starts the game once for this JVM and waits for its menu. */
    static synchronized void start() {
        // Every test class calls this, so only the first call in a JVM launches the emulator.
        if (GameMidlet.view != null)
            return;
        long begin = System.currentTimeMillis();
        // With the system class loader the MIDlet's classes are the ones the tests load, so
        // GameMidlet's static fields seen here are the running game's.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "com.talbevan.ds.GameMidlet"});
        // The poll records each new logo image once, in the order shown; an image shown for less
        // than one 20 ms poll would be missed. The limit is longer than the default because the
        // splash itself takes seconds.
        waitFor("the menu after the splash", 30000, () -> {
            Image logo = GameMidlet.menuScreen == null ? null : GameMidlet.menuScreen.logoImage;
            if (logo != null && !splash.contains(logo))
                splash.add(logo);
            return GameMidlet.menuScreen != null && (Boolean) get(GameMidlet.menuScreen, "active");
        });
        splashMillis = System.currentTimeMillis() - begin;
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int[] ints(Object o, String name) {
        return (int[]) get(o, name);
    }

    static int num(Object o, String name) {
        return (Integer) get(o, name);
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks up from the runtime class, so private fields declared in a superclass are found; the
     * nearest declaration wins when a name is shadowed.
     */
    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    static void call(Object o, String name) {
        try {
            // Only methods declared on the runtime class itself, taking no arguments, are found
            // here.
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20000, done);
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns at once even
        // with a zero limit; otherwise it is polled every 20 ms until the assertion fails.
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(int key) {
        GameMidlet.view.keyPressed(key);
    }

    static void release(int key) {
        GameMidlet.view.keyReleased(key);
    }

    static void key(int key) {
        press(key);
        release(key);
    }

    /** The main menu as the game opens it at the end, settled, with the title tune, no record and both settings on. */
    static void menu() {
        TextScreen text = GameMidlet.gameScreen.textScreen;
        // A running text thread is stopped and joined before the screens are reset, so it cannot
        // move the view on afterwards.
        if (text.thread != null && text.thread.isAlive()) {
            text.level = -1;
            text.running = false;
            try {
                text.thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // State 0 is the one the tests set while they move the player by hand.
        GameMidlet.gameScreen.state = 0;
        MenuScreen menu = GameMidlet.menuScreen;
        menu.score = 0;
        menu.props[0] = menu.props[1] = true;
        menu.open(0);
        // Stopping before starting makes the title tune begin afresh even if it already plays.
        GameMidlet.gameScreen.soundPlayer.stop();
        GameMidlet.gameScreen.soundPlayer.start();
        settled();
    }

    /** Waits until the menu stands still after a move or a slide. */
    static void settled() {
        // View state 1 is the menu; all three values at zero mean no slide or scroll is left.
        waitFor("the menu to settle", () -> GameMidlet.view.state == 1 && num(GameMidlet.menuScreen, "offsetX") == 0
                && num(GameMidlet.menuScreen, "offsetY") == 0 && num(GameMidlet.menuScreen, "deltaScroll") == 0);
    }

    /** Moves the menu cursor down by n lines, one scroll after the other. */
    static void down(int n) {
        // Each key waits for its scroll to end, so the next key starts from a still menu.
        for (int i = 0; i < n; i++) {
            key(DOWN);
            settled();
        }
    }

    /** Chooses the menu line under the cursor with FIRE and waits for the slide out to begin the choice. */
    static void choose(String what, BooleanSupplier done) {
        key(FIRE);
        waitFor(what, done);
    }

    /** Starts level index n as the menu does, and plays it from its begin text. */
    static GameScreen play(int n) {
        menu();
        GameMidlet.gameScreen.startLevel(n);
        skipText();
        waitFor("play", () -> GameMidlet.view.state == 2 && GameMidlet.gameScreen.state == 1);
        return GameMidlet.gameScreen;
    }

    /** FIRE shows the rest of a level text, FIRE again ends it. */
    static void skipText() {
        TextScreen text = GameMidlet.gameScreen.textScreen;
        waitFor("a text", () -> GameMidlet.view.state == 3 && text.running);
        key(FIRE);
        waitFor("the whole text", () -> text.finished);
        key(FIRE);
    }

    /** Level index n loaded for manual steps: the game's own loop stands still. */
    static GameScreen load(int n) {
        menu();
        GameScreen game = GameMidlet.gameScreen;
        set(game, "levelNumber", n);
        set(game, "subLevel", 0);
        // The screen is fixed at 176 by 220 after loading, the size the tests paint and place the
        // camera for.
        game.loadLevel(false);
        set(game, "screenWidth", 176);
        set(game, "screenHeight", 220);
        return game;
    }

    /** One tick of the game's loop. */
    static void step(GameScreen game, int ticks) {
        // The order is shots, monsters, player, items; updateItems is reached through reflection.
        for (int i = 0; i < ticks; i++) {
            game.updateShots();
            game.updateMonsters();
            game.updatePlayer();
            call(game, "updateItems");
        }
    }

    /** The record as the game keeps it: level reached, sound, vibration. */
    static byte[] record() {
        try {
            // Opened with false, the store is not created, so this throws until the game has saved
            // once. The first record the enumeration gives is returned.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("DangerSystemsDb", false);
            byte[] b = store.enumerateRecords(null, null, false).nextRecord();
            store.closeRecordStore();
            return b;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts the player standing at a cell, as the level file gives its start. */
    static void at(GameScreen game, int col, int row) {
        set(game, "playerX", col * 16 + 8);
        set(game, "playerY", row * 16 + 1);
        set(game, "onGround", false);
        set(game, "groundRow", 0xFF);
    }
}
