/*
 * Entry point of the MIDlet: the constructor creates one full-screen View starting in state 1,
 * plus the menu and game screens, and publishes them through static fields that other classes read
 * directly. startApp resets the game's input flags and then shows the view.
 */
package com.talbevan.ds;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static View view;
    public static MenuScreen menuScreen;
    public static GameScreen gameScreen;
    public static Display display;

    public GameMidlet() {
        display = Display.getDisplay(this);
        /*
            1 = game menu
            2 = inGame
            3 = info screen
        */
        view = new View();
        view.setFullScreenMode(true);
        view.state = 1;
        menuScreen = new MenuScreen(this);
        gameScreen = new GameScreen();

    }

    public void startApp() {
        // Clearing these on every start or resume keeps a movement or attack held before a pause
        // from carrying on afterwards.
        gameScreen.movingLeft = false;
        gameScreen.movingRight = false;
        gameScreen.attacking = false;

        display.setCurrent(view);
    }

    public void pauseApp() {
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

}
