/*
 * Checks single game rules on a loaded level while the game's own loop stands still: load() reads
 * a level, at() places the player, and the test calls the update methods itself, so each tick
 * happens only when the test asks for it. The monster and item helpers replace the game's arrays
 * with one-entry arrays, so exactly one monster or item exists. The shot helper writes slot 0 of
 * the existing arrays in place and leaves the other slots as they were. All tests share the one
 * game that the static block starts.
 */
package com.talbevan.ds;

import static com.talbevan.ds.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on, stepped by hand while the game's own loop stands still. */
public class RulesTest {
    static {
        // start() returns at once if another test class in the same JVM has already started the
        // game.
        start();
    }

    /** One monster of a kind standing on the floor of row 12 at x, looking in dir, ready to shoot. */
    private static void monster(GameScreen game, int kind, int x, int dir) {
        set(game, "monsterKind", new int[] {kind});
        set(game, "monsterX", new int[] {x});
        set(game, "monsterY", new int[] {192 - ints(game, "monsterHalfHeight")[kind]});
        set(game, "monsterDir", new int[] {dir});
        set(game, "monsterMinX", new int[] {x});
        set(game, "monsterMaxX", new int[] {x});
        set(game, "monsterAlive", new boolean[] {true});
        set(game, "monsterFrame", new int[] {1});
        set(game, "monsterHp", new int[] {100});
        set(game, "monsterCooldown", new int[] {0});
    }

    /** Shot 0 of a kind at x, y, flying at vel. */
    private static void shot(GameScreen game, int kind, int x, int y, int vel) {
        // Writes into the game's own shot arrays instead of replacing them, so the rest of their
        // slots stay as the level left them.
        ints(game, "shotKind")[0] = kind;
        ints(game, "shotX")[0] = x;
        ints(game, "shotY")[0] = y;
        ints(game, "shotVel")[0] = vel;
        ints(game, "shotFrame")[0] = 0;
        ((boolean[]) get(game, "shotAlive"))[0] = true;
    }

    /** One item of a kind on the cell of the player. */
    private static void item(GameScreen game, int kind) {
        set(game, "itemKind", new int[] {kind});
        set(game, "itemX", new int[] {num(game, "playerX") / 16});
        set(game, "itemY", new int[] {num(game, "playerY") / 16});
        set(game, "itemAlive", new boolean[] {true});
        set(game, "itemOffset", new int[] {0});
    }

    @Test
    public void wallsAndTheMapEdgeStopThePlayer() {
        GameScreen game = load(0);
        // From column 7, 30 ticks to the right end at x 153 = 10 * 16 - 7, in front of the wall;
        // 60 ticks left then reach the map edge at x 0.
        at(game, 7, 11);
        game.movingRight = true;
        step(game, 30);
        assertEquals("stopped by the wall in column 10", 10 * 16 - 7, num(game, "playerX"));
        game.movingRight = false;
        game.movingLeft = true;
        step(game, 60);
        assertEquals("stopped by the left edge", 0, num(game, "playerX"));
        assertTrue((Boolean) get(game, "onGround"));
    }

    @Test
    public void playerShotsHurtMonstersByTheDamageTable() {
        // Rows are monster kinds 0 to 8 and columns are shot kinds 0 to 4. Kind 1 takes 0 from
        // shot 3, so the shot vanishes and the monster keeps all 100 hp.
        int[][] damage = {{50, 25, 100, 100, 80}, {25, 20, 80, 0, 80}, {40, 20, 80, 90, 80}, {30, 15, 60, 80, 80},
            {40, 80, 100, 100, 80}, {20, 20, 30, 20, 80}, {10, 10, 20, 20, 80}, {34, 30, 80, 80, 80}, {50, 34, 100, 80, 80}};
        GameScreen game = load(0);
        at(game, 28, 11);
        set(game, "cameraX", 500);
        for (int kind = 0; kind < 9; kind++)
            for (int shot = 0; shot < 5; shot++) {
                monster(game, kind, 500, 1);
                set(game, "hitMonster", -1);
                // Starts the shot 4 px left of the monster's left edge; one update moves it 5 px,
                // so it ends 1 px inside the monster.
                shot(game, shot, 500 - ints(game, "monsterHalfWidth")[kind] - 4, ints(game, "monsterY")[0], 5);
                game.updateShots();
                String what = "monster " + kind + ", shot " + shot;
                assertFalse(what, ((boolean[]) get(game, "shotAlive"))[0]);
                // Hit points floor at 0, so a damage of 100 leaves 0 and the monster dead. A
                // survivor is shown in the health bar (hitMonster 0, its index); a kill leaves
                // hitMonster at -1.
                assertEquals(what, Math.max(0, 100 - damage[kind][shot]), ints(game, "monsterHp")[0]);
                assertEquals(what, damage[kind][shot] < 100, ((boolean[]) get(game, "monsterAlive"))[0]);
                assertEquals(what + ": health bar", damage[kind][shot] < 100 ? 0 : -1, num(game, "hitMonster"));
            }
    }

    @Test
    public void shotsFlyOffBothEdgesOfAMapNarrowerThanTheScreen() {
        GameScreen game = load(0);
        // Cuts every row to 5 columns, so the map is 80 px wide against the 176 px screen that
        // load() set, and clampCamera recomputes the camera for it.
        int[][] tiles = (int[][]) get(game, "tiles");
        for (int row = 0; row < tiles.length; row++)
            tiles[row] = java.util.Arrays.copyOf(tiles[row], 5);
        set(game, "cols", (byte) 5);
        game.clampCamera();
        monster(game, 0, 40, 1);
        set(game, "monsterAlive", new boolean[] {false});
        // vel takes only the values -5 and 5. Starting from x 40, 12 ticks move the shot 60 px, to
        // x 100 or -20, beyond the map but still alive; 8 more ticks reach x 140 or -60, and the
        // shot is gone.
        for (int vel = -5; vel <= 5; vel += 10) {
            shot(game, 0, 40, 100, vel);
            step(game, 12);
            assertTrue("past the edge, still on screen", ((boolean[]) get(game, "shotAlive"))[0]);
            step(game, 8);
            assertFalse("off screen", ((boolean[]) get(game, "shotAlive"))[0]);
        }
    }

    @Test
    public void monstersHurtThePlayerByTouchAndShots() {
        // touch is what each monster kind takes from health by contact, hit is what each shot kind
        // takes from the player, and projectile[k - 2] is the shot kind fired by monster kind k.
        // Kinds 0 and 1 do not shoot, and kind 7 shoots only to the left.
        int[] touch = {5, 25, 4, 3, 5, 6, 6, 2, 4};
        int[] hit = {10, 5, 100, 30, 50};
        int[] projectile = {0, 1, 0, 2, 3, 0, 4};
        GameScreen game = load(0);
        at(game, 28, 11);
        // One tick lets the player settle on the ground before its position is read and the camera
        // set to it.
        step(game, 1);
        int x = num(game, "playerX"), y = num(game, "playerY");
        set(game, "cameraX", x);
        for (int kind = 0; kind < 9; kind++) {
            set(game, "health", 100);
            monster(game, kind, x, 1);
            game.updateMonsters();
            assertEquals("touch of monster " + kind, 100 - touch[kind], num(game, "health"));

            ((boolean[]) get(game, "shotAlive"))[0] = false;
            // The monster stands 60 px right of the player facing left, then 60 px left facing
            // right; the shot slot is cleared before each so a new shot can be seen.
            monster(game, kind, x + 60, -1);
            game.updateMonsters();
            assertEquals("monster " + kind + " shoots back", kind >= 2, ((boolean[]) get(game, "shotAlive"))[0]);
            if (kind >= 2) {
                assertEquals(projectile[kind - 2], ints(game, "shotKind")[0]);
                assertTrue(ints(game, "shotVel")[0] < 0);
            }
            ((boolean[]) get(game, "shotAlive"))[0] = false;
            monster(game, kind, x - 60, 1);
            game.updateMonsters();
            assertEquals("monster " + kind + " shoots right", kind >= 2 && kind != 7, ((boolean[]) get(game, "shotAlive"))[0]);
        }
        set(game, "monsterAlive", new boolean[] {false});
        for (int shot = 0; shot < 5; shot++) {
            set(game, "health", 100);
            // Starts 8 px right of the player flying left at 5, so one update reaches the player;
            // health floors at 0, so shot 2's 100 leaves 0.
            shot(game, shot, x + 8, y, -5);
            game.updateShots();
            assertEquals("shot " + shot, Math.max(0, 100 - hit[shot]), num(game, "health"));
        }
    }

    @Test
    public void itemsGiveWeaponsAndHealth() {
        GameScreen game = load(0);
        at(game, 28, 11);
        for (int kind : new int[] {0, 1, 2, 3, 25}) {
            item(game, kind);
            call(game, "updateItems");
            // Items 0 to 3 select weapons 1 to 4 and item 25 selects weapon 5; each fills that
            // weapon with 20 rounds.
            int weapon = kind == 25 ? 5 : kind + 1;
            assertEquals("ammo " + kind + " selects its weapon", weapon, num(game, "weapon"));
            assertEquals(20, ints(game, "ammo")[weapon - 1]);
        }
        set(game, "health", 50);
        // Item 4 gives 10 health: 50 becomes 60, and 95 stops at 100.
        item(game, 4);
        call(game, "updateItems");
        assertEquals(60, num(game, "health"));
        set(game, "health", 95);
        item(game, 4);
        call(game, "updateItems");
        assertEquals("health is capped at 100", 100, num(game, "health"));
        // Item 5 is not picked up and stays alive on the player's cell.
        item(game, 5);
        call(game, "updateItems");
        assertTrue("decoration stays", ((boolean[]) get(game, "itemAlive"))[0]);
    }

    @Test
    public void theWeaponSwitchesWhenItsAmmoRunsOutAndOnStar() {
        GameScreen game = load(0);
        at(game, 28, 11);
        step(game, 1);
        set(game, "cameraX", num(game, "playerX"));
        set(game, "ammo", new int[] {3, 1, 0, 0, 0});
        set(game, "weapon", 2);
        set(game, "cooldown", 0);
        // Weapon 2 has 1 round: one attack uses it, the weapon falls back to weapon 1, which still
        // has ammo, and attacking is cleared.
        game.attacking = true;
        game.updatePlayer();
        assertArrayEquals(new int[] {3, 0, 0, 0, 0}, ints(game, "ammo"));
        assertEquals(1, num(game, "weapon"));
        assertFalse(game.attacking);

        set(game, "ammo", new int[] {3, 0, 5, 0, 0});
        // '*' goes to the next weapon with ammo: from 1 it skips the empty 2 and lands on 3, and
        // from 3 it wraps round to 1.
        game.keyPressed('*');
        assertEquals(3, num(game, "weapon"));
        game.keyPressed('*');
        assertEquals(1, num(game, "weapon"));
    }

    @Test
    public void theMovingPlatformCarriesThePlayer() {
        GameScreen game = load(3);
        at(game, 14, 11);
        // Moves the platform of item 1 ten pixels along its path.
        ints(game, "itemOffset")[1] = 10;
        step(game, 60);
        assertTrue((Boolean) get(game, "onGround"));
        // The player's bottom is playerY + 15 and must lie within 1 px of the platform top, 13 *
        // 16 less the platform offset.
        assertEquals("on top of the platform", 13 * 16 - Math.abs(ints(game, "itemOffset")[1]),
                num(game, "playerY") + 15, 1);
    }

    @Test
    public void theRecordKeepsTheHighestLevel() {
        menu();
        MenuScreen menu = GameMidlet.menuScreen;
        // A lower level saved after a higher one leaves both the score and the first record byte
        // at 5.
        menu.saveScore(5);
        menu.saveScore(2);
        assertEquals(5, menu.score);
        assertEquals(5, record()[0]);
    }

    @Test
    public void textMapsToGlyphs() {
        int[] glyphs = new int[22];
        // Latin capitals and small letters share glyphs 0 to 25, digits start at 26, the
        // punctuation takes 36 to 46, the Cyrillic letters take 100 to 131 in either case, and '?'
        // has no glyph, so it gets -1.
        TextScreen.toGlyphIndices("AZaz09%*.:!',\"()-АЯая?", glyphs);
        assertArrayEquals(new int[] {0, 25, 0, 25, 26, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 100, 131, 100, 131, -1},
                glyphs);
    }
}
