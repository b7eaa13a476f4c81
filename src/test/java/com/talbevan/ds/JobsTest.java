/*
 * Drives the running game through its keys and checks where each menu line, level and text screen
 * leads. The static block starts the one shared game before any instance is built, so the two
 * fields below read a game that has already reached its menu. Tests run in name order and share
 * one game and one record store, so each test first calls menu() or play() to put the game back at
 * a known point. The helpers compare the text screen's wrapped glyph lines with a resource file,
 * and they read the tune that is playing now from SPlayer by reflection.
 */
package com.talbevan.ds;

import static com.talbevan.ds.Game.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of shared/JOBS.md, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static {
        // Runs once per class load, before the instance fields are read; start() returns at once
        // if an earlier class in the same JVM has already started the game.
        start();
    }

    private final MenuScreen menu = GameMidlet.menuScreen;
    private final TextScreen text = GameMidlet.gameScreen.textScreen;

    /** The text screen shows the whole file: its lines, wrapped to the screen width, joined by one blank. */
    private void assertShows(String file) {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // stream as one token; trim drops the trailing line break, which has no shown line to
        // match.
        String content = new Scanner(getClass().getResourceAsStream(file), "UTF-8").useDelimiter("\\A").next().trim();
        // Flattens the screen lines into one list with -1 between lines, so each wrap point must
        // match exactly one character of the file that toGlyphIndices maps to -1.
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < text.lineGlyphs.length; i++) {
            // Glyphs are 6 px wide and four glyph widths of the 176 px screen are kept free, so a
            // line holds at most 25 glyphs (152 / 6 = 25.3).
            assertTrue("line " + i + " is wider than the screen", 6 * text.lineGlyphs[i].length <= 176 - 6 * 4);
            if (i > 0)
                shown.add(-1);
            for (int g : text.lineGlyphs[i])
                shown.add(g);
        }
        // One slot per character of the file, line breaks included, so the lengths match only when
        // every break and every wrapped blank became exactly one separator.
        int[] expected = glyphs(content);
        assertEquals(expected.length, shown.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals("glyph " + i, expected[i], (int) shown.get(i));
    }

    private static int[] glyphs(String line) {
        int[] g = new int[line.length()];
        TextScreen.toGlyphIndices(line, g);
        return g;
    }

    /** Player of the tune that plays now, or null. */
    private static Player tune() {
        try {
            // The field is static, so get takes null; the result is null until some tune has been
            // created.
            return (Player) field(SPlayer.class, "player").get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean playing() {
        return tune() != null && tune().getState() == Player.STARTED;
    }

    @Test
    public void job01Start() {
        // start() adds every distinct logoImage it sees while it polls every 20 ms, so three
        // entries mean three pictures in turn, and the last one is still shown behind the menu.
        assertEquals("playfon, logo, applogo", 3, splash.size());
        assertTrue("splash took " + splashMillis + " ms", splashMillis >= 6500);
        assertSame(splash.get(2), menu.logoImage);
        assertEquals(1, GameMidlet.view.state);
        assertEquals(1, num(menu, "state"));
        settled();
        assertEquals("Новая игра", ((String[][]) get(menu, "options"))[0][menu.selectedItem]);
        assertEquals("Продолжить hidden", 0, menu.paused);
        // the selected line is drawn on the plate of the selected line
        Image screen = Image.createImage(176, 220);
        GameMidlet.view.paint(screen.getGraphics());
        int[] drawn = new int[1], plate = new int[1];
        // Reads the pixel at (46, 166) of the frame and the pixel at (6, 10) of the plate image;
        // equal colours show the plate drawn under the selected line.
        screen.getRGB(drawn, 0, 1, 46, 166, 1, 1);
        menu.messageImage.getRGB(plate, 0, 1, 6, 10, 1, 1);
        assertEquals(plate[0], drawn[0]);
    }

    @Test
    public void job02Menu() {
        menu();
        for (int cursor = 2; cursor <= 6; cursor++) {
            key(DOWN);
            assertEquals(cursor <= 5 ? 1 : 0, num(menu, "deltaScroll"));
            settled();
            assertEquals(Math.min(cursor, 5), menu.selectedItem);
        }
        for (int cursor = 4; cursor >= 0; cursor--) {
            key(UP);
            settled();
            assertEquals(Math.max(cursor, 1), menu.selectedItem);
        }
        down(1);
        choose("Настройки", () -> num(menu, "state") == 2);
    }

    @Test
    public void job03NewGame() {
        menu();
        choose("the begin text", () -> GameMidlet.view.state == 3 && text.running);
        assertEquals(0, text.level);
        assertTrue(text.begin);
        assertFalse(text.finished);
        assertShows("/text/0b.txt");
        key(FIRE);
        waitFor("the rest of the text", () -> text.finished);
        assertEquals(3, GameMidlet.view.state);
        key(FIRE);
        waitFor("play", () -> GameMidlet.view.state == 2 && GameMidlet.gameScreen.state == 1);
        assertEquals(0, num(GameMidlet.gameScreen, "levelNumber"));
    }

    @Test
    public void job04LevelChoice() {
        menu();
        // A score of 2 lets the level choice show three lines, so down(3) stops on index 2; UP
        // then picks index 1, whose begin text has level 1.
        menu.score = 2;
        choose("the level choice", () -> num(menu, "state") == 5);
        down(3);
        assertEquals("Уровень 3 is the last", 2, menu.selectedItem);
        key(UP);
        settled();
        choose("the begin text of level 2", () -> GameMidlet.view.state == 3 && text.running);
        assertEquals(1, text.level);
        skipText();
        waitFor("play", () -> GameMidlet.gameScreen.state == 1);
        assertEquals(1, num(GameMidlet.gameScreen, "levelNumber"));

        menu();
        menu.score = 2;
        choose("the level choice", () -> num(menu, "state") == 5);
        key(SOFT_LEFT);
        waitFor("the main menu", () -> num(menu, "state") == 1);
        settled();
        assertEquals(1, menu.selectedItem);
    }

    @Test
    public void job05Play() {
        GameScreen game = play(0);
        int startCamera = num(game, "cameraX");
        press(RIGHT);
        // Walking right picks up the ammo of weapon 1 on the way, which selects that weapon with
        // 20 rounds.
        waitFor("the ammo of weapon 1", () -> num(game, "weapon") == 1);
        assertEquals(20, ints(game, "ammo")[0]);
        // x 153 is 10 * 16 - 7, the same stop at the column-10 wall that RulesTest checks, and
        // velX 0 shows the player has stopped there.
        waitFor("the wall", () -> num(game, "playerX") == 153 && num(game, "velX") == 0);
        release(RIGHT);
        assertTrue("the map scrolls", num(game, "cameraX") > startCamera);
        // The number key 3 makes the jump that takes the player past x 176 and onto the ground.
        press('3');
        waitFor("the jump over the wall", () -> num(game, "playerX") > 176 && (Boolean) get(game, "onGround"));
        release('3');
        press(FIRE);
        waitFor("monster 0 shot dead", () -> !((boolean[]) get(game, "monsterAlive"))[0]);
        release(FIRE);
        assertTrue(ints(game, "ammo")[0] < 20);
        assertEquals(100, num(game, "health"));
    }

    @Test
    public void job06Doors() {
        GameScreen game = play(2);
        // State 0 halts the game's loop while the test moves the player and sets the ammo; state 1
        // lets it run again before the door key '0'.
        game.state = 0;
        at(game, 18, 11);
        set(game, "ammo", new int[] {0, 0, 7, 0, 0});
        set(game, "weapon", 3);
        game.state = 1;
        key('0');
        // Entering sub-level 1 puts the player at column 2 (x 40) and keeps the ammo and weapon of
        // that moment as the checkpoint.
        waitFor("sub-level 2-1", () -> num(game, "subLevel") == 1 && game.state == 1);
        assertEquals(2 * 16 + 8, num(game, "playerX"));
        assertArrayEquals(new int[] {0, 0, 7, 0, 0}, ints(game, "savedAmmo"));
        assertEquals(3, num(game, "savedWeapon"));
        game.state = 0;
        at(game, 17, 11);
        game.state = 1;
        key('0');
        waitFor("back in 2-0 past the wall", () -> num(game, "subLevel") == 0 && game.state == 1);
        // The way back from (17, 11) leads to column 24 of sub-level 0 (x 392), on the far side of
        // the wall.
        assertEquals(24 * 16 + 8, num(game, "playerX"));
    }

    @Test
    public void job07Death() {
        GameScreen game = play(0);
        game.state = 0;
        set(game, "ammo", new int[] {9, 0, 0, 0, 0});
        set(game, "weapon", 1);
        set(game, "savedAmmo", new int[] {4, 0, 0, 0, 0});
        set(game, "savedWeapon", 1);
        // From (21, 11) the player falls below the map. The checkpoint then restores the saved
        // ammo {4, ...} over the current {9, ...}, puts the player at column 2 and sets health
        // back to 100.
        at(game, 21, 11);
        Player before = tune();
        game.state = 1;
        waitFor("the fall below the map", () -> game.state == 2);
        waitFor("Тебя убили", () -> num(game, "poseFrame") >= 3);
        waitFor("the death tune", () -> tune() != before);
        waitFor("the checkpoint", () -> game.state == 1);
        assertEquals(2 * 16 + 8, num(game, "playerX"));
        assertEquals(100, num(game, "health"));
        assertArrayEquals(new int[] {4, 0, 0, 0, 0}, ints(game, "ammo"));

        set(game, "health", 0);
        waitFor("death at health 0", () -> game.state == 2);
        waitFor("the checkpoint", () -> game.state == 1);
        assertEquals(100, num(game, "health"));
    }

    @Test
    public void job08LevelEnd() {
        GameScreen game = play(0);
        game.state = 0;
        // Walking right from column 35 ends level 0, which raises the score to 1 and writes 1 into
        // the first byte of the record.
        at(game, 35, 11);
        Player before = tune();
        game.state = 1;
        press(RIGHT);
        waitFor("the end text", () -> GameMidlet.view.state == 3 && text.running);
        release(RIGHT);
        waitFor("the end tune", () -> tune() != before);
        assertEquals(0, text.level);
        assertFalse(text.begin);
        assertShows("/text/0e.txt");
        assertEquals(1, menu.score);
        assertEquals(1, record()[0]);
        skipText();
        waitFor("the begin text of level 2", () -> text.level == 1 && text.begin && text.running);
    }

    @Test
    public void job09GameEnd() {
        // Index 8 is the last level: its end text is followed by the end picture with text level
        // 9, and the score stays 3 because the exit of that level saves nothing.
        GameScreen game = play(8);
        menu.score = 3;
        game.state = 0;
        at(game, 57, 11);
        game.state = 1;
        waitFor("the end text", () -> GameMidlet.view.state == 3 && text.running);
        assertEquals(8, text.level);
        skipText();
        waitFor("the end picture", () -> text.level == 9 && text.endImage != null);
        assertEquals("no record at the exit of level 9", 3, menu.score);
        key(FIRE);
        settled();
        assertEquals(0, menu.paused);
        assertEquals(1, menu.selectedItem);
        waitFor("the title tune", () -> playing());
    }

    @Test
    public void job10PauseAndContinue() {
        GameScreen game = play(1);
        key(SOFT_RIGHT);
        settled();
        int x = num(game, "playerX");
        assertEquals(0, game.state);
        assertEquals("Продолжить", 0, menu.selectedItem);
        key(UP);
        settled();
        assertEquals(0, menu.selectedItem);
        choose("the level again", () -> GameMidlet.view.state == 2 && game.state == 1);
        assertEquals(1, num(game, "levelNumber"));
        assertEquals(x, num(game, "playerX"));

        // hideNotify pauses the same way SOFT_RIGHT does; the showNotify after it pairs with it
        // before the next test.
        GameMidlet.view.hideNotify();
        settled();
        assertEquals(0, game.state);
        assertEquals(0, menu.selectedItem);
        GameMidlet.view.showNotify();
    }

    @Test
    public void job11Settings() {
        menu();
        down(1);
        choose("Настройки", () -> num(menu, "state") == 2);
        waitFor("the title tune", () -> playing());
        // The labels are the live option row, so the toggles below can be checked in the same
        // array.
        String[] labels = ((String[][]) get(menu, "options"))[1];
        assertArrayEquals(new String[] {"Звуки вкл", "Вибра вкл"}, labels);
        // FIRE on the sound line turns sound off at once: the label changes, the second byte of
        // the record becomes 0 and the tune stops.
        key(FIRE);
        assertFalse(menu.props[0]);
        assertEquals("Звуки выкл", labels[0]);
        assertEquals(0, record()[1]);
        assertFalse("sound off stops the tune", playing());
        down(1);
        key(SOFT_RIGHT);
        assertEquals("Вибра выкл", labels[1]);
        // SOFT_RIGHT on the vibration line toggles it too; the level byte holds the score of 0
        // that menu() set, so all three bytes are 0.
        assertArrayEquals(new byte[] {0, 0, 0}, record());
        key(SOFT_LEFT);
        waitFor("the main menu", () -> num(menu, "state") == 1);
        settled();
        assertEquals(2, menu.selectedItem);
    }

    @Test
    public void job12Instructions() {
        menu();
        down(2);
        // The instructions and the about text have no second part, so they arrive already finished
        // with text level -1; DOWN held scrolls, and releasing it sets scrollStep back to 0.
        choose("the instructions", () -> GameMidlet.view.state == 3 && text.running && text.finished);
        assertEquals(-1, text.level);
        assertShows("/text/instr.txt");
        press(DOWN);
        waitFor("the scroll", () -> num(text, "scrollY") > 0);
        release(DOWN);
        assertEquals(0, text.scrollStep);
        key(FIRE);
        settled();
        // Leaving a text returns the cursor to the line it was opened from: 3 for the
        // instructions, 4 for the about text.
        assertEquals(3, menu.selectedItem);
    }

    @Test
    public void job13About() {
        menu();
        down(3);
        choose("about", () -> GameMidlet.view.state == 3 && text.running && text.finished);
        assertFalse(text.begin);
        assertShows("/text/about.txt");
        key(FIRE);
        settled();
        assertEquals(4, menu.selectedItem);
    }

    @Test
    public void job15RecordKept() {
        menu();
        menu.props[0] = false;
        // saveScore writes the settings along with the level, so loadRecord gives back score 4,
        // sound off and vibration on even after the fields were reset.
        menu.saveScore(4);
        menu.score = 0;
        menu.props[0] = menu.props[1] = true;
        menu.loadRecord();
        assertEquals(4, menu.score);
        assertFalse(menu.props[0]);
        assertTrue(menu.props[1]);
    }

    @Test
    public void job16Tunes() {
        menu();
        waitFor("the title tune", () -> playing());
        // A loop count of -1 is the MMAPI value for looping without end.
        assertEquals(-1, (int) (Integer) get(tune(), "iLoopCount"));
        Player title = tune();
        GameMidlet.gameScreen.startLevel(0);
        waitFor("the begin tune", () -> tune() != title && tune() != null);
        Player begin = tune();
        skipText();
        waitFor("play", () -> GameMidlet.gameScreen.state == 1);
        assertFalse(playing());

        // With sound off, startLevel makes no new player, so tune() still returns the begin tune,
        // which is stopped. The final menu() turns sound back on for the tests that follow.
        menu.props[0] = false;
        GameMidlet.gameScreen.startLevel(0);
        waitFor("the begin text", () -> GameMidlet.view.state == 3 && text.running);
        assertSame("no tune while sound is off", begin, tune());
        assertFalse(playing());
        menu();
    }
}
