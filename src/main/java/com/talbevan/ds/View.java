/*
 * Routes painting and key events by state (1 menu, 2 game, 3 text screen) to the shared screen
 * objects. It starts the sound player when the canvas is shown and stops it when hidden.
 */
package com.talbevan.ds;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class View extends Canvas{

    public int state = 0;
    /*
        1 = game menu, 2 = inGame, 3 = info screen
    */

    public void paint(Graphics g) {
        if (state == 1)
            GameMidlet.menuScreen.drawMenu(g);
        else if (state == 2)
            GameMidlet.gameScreen.paint(g);
        else if (state == 3)
            GameMidlet.gameScreen.textScreen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        if (state == 1)
            GameMidlet.menuScreen.handleKey(keyCode);
        else if (state == 2)
            GameMidlet.gameScreen.keyPressed(keyCode);
        else if (state == 3)
            GameMidlet.gameScreen.textScreen.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (state == 2)
        {
            GameMidlet.gameScreen.keyReleased(keyCode);
        }
        else if (state == 3)
            GameMidlet.gameScreen.textScreen.stopScroll();
    }

    protected void showNotify() { //на экран
        GameMidlet.gameScreen.soundPlayer.start();
    }

    protected void hideNotify() { //с экрана
        GameMidlet.gameScreen.soundPlayer.stop();
        // Leaving the screen mid-game pauses the game and opens the menu with paused 1, so item 0
        // (continue) can be chosen on return.
        if (state == 2)
        {
            GameMidlet.gameScreen.state = 0;//пауза
            GameMidlet.menuScreen.open(1);
        }
    }
}
