/*
 * Runs the game's menu. A background thread first shows three splash images, then ticks every 40
 * ms to slide the highlighted row, ease the rows into place and, once a slide-out ends, carry out
 * the chosen action. The key handlers never act directly: handleKey and pressSoftKey only set
 * deltaScroll or offsetX, and run() acts on them. drawMenu is called from the canvas paint while
 * the view state is 1. It draws up to three rows around selectedItem with bitmap-font labels. The
 * best level and the two settings flags live in a one-record store, read at construction and
 * rewritten by saveScore.
 */
package com.talbevan.ds;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MenuScreen implements Runnable {
    public Image logoImage;
    public Image messageImage;
    public Image messageImage2;
    public Image keysImage;
    public Image fontImage;
    public Image fontImage2;

    /**
     * Row 0 is the main menu and row 1 the settings list. Each settings label must keep a space
     * before its on/off word, because updateOptionLabels cuts at the first space. run() fixes the
     * main-menu meanings by index: 0 continues, 1 starts a new game, 2 to 4 enter states 2 to 4,
     * and 5 exits.
     */
    private String options[][] = new String[][]{{"Продолжить", "Новая игра", "Настройки", "Инструкции", "Об игре", "Выход"}, {"Звуки вкл", "Вибра вкл"}};
        /*
    Controller 3 state:
        1 = game menu
        2 = Настройки
        3 = Инструкции
        4 = Об игре
        5 = Выбор уровня
     */
    private int state = 0;
    /**
     * Records which soft key started the current slide-out: 0 for left/back, 1 for right/select.
     * run() reads it when the slide-out ends.
     */
    int softKey = 0;

    private boolean active = false;
    GameMidlet midlet;
    /**
     * The lowest selectable main-menu index is 1 - paused, so item 0 is reachable only while a
     * game is paused.
     */
    int paused = 0; // 1 - a paused game can be continued
    /**
     * Settings flags, indexed like options[1]. props[0] starts and stops the sound player. Both
     * default to true until loadRecord overwrites them.
     */
    public boolean[] props = new boolean[2];
    public int score = 0;

    /**
     * deltaScroll is the pending scroll: 1 for down, -1 for up, 0 for idle. offsetX is the
     * slide-out distance and is non-zero only while sliding. offsetY is the vertical row offset,
     * which eases back toward 0.
     */
    private int optionsIndex = 0, deltaScroll = 2, offsetX = 0, offsetY = 0;
    int selectedItem = 0;

    /**
     * optionsX and optionsY are set on the first drawMenu; optionsX == 0 means they are not set
     * yet.
     */
    private int imageX = 0,  optionsX = 0, optionsY = 0;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    Thread thread;

    /////////////////////////////////////////////////////////////////
    //
    //    PUBLIC MENU FUNCTIONS
    //

    public MenuScreen(GameMidlet midlet) {
        this.midlet = midlet;
        offsetX = 0;
        offsetY = 0;
        props[1] = props[0] = true;

        // A failed load is only logged and leaves that image null; drawMenu draws the logo only
        // when it is non-null.
        try {
            logoImage = Image.createImage("/img/playfon.png");
            messageImage = Image.createImage("/img/msg.png");
            messageImage2 = Image.createImage("/img/msg2.png");
            keysImage = Image.createImage("/img/keys.png");
            fontImage = Image.createImage("/img/font.png");
			fontImage2 = Image.createImage("/img/font2.png");
        } catch (Exception e) {
	    	System.out.println("MenuScreen: "+ e);
        }
        // Stored settings are loaded before the thread starts, so the first menu already shows
        // them.
        loadRecord();
        thread = new Thread(this);
        thread.start();
    }

    /////////////////////////////////////////////////////////////////
    //
    //    DATABASE
    //
    
    public final void loadRecord() {
        try {

            // Opens the store, creating it if absent. Only the first enumerated record is read,
            // since saveScore writes one three-byte record (score, then each flag as 1 or 0) after
            // deleting the store.
            RecordStore myRecordStore = RecordStore.openRecordStore("DangerSystemsDb", true);
            if (myRecordStore.getNumRecords() >0){
                RecordEnumeration re = myRecordStore.enumerateRecords(null, null, false);
                byte[] read = re.nextRecord();
                score = read[0];
                props[0] = read[1] == 1;
                props[1] = read[2] == 1;
            }
            myRecordStore.closeRecordStore();

        } catch (Exception error) {
            // On any failure, score and the flags keep their current values.
            System.out.println("readScore error 0");
        }
    }

    /**
     * Raises score to n only when n is higher, then rewrites the whole record with the current
     * flags.
     */
    public final void saveScore(int n) {
        /*
            n = level from which was played
         */
        if (n > score)
            score = n;
        try {

            // Deleting first leaves just the new record after each save. On the first run there is
            // no store yet, and that failure is only logged before the write goes on.
            RecordStore.deleteRecordStore("DangerSystemsDb");
        } catch (Exception error) {
            System.out.println("writeScore error 0");
        }

        try {
            RecordStore myRecordStore = RecordStore.openRecordStore("DangerSystemsDb", true);
            // Score is stored as one byte, so only values from -128 to 127 read back unchanged.
            byte[] b = new byte[]{(byte) score, (byte) (props[0] ? 1 : 0), (byte) (props[1] ? 1 : 0)};
            myRecordStore.addRecord(b, 0, b.length);
            myRecordStore.closeRecordStore();
        } catch (Exception error) {
            System.out.println("writeScore error 1");
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    //    PUBLIC MENU FUNCTIONS
    //

    public final void open(int paused) {
        // An offsetY of 48 starts the rows two rows low. The idle easing in run() lifts them 6 px
        // per tick, so they settle after 8 ticks.
        offsetY = 48;
        deltaScroll = 0;
        active = true;
        offsetX = 0;

        this.paused = paused;
        state = 1;
        applyState();
        // With paused 1 item 0 is highlighted; otherwise item 1 is.
        selectedItem = 1 - paused;
        // View state 1 routes painting and keys to this menu and puts run() on its 40 ms path.
        GameMidlet.view.state = 1;
    }

/**
	@param	text The glyph indices; values from 100 up are taken from the second
	font image, the value -1 means that no glyph is drawn at this position.
	*/
public final void drawGlyphs(Graphics g, int x, int y, int[] text,int cnt, int sx, int sy, int sw, int sh)
{
	// Glyphs are 6x8 pixels. A glyph row lying wholly outside the vertical window sy..sy+sh draws
	// nothing.
	if (sy >= y+8 || sy+sh < y)
		return;
	// A cnt of -1 draws the whole array.
	if (cnt == -1)
		cnt = text.length;
        int cx = x;
	// clipY and clipH intersect the 8-pixel glyph row with the window.
	int clipY = y > sy ? y : sy;
	int clipH = y + 8 < sy + sh ? 8 : sy + sh - clipY;
	for(int i = 0; i<cnt; i++)
	{
		if (text[i] != -1) {
			int clipX = cx > sx ? cx : sx;
			// Each glyph gets its own clip, 6 px wide or less at the window's right edge, so only
			// one cell of the font sheet shows.
			g.setClip(clipX, clipY, cx + 6 < sx + sw ? 6 : sx + sw - clipX, clipH);
			int glyph = text[i];
			// The sheet holds 8 glyphs per row. It is shifted left by column*6 and up by row*8 so
			// the wanted cell lands at (cx, y). For example, glyph 13 is column 5, row 1, and the
			// sheet is drawn at cx-30, y-8.
			if (glyph < 100) {
				g.drawImage(fontImage, cx - (glyph & 0x7) * 6,
						y - (glyph >> 0x3) * 8, Graphics.TOP | Graphics.LEFT);
			}
			else {
				glyph -= 100;
				g.drawImage(fontImage2, cx - (glyph & 0x7) * 6,
						y - (glyph >> 0x3) * 8, Graphics.TOP | Graphics.LEFT);
			}
		}
		// cx advances even for -1, so a skipped entry leaves a blank cell.
		cx += 6;
	}
}


public final void drawText(Graphics g, int x, int y, String str)
{
	// Holds one glyph index per character. The window runs from the screen top down to optionsY +
	// 48, the bottom of the menu strip, so labels that slide below it are cut off.
	int[] glyphList = new int[str.length()];
	TextScreen.toGlyphIndices(str,glyphList);
	drawGlyphs(g,x,y,glyphList,-1,0,0,GameMidlet.view.getWidth(), optionsY + 48);
}

    public final void drawMenu(Graphics g) {
        int i;
        // dx is half the 96-pixel button width.
        int dx = 48;
        String label = "";

        // Positions are fixed on the first paint. The button column is centred, and the strip sits
        // 66 px above the bottom, above the 14-pixel key hints.
        if (optionsX == 0) {
            optionsX = (GameMidlet.view.getWidth() - 2 * dx) / 2;
            optionsY = GameMidlet.view.getHeight() - 24 - 42;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, GameMidlet.view.getWidth(), GameMidlet.view.getHeight());

        if (logoImage != null) {
            imageX = (GameMidlet.view.getWidth() - logoImage.getWidth()) / 2;
            g.drawImage(logoImage, imageX, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (state != 0 && active) {
            g.setColor(0x000000);
            g.setFont(font);

            // Draws the selected row and its two neighbours, 24 px apart and shifted by offsetY
            // while scrolling.
            for (i = selectedItem-1; i <= selectedItem+1; i++) {
                if (state == 1 && i < 1 - paused)
                    continue;
                if ((state == 1 || state == 2) && (i < 0 || i >= options[optionsIndex].length))
                    continue;
                // Level choice offers indices 0 to score, labelled from 1.
                if (state == 5 && (i < 0 || i > score))
                    continue;

                if (state == 1 || state == 2) {
                                label = options[optionsIndex][i];
                }
                else {
                    if (state == 5)
                        label = "Уровень " + (i+1);
                }

                // The clip covers three rows, from optionsY - 24 to optionsY + 48.
                g.setClip(0, optionsY - 24, GameMidlet.view.getWidth(), 72);

                // The selected row shows messageImage only once it has settled. During a slide-out
                // it moves right by offsetX while the other rows move left.
                g.drawImage((i == selectedItem && offsetY == 0 ? messageImage : messageImage2),
                        (i == selectedItem ? offsetX : -offsetX) + optionsX + dx, optionsY + 12 + offsetY + (i - selectedItem) * 24, Graphics.HCENTER | Graphics.VCENTER);
                // Labels are centred in the 96-px button by their width of 6 px per glyph. For
                // example, 5 characters give (96 - 30) / 2 = 33 px in.
                drawText(g, (i == selectedItem ? offsetX : -offsetX) + optionsX + (2*dx - 6 * label.length()) / 2, optionsY + 8 + offsetY + (i - selectedItem) * 24, label);
            }

            // The top band of the key-hint image shows at bottom right. Outside the main menu, its
            // lower band shows at bottom left, drawn 14 px higher under a 14-px clip.
            g.setClip(GameMidlet.view.getWidth() - 53, GameMidlet.view.getHeight() - 14, 53, 14);
            g.drawImage(keysImage, GameMidlet.view.getWidth() - 53, GameMidlet.view.getHeight() - 14, Graphics.TOP | Graphics.LEFT);
            if (state != 1) {
                g.setClip(0, GameMidlet.view.getHeight() - 14, 53, 14);
                g.drawImage(keysImage, 0, GameMidlet.view.getHeight() - 28, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the full-screen clip for later painting.
            g.setClip(0, 0, GameMidlet.view.getWidth(), GameMidlet.view.getHeight());
                    }
    }

    public final void updateOptionLabels() {
        int i;
        for (i = 0; i < props.length; i++) {
            // Rebuilds each settings label from the word before its first space plus the on/off
            // word for its flag.
            options[1][i] = options[1][i].substring(0, options[1][i].indexOf(" ")) + " " + (props[i] ? "вкл" : "выкл");
        }
        // saveScore(0) stores the flags and changes score only if score is negative.
        saveScore(0);
    }

    public final void applyState() {
        // Resets the selection for the new state. Callers set state first, and some override
        // selectedItem afterwards.
        selectedItem = 0;

        switch (state) {
            case 1:
                optionsIndex = 0;
                selectedItem =  1 - paused;
                break;

            case 2:
                optionsIndex = 1;
                updateOptionLabels();
                    break;

            case 3:
                    // States 3 and 4 hand over to the text screen with -1 and a true or false
                    // flag.
                    GameMidlet.gameScreen.textScreen.loadText(-1, true);
                    break;

            case 4:
                    GameMidlet.gameScreen.textScreen.loadText(-1, false);
                    break;
            }
        GameMidlet.view.repaint();
        
    }

    /////////////////////////////////////////////////////////////////
    //
    //    UPDATE
    //

    public void run() {
        try {
            // Shows three splash images for 3, 2 and 2 seconds, then opens the main menu as open()
            // does.
            GameMidlet.view.repaint();
            Thread.sleep(3000);
            logoImage = null;
            logoImage = Image.createImage("/img/logo.png");
            GameMidlet.view.repaint();
            Thread.sleep(2000);
            logoImage = null;
            logoImage = Image.createImage("/img/applogo.png");
            GameMidlet.view.repaint();
            Thread.sleep(2000);
            state = 1;

        active = true;
        applyState();
        selectedItem =  1 - paused;
        offsetY = 48;
        deltaScroll = 0;
        } catch (Exception error) {System.out.println("Menu run exception");}

        // Polls every 40 ms while the menu is visible and every second otherwise. An exception in
        // one tick is logged and the loop continues.
        while (true) {
		    try {
            if (GameMidlet.view.state == 1) {

                if (offsetX != 0) {

                    // The slide-out ends once offsetX reaches half the screen width plus half the
                    // button image width, which puts the button off screen.
                    if (offsetX >= (GameMidlet.view.getWidth() + messageImage.getWidth()) / 2) {
                        offsetX = 0;
                        offsetY = 48;
                        deltaScroll = 0;
                        int tempState = 0;

                        // The left key backs out of a submenu with its main-menu row highlighted:
                        // 2 after settings, 1 after level choice.
                        if (softKey == 0 && state != 1) {
                            tempState = state;
                            state = 1;
                            applyState();
                            if (tempState == 2)
                                selectedItem = 2;
                            else
                                if (tempState == 5)
                                    selectedItem = 1;
                        }
                        else {
                                switch (state) {
                                    case 1:
                                        if (selectedItem == 5)
                                            midlet.exit();
                                        if (selectedItem == 1) {
                                            // New game starts level 0 directly when score is 0;
                                            // otherwise the player picks from the reached levels.
                                            if (score == 0) {
                                                GameMidlet.gameScreen.startLevel(0);
                                            }
                                            else {
                                                state = 5;
                                                applyState();
                                            }
                                        }
                                        else
                                            if (selectedItem == 0) {
                                                // Continue resumes the paused game by switching the
                                                // view and game states.
                                                GameMidlet.gameScreen.soundPlayer.stop();
                                                GameMidlet.view.state = 2;
                                                GameMidlet.gameScreen.state = 1;
                                            }
                                            else {
                                                state = selectedItem;
                                                applyState();
                                            }

                                        break;

                                    case 2:
                                            break;

                                    case 3:
                                    case 4:
                                            // Returning from states 3 and 4 highlights the
                                            // matching main-menu item.
                                            tempState = state;
                                            state = 1;
                                            applyState();
                                            selectedItem = tempState;
                                            break;

                                    case 5:
                                            // Levels are started by a zero-based index.
                                            GameMidlet.gameScreen.startLevel(selectedItem);
                                            break;
                                }
                            }
                    }
                    else {
                        // The slide-out moves on 14 px per tick.
                        offsetX += 14;
                    }
                }
                else {
                    //  Если стоит в покое
                    if (deltaScroll == 0) {
                        // Idle: offsetY eases back to 0 by 6 px per tick.
                        if (offsetY > 0)
                            offsetY = (offsetY >= 6 ? offsetY - 6 : 0);
                        else
                            if (offsetY < 0)
                                offsetY = (offsetY <= -6 ? offsetY + 6 : 0);
                    }
                    else
                        if (deltaScroll == 1) {
                            //  Если в верхнем направлении
                            offsetY -= 6;
                            // Scrolling down, offsetY reaches -18 after three ticks, which is past
                            // -16. Adding 24 gives 6 as the next item becomes selected, so the
                            // rows do not jump, and the idle easing covers the last 6 px.
                            if (offsetY < -16) {
                                offsetY += 24;
                                ++selectedItem;
                                deltaScroll = 0;
                            }
                        }
                        else
                            if (deltaScroll == -1) {
                                //  Если в нижнем направлении
                                offsetY += 6;
                                // Scrolling up works the same way in the other direction.
                                if (offsetY > 16) {
                                    offsetY -= 24;
                                    --selectedItem;
                                    deltaScroll = 0;
                                }
                            }
                }

                GameMidlet.view.repaint();
                // Waits for the paint to finish, so each frame keeps pace with the 40 ms tick.
                GameMidlet.view.serviceRepaints();
                Thread.sleep(40);
            }
            else
                                        Thread.sleep(1000);
		    } catch (Exception error) {System.out.println("Menu run exception 2");}
			
                }
	}

    /////////////////////////////////////////////////////////////////
    //
    //    INPUT CONTROLLER
    //

    public final void pressSoftKey(int key) {
        // In settings, the right key toggles the highlighted flag instead of sliding out. Toggling
        // index 0 starts or stops the sound player at once.
        if (state == 2 && key == 1) {
            props[selectedItem] = !props[selectedItem];
            updateOptionLabels();
            GameMidlet.view.repaint();
            if (selectedItem == 0)
                if (props[selectedItem]) {
                    GameMidlet.gameScreen.soundPlayer.start();
                }
                else
                {
                    GameMidlet.gameScreen.soundPlayer.stop();
                }
        }
        else {
            // Any other press starts a slide-out. offsetX 1 only marks it as non-zero, and run()
            // acts on softKey when the slide ends.
            offsetX = 1;
            softKey = key;
        }
    }

    /////////////////////////////////////////////////////////////////
    //
    //    KEY HANDLERS
    //

    public final void handleKey(int keyCode) {
        // Keys are ignored until the splash sequence or open() activates the menu.
        if (!active)
            return;
        // -6 and -7 are the left and right soft keys
        if(keyCode == -6) {
             pressSoftKey(0);
            return;
        }

        else if(keyCode == -7) {
             pressSoftKey(1);
             return;
        }
        // If the mapping fails, -1 matches no case and the key is ignored.
        int gameAction = -1;
        try {
                gameAction = GameMidlet.view.getGameAction(keyCode);
	    }
	    catch(Exception err)
	    {
		    System.out.println("Menu exception 1");
	    }
		
		switch(gameAction)
		{
			case Canvas.UP:
                            if ((state == 1) || (state == 2) || (state == 5)) {
                                System.out.println(state + " " + selectedItem);
                                // Up is allowed only above the lowest selectable row: 1 - paused
                                // in the main menu, 0 elsewhere. run() animates the move.
                                if ((state == 1 && selectedItem > 1 - paused) || (state != 1 && selectedItem > 0)) {
                                    deltaScroll = -1;
                                    GameMidlet.view.repaint();
                                }
                            }

					System.out.println(state);
                                break;
			case Canvas.DOWN:
                            if ((state == 1) || (state == 2) || (state == 5)) {
                                // Down stops at the last option, or at index score in level
                                // choice.
                                if (((state == 1) || (state == 2)) && selectedItem + 1 < options[optionsIndex].length || (state == 5 && selectedItem < score)) {
                                    deltaScroll = 1;
                                    GameMidlet.view.repaint();
                                }
                            }
					System.out.println(state);
                                break;
                        case Canvas.FIRE:
                                // Fire acts as the right soft key.
                                pressSoftKey(1);
                                break;

		}
	}

}
