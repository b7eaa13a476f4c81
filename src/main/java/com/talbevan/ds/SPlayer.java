/*
 * Plays bundled MIDI tracks through one static Player shared by every instance. load always
 * releases the previous player before creating and realizing a new one from a resource. play calls
 * load and then starts the new player, but only while the menu's first flag is set. halt only
 * stops playback, whereas release stops, frees and closes the player.
 */
package com.talbevan.ds;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SPlayer implements PlayerListener {

    /**
     * Static, so loading a track through any instance replaces whatever another instance was
     * playing.
     */
    private static Player player = null;

    /////////////////////////////////////////////////////////////////
    //
    //    MIDIS
    //

    private static final String tracks[] = new String[] {"/mid/title.mid", "/mid/begin.mid", "/mid/end.mid", "/mid/dead.mid"};

    /**
     * Makes repeated start() calls play the title track only once, until stop() clears it.
     */
    private boolean started = false;

    public SPlayer() {
    }

    public void playerUpdate(Player player, String str, Object obj) {
    }

    public final void start(){
        if (!started) {
            started = true;
            play(0);
        }
    }

    public final void stop(){
        started = false;
        halt();
    }

    public static void release(){
        try {
            if (player != null) {
                // Each step checks the current state first, going stop, then deallocate, then
                // close; nulling afterwards makes halt and play see no player.
                if (player.getState() == Player.STARTED)
                    player.stop();
                if (player.getState() == Player.PREFETCHED ||
                    player.getState() == Player.REALIZED)
                    player.deallocate();
                if (player.getState() != Player.CLOSED)
                    player.close();
                player = null;
            }
        }
        catch(Exception e){
	    	System.out.println("SPlayer: "+ e);
        }
    }
    
    public final void load(int n) throws Exception{

        try {
        // Выгружаем предыдущую композицию
        release();

        if (tracks[n] != null)
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(tracks[n]), "audio/midi");
            player.realize();
            // The title track loops forever, since -1 means endless repeats; the other tracks play
            // once.
            if (n == 0)
                player.setLoopCount(-1);
        }
        }
        catch(Exception e){
	    	System.out.println("SPlayer: "+ e);
        }

    }

    public final void play(int num){

        // With this flag off, nothing is loaded, so any existing player is left as it was.
        if(!GameMidlet.menuScreen.props[0]) {
            return;
        }

        if (num < tracks.length)
            try
            {
                load(num);
                if (player != null)
                    player.start();
            }
            catch (Exception e)
            {
                System.out.println("SPlayer: "+ e);
            }

    }

    /**
     * Stops without deallocating, so the player keeps its resources until release runs.
     */
    public static void halt(){
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception ex) {
                System.out.println("Exception: " + ex.getMessage());
            }
        }

    }
}
