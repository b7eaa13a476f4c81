/*
 * Runs a tile-based side-scrolling platform game. A thread started by the constructor loads the
 * sprite images, then loops with each pass paced to about 40 ms. While state is 1, each pass
 * updates shots, monsters, the player and items in that order, moves the camera and repaints.
 * loadLevel reads a level resource into the tile grid and into parallel arrays for monsters,
 * items, zones and a pool of 20 shots; the update methods and paint index these arrays by the same
 * slot numbers. paint keeps two off-screen buffers: it scrolls the previous one by the camera
 * movement, draws only the newly exposed tile strips, then draws sprites and the status bar on
 * top. The key handlers only set flags and the state field, and run acts on them: state 2 plays
 * death and respawn, and state 3 moves the player through a zone chosen with key 0.
 */
package com.talbevan.ds;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields are shared between the loop thread in run and the view's paint and key callbacks. After
 * each repaint the loop calls serviceRepaints, which in MIDP waits until the pending paint has
 * finished, so world updates and drawing alternate instead of overlapping.
 */
public class GameScreen implements Runnable
{
    /** shot Y offset from the player centre: standing, crouched */
    private final int[] shotYOffsets = {-3, 6};
    
    /** damage to the player by shot kind */
    private final int[] hitDamage =  { 10, 5, 100, 30, 50 };
    
    /** contact damage to the player by monster kind */
    private final int[] monsterDamage =  { 5, 25, 4, 3, 5, 6, 6, 2, 4 };

    /** frames between two player shots by weapon */
    private final int[] weaponCooldowns = { 20, 4, 30, 3, 10 };

    /** half width of the monster sprite by monster kind */
    private final int[] monsterHalfWidth = { 7, 3, 10, 8, 8, 8, 10, 16, 7 };

    /** half height of the monster sprite by monster kind */
    private final int[] monsterHalfHeight = { 15, 8, 15, 11, 6, 8, 10, 6, 5 };

    /** height of a monster shot above the monster centre, index is monster kind - 2 */
    private final int[] shotOffsetY =  { 5, 1, 2, 6, 3, -1, -2 };

    /** walking speed by monster kind */
    private final int[] monsterSpeed = { 1, 1, 1, 2, 1, 2, 2, 1, 2 };

    /** monster animation: tens are the frame delay - 1, units the frame count */
    private final int[] monsterAnim = { 26, 2, 26, 16, 2, 42, 18, 1, 2 };

    /** damage to a monster: [monster kind][shot kind] */
    private final int[][] weaponDamage =  {
        {  50,         25,        100,        100,        80  },
        {  25,         20,        80,         0,        80  },
        {  40,         20,        80,         90,        80  },
        {  30,         15,        60,         80,        80  },
        {  40,         80,       100,        100,        80  },
        {  20,         20,        30,         20,        80  },
        {  10,         10,        20,         20,        80  },
        {  34,         30,        80,         80,        80  },
        {  50,         34,       100,         80,        80  },
    };
    
    /** shot kind fired by a monster, index is monster kind - 2 */
    private final int[] projectileType =  { 0, 1, 0, 2, 3, 0, 4 };
    
    /** frames between two monster shots, index is monster kind - 2 */
    private final int[] fireDelays =  { 20, 4, 20, 20, 3, 20, 20 };
    
    /** player animation frames by pose */
    private final int[][] frames =  {
        { 0,7,6,5,4,3,2,1 }, // stand / walk right
        { 8,15,14,13,12,11,10,9 }, // stand / walk left
        { 22,30,38 }, // crouch right
        { 23,31,39 }, // crouch left
        { 38,30,22 }, // stand up right
        { 39,31,23 }, // stand up left
        { 20 }, // crouched right
        { 21 }, // crouched left
        { 16,17,18,19 }, // in the air
        { 24,25,26 }, // hurt
        { 32,33,36 }, // die right
        { 34,35,37 }, // die left
    };
    
    /** Y offsets of the hands by pose / 2 and pose frame */
    private final int[][] handOffsetsY = 
    {
// STAND     
        { 
            -6,-7,-8,-7,-6,-7,-8,-7
        },
// CROUCH
        { 
            -6,-3,0 
        },
// CROUCH_STAND
        { 
            0,-3,-6 
        },
// CROUCHED
        {
            3
        },

        {
            -8
        },

    };

    /** ticks per animation frame of animated items, index is item kind - 100 */
    private final int[] itemFrameTicks =  { 30, 5, 1, 3, 4, 2, 3, 3, 4 };
    
    /** animation frames of animated items, index is item kind - 100 */
    private final int[] itemFrameCount =  { 2, 4, 4, 3, 2, 2, 3, 3, 2 };
    
    /**
     * Bold medium system font, set on the screen Graphics at the start of each paint.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** double buffer graphics */
    private Graphics[] bufferGraphics = null;
    
    // thread for scheduling repaints and update movement
    private Thread thread;
    
    /**
     * 0-stopped
     * 1-running
     * 2-death
     * 3-teleport
     */
    public int state = 0;
    
    /** screen width */
    private int screenWidth = 0;
    /** screen height */
    private int screenHeight = 0;
    /** current double buffer image, 2 - buffer must be redrawn */
    private int bufferState;
    
    /** teleport index */
    private int doorIndex;
    
    /** camera location */
    private int cameraX = 0, cameraY = 0;
    /** camera last location */
    private int lastCameraX = 0, lastCameraY = 0;
    
    /** map width in cells */
    private byte cols = 0;
    /** map height in cells */
    private byte rows = 0;
    
    /** tiles index this is
     * tiles[row][column]
     */
    private int[][] tiles = null;
    
    /** background color */
    private int bgColor;
    
    /** number of current location */
    private int levelNumber = 0;
    /** sub location index in map */
    private int subLevel = 0;
    
    // what tiles I need to paint
    private int tileLeft,tileRight,tileTop,tileBottom;
    
    /**
     * Tile codes are ranked by four limits, which loadLevel sets to 8, 16, 24 and 32. Codes below
     * 8 are walls that stop the player and shots, and codes below 16 are flat ground. Codes 16 to
     * 23 and 24 to 31 are the two slope directions, and codes of 32 and above, including the empty
     * code 0xFF, make groundHeight return -100.
     */
    private int[] tileThresholds = null;
    
    // player position
    private int playerX = 0;
    /** player Y coord */
    private int playerY = 0;
    /** player respawn X coord */
    private int spawnX = 0;
    /** player respawn Y coord */
    private int spawnY = 0;
    /** player X velocity */
    private int velX = 0;
    /** player Y velocity */
    private int velY = 0;
    /** player health */
    private int health;
    
    /** time to next shot */
    private int cooldown;
    
    /** ammo per weapon */
    private int[] ammo = null;
    
    /** selected weapon, starting at 1, 0 - none */
    private int weapon;
    /** ammo saved at the last checkpoint */
    private int[] savedAmmo;
    /** selected weapon saved at the last checkpoint */
    private int savedWeapon;
    
    /** ticks per shot animation frame */
    private int frameDivisor = 2;
    
    /**
     * is player standing on ground?
     */
    private boolean onGround;
    
    /** player pose code (look frames) */
    private int pose; // always start with stand state
    /** pose frame index if pose will be more than 1 frame */
    private int poseFrame;
    
    /** tile row the player stands on, 0xFF - none */
    private int groundRow;
    
    // hurt animation frame, 3 or more - not hurt
    private int hurtFrames;
    
    /** monster behavior */
    private int[] monsterKind = null;
    /** monster X coordinate */
    private int[] monsterX = null;
    /** monster Y coordinate */
    private int[] monsterY = null;
    /** head direction -1 left, 1 right */
    private int[] monsterDir = null;
    /** left bound of the monster walk */
    private int[] monsterMinX = null;
    /** right bound of the monster walk */
    private int[] monsterMaxX = null;
    /** is monster is alive now */
    private boolean[] monsterAlive = null;
    /** frame for monster animation */
    private int[] monsterFrame = null;
    /** monster health */
    private int[] monsterHp = null;
    /** time to next shot */
    private int[] monsterCooldown = null;
    
    /** monster was hit recently */
    private int hitMonster;
    /** time before monster health finish show */
    private int hitFlash;
    
    /** projectile (shots) behavior */
    private int[] shotKind = null;
    /** X coordinate of projectile */
    private int[] shotX = null;
    /** Y coordinate of projectile */
    private int[] shotY = null;
    /** X speed of projectile, 0 - exploding */
    private int[] shotVel = null;
    /** projectile animation frame */
    private int[] shotFrame = null;
    /** projectile is alive now */
    private boolean[] shotAlive = null;
    
    /** X coord */
    private int[] itemX;
    /** Y coord */
    private int[] itemY;
    /** type of picking up item */
    private int[] itemKind;
    /** we can pick up this item now */
    private boolean[] itemAlive;
    /** some internal state. at start this set to 0 */
    private int[] itemOffset;
    
    /**
     * teleports info
     */
    int[] zoneX, zoneY, zoneW, zoneH, zoneLevel, zoneTargetX, zoneTargetY;
    
    // static image data
    
    
    /** tiles image */
    private Image tilesImage = null;
    
    /** player image */
    private Image playerImage = null;
    /** double buffer images */
    private Image[] bufferImages = null;
    /** hands for weapons */
    private Image handsImage = null;
    /**
     * Shot sheet with one 14-pixel column per shot kind. Rows 0 and 1 hold rightward frames, rows
     * 2 and 3 leftward frames, and rows 4 and 5 the explosion, as paint selects them.
     */
    private Image bulletImage = null;
    /** group of weapon images in one image */
    private Image weaponImage = null;
    /** monster animations */
    private Image[] monsterImages = null;
    /**
     * Sheet for item kinds below 100: eight 16-pixel cells per row, addressed as kind & 7 for the
     * column and kind >> 3 for the row.
     */
    private Image items1Image = null;
    /**
     * Sheet for item kinds 100 and up: column kind - 100, row taken from the item's animation
     * counter.
     */
    private Image items2Image = null;
    /** digits image */
    private Image numbersImage = null;
    
    
    /** player ask system to do action */
    private boolean jumpRequested = false;
    /**
     * One-shot request like jumpRequested: set by the down action and consumed on the next
     * updatePlayer tick.
     */
    private boolean crouchRequested = false;
    /**
     * Held-input flags read by updatePlayer every tick. keyReleased clears both move flags on the
     * release of any key, but clears attacking only on release of the fire action.
     */
    boolean movingLeft = false, movingRight = false,  attacking = false;
    
    /** text screen at level start */
    public TextScreen textScreen = new TextScreen();
    /** sound player */
    public SPlayer soundPlayer = new SPlayer();
    
        
    /**
     * Starts the game loop thread right away. run only advances the world while state is 1, so the
     * thread just sleeps in short steps until state is set to 1.
     */
    public GameScreen()
    {
    	state = 0;
        
        thread = new Thread( this );
        thread.start();
        
    }
        
    /**
     * Prepares a numbered level from its first sub level. It drops the screen buffers so paint
     * recreates them at the current canvas size, stops sound, resets the player through
     * loadLevel(false), loads the intro text and marks the buffer for a full redraw. It leaves
     * state at 0, so the loop does not advance the world yet.
     */
    public final void startLevel(int level)
    {   // release the double buffer, it is recreated on next paint
        bufferImages = null;
        bufferGraphics = null;
        
        state = 0;
        soundPlayer.stop();
        
        // load level
        levelNumber = level;
        subLevel = 0;
        // false means the player start cell is read, and health, ammo, weapon and checkpoint are
        // reset rather than kept.
        loadLevel( false );
        
        // show text for level start
        textScreen.loadText( level, true );
        
        // redraw the whole buffer on next paint
        bufferState = 2;
    }

    
    /**
     * Reads /levels/<level>-<sub>.dat as a byte stream in a fixed order: three colour bytes,
     * column and row counts, one byte per tile row by row, two start-cell bytes, then counted
     * records for monsters (4 bytes), items (3) and zones (7). With teleport true, player
     * position, health, ammo, weapon and checkpoint are kept and the start bytes are skipped. Any
     * exception prints a message and leaves whatever was assigned up to that point.
     */
    public final void loadLevel( boolean teleport )
    {

    	InputStream is;
        // The first three bytes are red, green and blue, packed into 0xRRGGBB for
        // Graphics.setColor.
        try
        {  // load level, open file
            is = getClass().getResourceAsStream(
                    "/levels/" + levelNumber + "-" + subLevel + ".dat" );
            
            // set backround color
            bgColor = is.read() << 16 | is.read() << 8 | is.read();
            
            // map size
	    cols = (byte) is.read();
	    // Map sizes are held as bytes, so the format allows at most 127 columns and 127 rows.
	    rows = (byte) is.read();
            
            tiles = null;
	    // Indexed tiles[row][column]; each stored byte 0 to 255 is a tile code classified by
	    // tileThresholds.
	    tiles = new int[ rows ][ cols ];
            // Byte counters are enough here because rows and cols are bytes as well.
            byte i = 0;
            while( i < rows )
            {
                byte j = 0;
                while( j < cols )
                    tiles[ i ][ j++ ] = is.read();
                i++;
            }
            
            // Only a fresh start reads the start cell and resets player stats; a respawn or zone
            // transfer keeps them.
            if( teleport == false )
            {
                // player coordinates (in tiles)
                playerX = is.read()*16 + 8;
		// The start cell becomes a centre point: X is the column middle (cell 3 gives 56), and Y
		// is 15 pixels above the cell's bottom edge, since the player box extends 15 pixels above
		// and below its centre.
		playerY = is.read()*16 + 16 - 15;
                // The start point is also the first respawn point after a death.
                spawnX = playerX;
                spawnY = playerY;
                
                health = 100;
                
                ammo = null;
                // Five ammo slots, one per weapon 1 to 5; weapon 0 means none is selected, so
                // nothing can fire.
                ammo = new int[ 5 ];
		weapon = 0;
                
                // checkpoint state
                savedAmmo = null;
                // Checkpoint copies are restored after a death and refreshed on every zone
                // transfer in state 3.
                savedAmmo = new int[ 5 ];
                savedWeapon = 0;
            }
            else
            {   // skip player start position
                // Skipping the two start bytes keeps the stream aligned with the monster records
                // that follow.
                is.skip( 2 );
            }
        
            // player behavior
            pose = 0;
            // Pose 0 is standing facing right; hurtFrames 3 means no hurt overlay is playing.
            poseFrame = 0;
	    
            // A cooldown of 0 lets the first shot fire on the next tick.
            cooldown = 0;
	    hurtFrames = 3;
	    
            // create monsters
            int monsterCount = is.read();
            // Monster state lives in parallel arrays of one length, indexed by monster slot. They
            // are rebuilt even on respawn or teleport, so every monster of the sub level comes
            // back alive at full health.
            monsterKind = null;
            monsterKind = new int[ monsterCount ];
            monsterX = null;
            monsterX = new int[ monsterCount ];
            monsterY = null;
            monsterY = new int[ monsterCount ];
            monsterDir = null;
            monsterDir = new int[ monsterCount ];
            monsterMinX = null;
            monsterMinX = new int[ monsterCount ];
            monsterMaxX = null;
            monsterMaxX = new int[ monsterCount ];
            monsterAlive = null;
            monsterAlive = new boolean[ monsterCount ];
            monsterHp = null;
            monsterHp = new int[ monsterCount ];
            monsterCooldown = null;
            monsterCooldown = new int[ monsterCount ];
            monsterFrame = null;
            monsterFrame = new int[ monsterCount ];
            
	    
            // set monster behavior

	    for( int idx = 0; idx < monsterCount; idx++ )
	    {
		// Each monster record is kind, left cell, right cell and floor row. Equal left and right
		// cells make a monster that stays in place and only turns around.
		monsterKind[idx] = is.read();
		// Walk bounds are stored as cell centres; for example, cell 4 gives x 72.
		monsterMinX[idx] = is.read() * 16 + 8;
		monsterMaxX[idx] = is.read() * 16 + 8;
		// Places the monster's bottom edge on the bottom of the given row: row 5 with half height
		// 15 gives y = 96 - 15 = 81.
		monsterY[idx] = is.read() * 16 + 16 - monsterHalfHeight[ monsterKind[idx] ];
		
		// Every monster starts at its left bound, walking right, with 100 hp and animation frame
		// 0.
		monsterDir[idx] = 1;
		
		monsterAlive[idx] = true;
		monsterHp[idx] = 100;
		monsterFrame[idx] = 0;
		monsterX[idx] = monsterMinX[idx];
	    }
	    
	    // create weapon items, extra items, ammo, etc
	    int itemCount = is.read();
	    
	    itemOffset = null;
	    itemX = null;
	    itemY = null;
	    itemAlive = null;
	    itemKind = null;
	
	    itemOffset = new int[ itemCount ];
	    itemX = new int[ itemCount ];
	    itemY = new int[ itemCount ];
	    itemAlive = new boolean[ itemCount ];
	    itemKind = new int[ itemCount ];
	    
	    for( int idx = 0; idx < itemCount; idx++ )
	    {
		// Item records are kind, column and row. Positions stay in cells, unlike monsters, and
		// paint and updateItems multiply them by 16.
		itemKind[idx] = is.read();
		itemX[idx] = is.read();
		itemY[idx] = is.read();
		itemAlive[idx] = true;
		// itemOffset is the animation tick counter for kinds 100 and up, and the vertical travel
		// counter for kind 8.
		itemOffset[idx] = 0;
	    }
	    
	    // create zones/teleports
	    int zoneCount = is.read();
	    
	    zoneX = null;
	    zoneY = null;
	    zoneW = null;
	    zoneH = null;
	    zoneLevel = null;
	    zoneTargetX = null;
	    zoneTargetY = null;
	    
            zoneX = new int[ zoneCount ];
            zoneY = new int[ zoneCount ];
            zoneW = new int[ zoneCount ];
            zoneH = new int[ zoneCount ];
            zoneLevel = new int[ zoneCount ];
            zoneTargetX = new int[ zoneCount ];
            zoneTargetY = new int[ zoneCount ];
	    
	    // Zone records hold the target sub level first, then the zone rectangle in cells and the
	    // target cell. updatePlayer treats only the leading run of zones with target 0xFF as
	    // exits, while key 0 can enter any zone that contains the player.
	    for( int idx = 0; idx < zoneCount; idx++ )
	    {
            zoneLevel[idx] = is.read();
            zoneX[idx] = is.read();
            zoneY[idx] = is.read();
            zoneW[idx] = is.read();
            zoneH[idx] = is.read();
            zoneTargetX[idx] = is.read();
            zoneTargetY[idx] = is.read();
	    }
            
            // Motion and input flags are cleared so the player drops onto the ground anew;
            // groundRow 0xFF means the player is not standing on any row.
            velX = 0;
            velY = 0;
            
            this.movingLeft = false;
            this.movingRight = false;
            this.onGround = false;
            groundRow = 0xff;
	    
            // Fixed limits that split tile codes into walls, flat ground, the two slope ranges and
            // the solid-or-empty range.
            tileThresholds = null;
            tileThresholds = new int[4];
            tileThresholds[0] = 8;
            tileThresholds[1] = 16;
            tileThresholds[2] = 24;
            tileThresholds[3] = 32;
	    
            shotKind = null;
            shotX = null;
            shotY = null;
            shotVel = null;
            shotAlive = null;
            // A fixed pool of 20 shot slots shared by the player and the monsters; spawnShot drops
            // a new shot when all 20 are alive.
            shotKind = new int[ 20 ];
            shotX = new int[ 20 ];
            shotY = new int[ 20 ];
            shotVel = new int[ 20 ];
            shotAlive = new boolean[ 20 ];
            shotFrame = new int[ 20 ];
            for (int idx = 0; idx < 20; idx++)
                shotAlive[ idx ] = false;
            
            // -1 means no monster health bar is being shown.
            hitMonster = -1;
	    
            is.close();
        }
        catch( Exception e )
        {
            System.out.println( "loadLevel failed." );
        }
	// Runs even after a failed load, using the map size that is loaded at that point.
	clampCamera();
    }
    
    /**
     * Loads every image once, then loops forever. Each pass acts on state and then sleeps. State 1
     * steps the world and the camera and repaints, state 2 plays the death frames and then
     * respawns, and state 3 performs a zone transfer. State 0 only sleeps.
     */
    public void run()
    {
        // load images
        try
        {
	    tilesImage = Image.createImage( "/img/tiles.png" );
            playerImage = Image.createImage( "/img/player.png" );
            handsImage = Image.createImage( "/img/hands.png" );
            weaponImage = Image.createImage( "/img/weapon.png" );
	    monsterImages = null;
	    // Nine monster sheets, one per monster kind 0 to 8, named by index.
	    monsterImages = new Image[ 9 ];
            for (int idx = 0; idx < 9; idx++)
                monsterImages[ idx ] = Image.createImage( "/img/monster" + idx + ".png" );
            bulletImage = Image.createImage( "/img/bullet.png" );
            items1Image = Image.createImage( "/img/items1.png" );
            items2Image = Image.createImage( "/img/items2.png" );
            numbersImage = Image.createImage( "/img/numbers.png" );
        }
        catch( Exception ex )
        {
            System.out.println( "Cannot load images or create buffer." );
        }
        
        // running loop
        while( true )
        {

            // start measure time
            long startTime = System.currentTimeMillis();
	    
            if( state == 1 )
            {	
                // The order matters. Shots are tested against monster positions from the previous
                // tick; monsters then hurt or shoot at the player; the player moves and may switch
                // state; and items react to the player's new position.
                this.updateShots();
                this.updateMonsters();
				// player coords is in center of player sprite
                
                this.updatePlayer();
                this.updateItems();
			
                // The camera is first carried along by the player's horizontal velocity, then
                // eased toward a point one eighth of the screen ahead of the facing direction, by
                // at most 2 pixels per tick.
                cameraX += velX; 
                
                int d;
                
                // camera looks ahead of the player
                if( pose % 2 == 0 )
                    d =  cameraX - playerX - screenWidth/8;
                else
                    d =  cameraX - playerX + screenWidth/8;
                
                // Example on a 176-pixel screen facing right: player at 100 and camera at 110 give
                // d = 110 - 100 - 22 = -12, so the camera moves 2 pixels right. A d of -1 would
                // move it 1 pixel.
                if( d < 0 )
                    cameraX += (d > -2)?1:2;
                else if( d > 0 )
                    cameraX -= (d < 2)?1:2;
                
                // Vertically the camera follows the player exactly, within the bounds that
                // clampCamera enforces.
                cameraY = playerY;
                
                // camera rule - must be out of tiles
                clampCamera();
                
                
                // if player die
                if( state == 2 )
                {
                    // updatePlayer may have set state 2; the pose becomes the death animation in
                    // the same facing, 10 for right and 11 for left, before this pass repaints.
                    pose = (pose % 2 == 0)?10:11;
                    poseFrame = 0;
                }
                
                // serviceRepaints waits until paint is done, so paint never runs while the next
                // update is changing the world.
                GameMidlet.view.repaint();
                GameMidlet.view.serviceRepaints();
                
            }
            else if( state == 2 )
            {
                // player die animation
                attacking = false;
                // One death frame per pass. paint shows the lying sprite at poseFrame 2 and
                // switches to the death message once poseFrame passes the last frame.
                if( poseFrame < frames[pose].length )
                {
                    GameMidlet.view.repaint();
                    GameMidlet.view.serviceRepaints();
                    poseFrame++;
                }
                else
                {       
                    
                    // After the last frame, a sound plays, paint draws only the death message, and
                    // the loop holds for about 1.1 seconds before the respawn.
                    soundPlayer.play(3);
                    
                    // wait for flash
                    try
                    {
                        Thread.sleep( 100 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Cannot sleep." );
                    }
                    GameMidlet.view.repaint();
                    GameMidlet.view.serviceRepaints();
                    try
                    {
                        Thread.sleep( 1000 );
                    }
                    catch( Exception e )
                    {
                        System.out.println( "Cannot sleep." );
                    }
                    
                    // reload level and change state immediately
                    bufferState = 2;
                    // loadLevel(true) revives the monsters, items and shots of the current sub
                    // level but keeps player data. The player is then reset to the checkpoint:
                    // spawn position, full health, and the ammo and weapon saved at the last zone
                    // transfer.
                    loadLevel( true );
                    state = 1;
                    
                    playerX = spawnX;
                    playerY = spawnY;
                    health = 100;
                    for (int idx = 0; idx < ammo.length; idx++)
                        ammo[ idx ] = savedAmmo[ idx ];
                    weapon = savedWeapon;
                }
            }
            else if( state == 3 ) // next one level, go to coordinates
            {
                // Zone transfer: the player is placed on the target cell of zone doorIndex by the
                // same centre rule as loadLevel, and that point becomes the new respawn point.
                attacking = false;
                playerX = zoneTargetX[ doorIndex ] * 16 + 8;
                playerY = zoneTargetY[ doorIndex ] * 16 + 16 - 15;
                spawnX = playerX;
                spawnY = playerY;
                // The camera jumps straight to the player; paint recentres and clamps it again on
                // the full redraw.
                cameraX = playerX;
                cameraY = playerY;
                
                // save item state
                for (int idx = 0; idx < ammo.length; idx++)
                    savedAmmo[ idx ] = ammo[ idx ];
                // Entering a zone acts as a checkpoint: current ammo and weapon are copied so a
                // later death restores them.
                savedWeapon = weapon;

                // need load new level?
                if (subLevel != zoneLevel[ doorIndex ])
                {
                    // A different sub level reloads map, monsters and items without resetting the
                    // player. The same sub level only drops ground contact, so the player falls
                    // onto the new spot.
                    subLevel = zoneLevel[ doorIndex ];
                    loadLevel( true );
                }
                else
                {   // if not, just change player location
                    onGround = false;
                    groundRow = 0xff;
                }
                
                // run
                bufferState = 2;
                // bufferState 2 makes paint rebuild the whole buffer, since the view may have
                // jumped by any distance.
                state = 1;
            }
            // Pacing: the rest of a 40 ms frame is slept away; when the pass took 40 ms or more,
            // the thread still sleeps 10 ms.
            long timeSpent = System.currentTimeMillis() - startTime;
            
            // set desired rate >= 25 FPS
            try
            {
                if (timeSpent < 40)
                    Thread.sleep( 40 - timeSpent );
                else
                    Thread.sleep( 10 );
            }
            catch( Exception ex )
            {
                System.out.println( "Cannot sleep." );
            }
        }

    }
    
    /**
     * draws the game screen
     */
    public final void paint( Graphics g )
    {
        // Draws one frame from the world state. Outside state 1 it draws nothing, except the logo
        // and death message once the death frames are done. Otherwise it brings one of two
        // screen-sized buffers up to date with the camera, copies it to the screen and alternates
        // the buffers. Sprites and the status bar are then drawn on g, each under a clip that cuts
        // one cell out of a multi-frame sheet.
        g.setFont( font );
        // State 2 keeps drawing the world while poseFrame is still within the death animation.
        if( state != 1 && ( state != 2 || poseFrame >= frames[ pose ].length ) )
        {
            if( state == 2 && poseFrame >= frames[ pose ].length )
            {   // death message
                // Logo and text come from the menu screen; the text is placed in a box of 60 by 8
                // pixels centred on the screen.
                g.drawImage( GameMidlet.menuScreen.logoImage, screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER );
                GameMidlet.menuScreen.drawText( g, (screenWidth - 60) / 2, (screenHeight - 8) / 2,
                        "\u0422\u0435\u0431\u044f \u0443\u0431\u0438\u043b\u0438" );
            }
            return;
        }
        
        // bufferState 2 comes from startLevel, a respawn or a zone transfer. The screen size is
        // read here because the buffers are created by the first paint that needs them.
        if( bufferState == 2 )
        {   // create buffers and draw the whole map part
            screenWidth = GameMidlet.view.getWidth();
            screenHeight = GameMidlet.view.getHeight();
            if( bufferImages == null )
            {
                bufferImages = new Image[ 2 ];
                bufferImages[ 0 ] = Image.createImage( screenWidth, screenHeight );
                bufferImages[ 1 ] = Image.createImage( screenWidth, screenHeight );
                bufferGraphics = new Graphics[ 2 ];
                bufferGraphics[ 0 ] = bufferImages[ 0 ].getGraphics();
                bufferGraphics[ 1 ] = bufferImages[ 1 ].getGraphics();
            }
            // The camera is recentred on the player and clamped. lastCamera records this position,
            // so the next incremental frame scrolls from it.
            cameraX = playerX;
            cameraY = playerY;
            clampCamera();
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            // Buffer 0 receives the full view; bufferState 0 makes it the one copied to the screen
            // below, and the flip then targets buffer 1 next.
            redrawBuffer( bufferGraphics[ 0 ] );
            bufferState = 0;
        }
        else
        {   // scroll the previous buffer and draw only the new tiles
            // Incremental path: bufferState names the buffer to build, and the other buffer holds
            // the last frame. The new buffer is cleared, the tiles scrolling into view are drawn,
            // and the old frame is copied on top to fill everything except the newly exposed band.
            Graphics bg = bufferGraphics[ bufferState ];
            bg.setClip( 0, 0, screenWidth, screenHeight );
            bg.setColor( bgColor );
            bg.fillRect( 0, 0, screenWidth, screenHeight );
            int camX = cameraX;
            int camY = cameraY;
            // dx and dy are the camera change reversed: a camera moving right gives a negative dx,
            // so the old image shifts left and a band opens on the right.
            int dx = lastCameraX - camX;
            int dy = lastCameraY - camY;
            
            if( dx < 0 )
            {
                // Rightmost visible column, rounded up. On a 176-pixel screen with the camera at
                // 200, (88 + 200 + 15) / 16 = 18, so columns from the old tileRight - 1 up to 17
                // are drawn; the extra column covers a partly shown edge cell.
                int right = (screenWidth / 2 + camX + 16 - 1) / 16;
                if( right > cols )
                    right = cols;
                drawTiles( bg, tileRight - 1, tileTop, right, tileBottom );
                tileLeft = (camX - screenWidth / 2) / 16;
                if( tileLeft < 0 )
                    tileLeft = 0;
                tileRight = right;
            }
            else if( dx > 0 )
            {
                // Moving left: the new left column rounds down, and drawing up to the old tileLeft
                // + 1 covers the band plus the previously partial edge column.
                int left = (camX - screenWidth / 2) / 16;
                if( left < 0 )
                    left = 0;
                drawTiles( bg, left, tileTop, tileLeft + 1, tileBottom );
                tileLeft = left;
                tileRight = (screenWidth / 2 + camX + 16 - 1) / 16;
                if( tileRight > cols )
                    tileRight = cols;
            }
            
            // Vertical bands use the same rule over the horizontal range just updated, so a
            // diagonal move draws both bands.
            if( dy < 0 )
            {
                int bottom = (screenHeight / 2 + camY + 16 - 1) / 16;
                if( bottom > rows )
                    bottom = rows;
                drawTiles( bg, tileLeft, tileBottom - 1, tileRight, bottom );
                tileTop = (camY - screenHeight / 2) / 16;
                if( tileTop < 0 )
                    tileTop = 0;
                tileBottom = bottom;
            }
            else if( dy > 0 )
            {
                int top = (camY - screenHeight / 2) / 16;
                if( top < 0 )
                    top = 0;
                drawTiles( bg, tileLeft, top, tileRight, tileTop + 1 );
                tileTop = top;
                tileBottom = (screenHeight / 2 + camY + 16 - 1) / 16;
                if( tileBottom > rows )
                    tileBottom = rows;
            }
            
            // Copying the previous frame at (dx, dy) reuses every tile that stays on screen; with
            // two buffers, the source and the target of the copy are always different images.
            bg.drawImage( bufferImages[ 1 - bufferState ], dx, dy, Graphics.LEFT | Graphics.TOP );
            lastCameraX = camX;
            lastCameraY = camY;
            cameraX = camX;
            cameraY = camY;
        }
        
        // The finished buffer goes to the screen, then the flip makes the other buffer the target
        // of the next frame.
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.drawImage( bufferImages[ bufferState ], 0, 0, Graphics.LEFT | Graphics.TOP );
        bufferState = 1 - bufferState;
        
        // items
        for( int idx = 0; idx < itemX.length; idx++ )
        {
            // Item positions are cells, so screen X is the cell times 16, offset from the screen
            // centre by the camera. Kind 8 is raised by the absolute travel counter, which moves
            // it between 0 and 96 pixels above its cell.
            if( itemAlive[ idx ] )
            {
                int x = screenWidth / 2 + itemX[ idx ] * 16 - cameraX;
                int y;
                if( itemKind[ idx ] != 8 )
                    y = screenHeight / 2 + itemY[ idx ] * 16 - cameraY;
                else
                    y = screenHeight / 2 + itemY[ idx ] * 16 - cameraY - Math.abs( itemOffset[ idx ] );
                
                // Items whose 16-pixel cell lies fully off screen are skipped.
                if( x >= -16 && y >= -16 && x < screenWidth && y < screenHeight )
                {
                    g.setClip( x, y, 16, 16 );
                    // Kinds below 100 select a fixed cell of items1Image. Kinds 100 and up use
                    // column kind - 100 and row itemOffset divided by that kind's ticks per frame;
                    // for example, kind 101 with counter 9 and 5 ticks per frame shows row 1.
                    if( itemKind[ idx ] < 100 )
                        g.drawImage( items1Image, x - (itemKind[ idx ] & 7) * 16,
                                y - (itemKind[ idx ] >> 3) * 16, Graphics.LEFT | Graphics.TOP );
                    else
                        g.drawImage( items2Image, x - (itemKind[ idx ] - 100) * 16,
                                y - 16 * (itemOffset[ idx ] / itemFrameTicks[ itemKind[ idx ] - 100 ]),
                                Graphics.LEFT | Graphics.TOP );
                }
            }
        }
        
        // monsters
        for( int idx = 0; idx < monsterX.length; idx++ )
        {
            if( monsterAlive[ idx ] )
            {
                // Monster coordinates are centres, so the sprite's top left is the centre minus
                // the half size. The sheet has one full-width column per frame, with the
                // left-facing row below the right-facing one.
                int kind = monsterKind[ idx ];
                int x = screenWidth / 2 + monsterX[ idx ] - cameraX - monsterHalfWidth[ kind ];
                int y = screenHeight / 2 + monsterY[ idx ] - cameraY - monsterHalfHeight[ kind ];
                // The frame shown is monsterFrame / delay, where delay is the tens digit of the
                // monster's animation code plus one. This matches the wrap length in
                // updateMonsters: code 42 gives 5 ticks per frame over 2 frames.
                int frameDelay = monsterAnim[ kind ] / 10 + 1;
                if( x + monsterHalfWidth[ kind ] * 2 >= 0 && x < screenWidth
                    && y + monsterHalfHeight[ kind ] * 2 >= 0 && y < screenHeight )
                {
                    g.setClip( x, y, monsterHalfWidth[ kind ] * 2, monsterHalfHeight[ kind ] * 2 );
                    g.drawImage( monsterImages[ kind ],
                            x - monsterFrame[ idx ] / frameDelay * monsterHalfWidth[ kind ] * 2,
                            y - (monsterDir[ idx ] < 0 ? monsterHalfHeight[ kind ] * 2 : 0),
                            Graphics.LEFT | Graphics.TOP );
                    // Only the most recently hit monster shows a bar, one pixel wide per 10 hp.
                    // hitFlash counts down once per painted frame, and only while that monster is
                    // on screen. Red and blue follow (hitFlash * 16) & 0xFF, so 50 gives 32.
                    if( hitMonster == idx )
                    {   // health bar of the monster hit recently
                        g.setClip( 0, 0, screenWidth, screenHeight );
                        g.setColor( hitFlash * 16 & 0xff, 255, hitFlash * 16 & 0xff );
                        g.fillRect( x + monsterHalfWidth[ kind ] - 5, y - 4, monsterHp[ idx ] / 10, 3 );
                        hitFlash--;
                        if( hitFlash <= 0 )
                            hitMonster = -1;
                    }
                }
            }
        }
        
        // player
        int px = screenWidth / 2 + playerX - cameraX - 11;
        // Converts the player centre to the top left of its 22 by 30 cell. The lying frame uses a
        // 44 by 15 clip that covers the lower half and is centred on the player.
        int py = screenHeight / 2 + playerY - cameraY - 15;
        if( state == 2 && poseFrame == 2 )
            g.setClip( px - 11, py + 15, 44, 15 );
        else
            g.setClip( px, py, 22, 30 );
        
        int frame;
        // In the air, the pose frames are replaced by frames 16 and 17 (rising and falling, facing
        // right) or 18 and 19 (facing left), chosen by the sign of velY.
        if( !onGround && state != 2 )
        {   // in the air
            if( pose % 2 == 0 )
                frame = frames[ 8 ][ (velY < 0) ? 0 : 1 ];
            else
                frame = frames[ 8 ][ (velY < 0) ? 2 : 3 ];
        }
        else
            frame = frames[ pose ][ poseFrame ];
        
        // The lying frame is drawn from a fixed sheet position for each facing instead of from a
        // frame number.
        if( state == 2 && poseFrame == 2 )
        {   // lying player
            if( pose == 10 )
                g.drawImage( playerImage, px - 99, py - 105, Graphics.LEFT | Graphics.TOP );
            else
                g.drawImage( playerImage, px - 99, py - 120, Graphics.LEFT | Graphics.TOP );
        }
        else
            g.drawImage( playerImage, px - (frame & 7) * 11 * 2, py - (frame >> 3) * 15 * 2,
                    Graphics.LEFT | Graphics.TOP );
        
        // hurt animation
        if( hurtFrames < 3 )
        {
            // After a hit, hurtFrames runs 0, 1, 2 over three painted frames, overlaying frames 24
            // to 26. The first of these vibrates for 300 ms when the menu's props[1] is true.
            if( hurtFrames == 0 && GameMidlet.menuScreen.props[ 1 ] )
                GameMidlet.display.vibrate( 300 );
            int hurtFrame = frames[ 9 ][ hurtFrames ];
            g.drawImage( playerImage, px - (hurtFrame & 7) * 11 * 2, py - (hurtFrame >> 3) * 15 * 2,
                    Graphics.LEFT | Graphics.TOP );
            hurtFrames++;
        }
        
        // hands with weapon
        if( weapon > 0 && pose < 8 )
        {
            // Hands are drawn only for poses below 8, at a height of handOffsetsY[pose /
            // 2][poseFrame]. The hands sheet has one 24-pixel column per weapon and separate rows
            // for right and left facing.
            int hx = screenWidth / 2 + playerX - cameraX - 13;
            int hy = screenHeight / 2 + playerY - cameraY + handOffsetsY[ pose / 2 ][ poseFrame ];
            if( pose % 2 == 0 )
                hx += 2;
            g.setClip( hx, hy, 24, 12 );
            g.drawImage( handsImage, hx - 24 * (weapon - 1), hy - ((pose % 2 == 0) ? 0 : 12),
                    Graphics.LEFT | Graphics.TOP );
        }
        
        // shots
        for( int idx = 0; idx < shotX.length; idx++ )
        {
            // Shots are drawn as 14-pixel cells centred on their position, alternating two frames
            // of frameDivisor ticks each.
            if( shotAlive[ idx ] )
            {
                int sx = screenWidth / 2 + shotX[ idx ] - cameraX - 7;
                int sy = screenHeight / 2 + shotY[ idx ] - cameraY - 7;
                g.setClip( sx, sy, 14, 14 );
                int shotRow;
                if( shotVel[ idx ] != 0 )
                    shotRow = shotFrame[ idx ] / frameDivisor + ((shotVel[ idx ] > 0) ? 0 : 2);
                else // explosion
                    shotRow = shotFrame[ idx ] / frameDivisor + 4;
                g.drawImage( bulletImage, sx - shotKind[ idx ] * 7 * 2, sy - 14 * shotRow,
                        Graphics.LEFT | Graphics.TOP );
            }
        }
        
        // weapon and health icons
        g.setClip( screenWidth - 16, 0, 16, 16 );
        // weaponImage holds 16-pixel icons indexed by weapon, with weapon 0 at the left; the cell
        // at offset 96 is drawn at the top left as the health icon.
        g.drawImage( weaponImage, screenWidth - 16 - weapon * 16, 0, Graphics.LEFT | Graphics.TOP );
        g.setClip( 0, 0, 16, 16 );
        g.drawImage( weaponImage, -96, 0, Graphics.LEFT | Graphics.TOP );
        
        // health value, drawn from the last digit
        int nx = 18 + 7 * ((health == 100) ? 3 : (health > 9) ? 2 : 1);
        // Health is drawn right to left: first the eleventh cell of numbersImage, then one digit
        // at a time. For health 100, nx starts at 39, so the digits land at 18, 25 and 32 and the
        // extra cell at 39. Zero health draws nothing.
        int value = health;
        if( health > 0 )
        {
            g.setClip( nx, 3, 7, 9 );
            g.drawImage( numbersImage, nx - 70, 3, Graphics.LEFT | Graphics.TOP );
            nx -= 7;
            while( value > 0 )
            {
                g.setClip( nx, 3, 7, 9 );
                int digit = value - value / 10 * 10;
                g.drawImage( numbersImage, nx - 7 * digit, 3, Graphics.LEFT | Graphics.TOP );
                value /= 10;
                nx -= 7;
            }
        }
        
        // ammo of the selected weapon
        if( weapon > 0 )
        {
            // Ammo is right-aligned, ending at screenWidth - 18, with the least significant digit
            // drawn first. A count of zero draws nothing.
            int ammoX = screenWidth - 18 - 7;
            int count = ammo[ weapon - 1 ];
            g.setClip( ammoX, 3, 7, 9 );
            while( count > 0 )
            {
                g.setClip( ammoX, 3, 7, 9 );
                int digit = count - count / 10 * 10;
                g.drawImage( numbersImage, ammoX - 7 * digit, 3, Graphics.LEFT | Graphics.TOP );
                count /= 10;
                ammoX -= 7;
            }
        }
    }
    
    
    /**
     * restore camera after edge of rows+-half screen
     */
    final void clampCamera()
    {
        // camera horizontal
        if (cols * 16 < screenWidth )
            cameraX = cols * 16 / 2;
        else
            if (cameraX < (screenWidth  >> 1))
                cameraX = screenWidth  >> 1;
        else
            if (cameraX > cols * 16 - (screenWidth  >> 1))
                cameraX = cols * 16 - (screenWidth  >> 1);
        // clampCamera applies the same rule vertically as horizontally above. A map smaller than
        // the screen is centred; otherwise the camera stays at least half a screen from each map
        // edge. For example, 20 rows (320 px) on a 208-pixel screen keep cameraY between 104 and
        // 216.
        if (rows * 16 < screenHeight)
            cameraY = rows * 16 / 2;
        else
            if (cameraY < (screenHeight  >> 1))
                cameraY = screenHeight  >> 1;            
        else
            if (cameraY > rows * 16 - (screenHeight  >> 1))
                cameraY = rows * 16 - (screenHeight  >> 1);
    }
    
    /**
     * total draw on buffer image
     */
    final void redrawBuffer(Graphics g)
    {
        // Clears the whole buffer to the background colour and draws every tile that overlaps the
        // view. The visible cell range is stored in tileLeft to tileBottom for paint's incremental
        // scrolling: left and top round down, right and bottom round up and are exclusive, and all
        // four are clamped to the map.
        g.setClip( 0,0,screenWidth,screenHeight );
        g.setColor( bgColor );
        g.fillRect( 0,0,screenWidth,screenHeight );
        
        tileLeft = (cameraX - (screenWidth  >> 1)) / 16;
        if( tileLeft < 0 )
            tileLeft = 0;
        tileTop = (cameraY - (screenHeight  >> 1)) / 16;
        if( tileTop < 0 )
            tileTop = 0;
        
        tileRight = ((screenWidth  >> 1) + cameraX + 16 - 1) / 16;
        if( tileRight > cols )
            tileRight = cols;
        tileBottom = ((screenHeight  >> 1) + cameraY + 16 - 1) / 16;
        if( tileBottom > rows )
            tileBottom = rows;
        
        drawTiles( g, tileLeft, tileTop, tileRight, tileBottom );
    }
    
    /**
     * Draws the tiles in columns fromX to toX - 1 and rows fromY to toY - 1, from the highest
     * index down, skipping cells fully off screen. Each tile code picks its 16-pixel cell of
     * tilesImage as column code & 7 and row code >> 3, so code 27 is column 3, row 3. Code 0xFF is
     * filled with the background colour instead.
     */
    final void drawTiles(Graphics g, int fromX, int fromY, int toX, int toY)
    {   
        try
        {
            // draw tiles
            for( int i = toX - 1; i >= fromX; i-- )
            {
                int x = (screenWidth  >> 1) + i*16 - cameraX;
                
                // if not out of screen pos
                if( x < screenWidth && x > -16 )
                {   
                    for( int j = toY - 1; j >= fromY; j-- )
                    {
                        int y = (screenHeight  >> 1) + j*16 - cameraY;
                        if( y < screenHeight && y > -16 )
                        { 
                            if( tiles[j][i] != 0xFF )
                            {
                                try
                                {
                                    g.setClip( x, y, 16, 16 );
                                    g.drawImage( tilesImage, x - (tiles[j][i] & 7)*16,
                                            y - (tiles[j][i] >> 3)*16,
                                            Graphics.LEFT | Graphics.TOP );
                                }
                                catch( Exception ex )
                                {
                                    System.out.println( ex );
                                }
                            }
                            else
                            {   // if empty space
                                // The fill needs the full clip back, because the previous tile
                                // left a 16-pixel clip elsewhere.
                                g.setClip( 0,0, screenWidth, screenHeight );
                                g.setColor( bgColor );
                                g.fillRect( x,y, 16, 16 );
                            }
                        }
                    }
                }
            }
            
            // The clip is reset so later drawing on this Graphics is not limited to the last tile
            // drawn.
            g.setClip( 0,0,screenWidth,screenHeight );
        }
        catch( Exception ex )
        {
            System.out.println( ex );
        }
    }
    
    /**
     * updates player position, speed, animation state
     * 
     * then check collision.
     */
    final void updatePlayer()
    {

        // One tick of player physics for a 12 by 30 box around (playerX, playerY). It consumes the
        // jump and crouch requests, accelerates or slows velX, steps the pose animation, fires if
        // allowed and stops at walls. It then follows slopes while grounded, applies gravity and
        // landing, and finally checks the map edges, death and exit zones.
        if( jumpRequested )
        {
            // A jump from a crouched pose (6 or 7) only switches to the stand-up animation (4 or
            // 5). A real jump needs ground contact and a standing pose, and it sets velY to -8.
            if (pose >= 6) // crouched: stand up
                pose -= 2;
            else
            if (onGround && pose < 2) // on ground
            {
                velY = -8;
                onGround = false;
                groundRow = 0xff;
            }
            
            jumpRequested = false;
            
        }
        if( crouchRequested )
        {
            // Crouching starts the crouch animation, pose 2 or 3, in the same facing.
            if( onGround & pose < 2 ) // crouch down
            {
                pose += 2;
                poseFrame = 0;
            }
            
            crouchRequested = false;
        }
        
        // calculate velocity from walking
        if( movingRight )
        {
            // Walking adds 1 per tick, up to 4 pixels per tick. The pose parity is set to the
            // walking direction, which flips every pose kind; for example, crouched pose 6 becomes
            // 7.
            if( velX < 4 )
                velX++;
            if( pose % 2 != 0 )
                pose--;
        }
        else if( movingLeft )
        {
            if( velX > -4 )
                velX--;
            if( pose % 2 == 0 )
                pose++;
        }
        else
        {   
            // With no direction held, velX moves one step toward zero per tick.
            if( velX > 0 )
                velX--;
            else if( velX < 0 )
                velX++;
            
        }
        
        // animation
        if( pose < 2 ) // stand
        {
            // A standing pose cycles through its 8 walk frames while velX is nonzero and rests on
            // frame 0 otherwise.
            if( velX != 0 )
            {
                poseFrame++;
                if( poseFrame >= frames[pose].length )
                    poseFrame = 0;
            }
            else
                poseFrame = 0; // first animation frame e.g. STAND
            
        }
        else if( pose >= 6 )
        {   // if crouched and moving, then stand up
            // Any horizontal velocity while crouched starts the stand-up animation.
            if( velX != 0 )
            {
                pose -= 2;
                poseFrame = 0;
            }
        }
        else // crouch or stand up animation
        {
            // Poses 2 to 5 play once. Crouch (2, 3) ends in crouched (6, 7), and stand up (4, 5)
            // ends in standing (0, 1), by adding or subtracting 4.
            poseFrame++;
            if( poseFrame >= frames[pose].length )
            {
                poseFrame = 0;
                pose = (pose < 4)?pose + 4:pose - 4;
            }
        }
        
        // if attack key, no cooldown, have loaded gun and legs position allows
        if( attacking && cooldown <= 0 && weapon > 0 && ammo[ weapon - 1 ] > 0
            && (pose < 2 || pose >= 6) )
        {   // create shot object
            // The shot starts 6 pixels ahead of the centre, 3 pixels above it when standing or 6
            // below it when crouched, plus 1. The shot kind is weapon - 1.
            int dir = (pose % 2 == 0)?1:-1;
            int offsetY = (pose < 2)?shotYOffsets[ 0 ]:shotYOffsets[ 1 ];
            spawnShot( weapon - 1, playerX + 6*dir, playerY + offsetY + 1, dir);
            // spent player ammo
            ammo[ weapon - 1 ]--;
            // The cooldown per weapon is 20, 4, 30, 3 and 10 ticks for weapons 1 to 5. It drops by
            // one every tick, even when not firing, so it goes below zero while idle.
            cooldown = weaponCooldowns[ weapon - 1 ];
            if (ammo[ weapon - 1 ] == 0)
            {
                // An emptied weapon switches to the highest weapon that still has ammo, or to 0 if
                // none does, and firing stops until fire is pressed again.
                attacking = false;
                weapon = 5;
                while( weapon > 0 && ammo[ weapon - 1 ] <= 0 )
                {   // select next weapon
                    weapon--;
                }
            }
        }
        cooldown--; // delay
        
        // check collision
        
        // calculate next position
        
        // only if have X velocity
        if( velX != 0)
        {   
            // Horizontal wall test: the column the leading edge would enter is checked across
            // every row the box covers, and velX is cut so the edge stops at the wall. Moving left
            // from playerX 40 with velX -4 gives column (40 - 4 - 6) / 16 = 1; a wall there sets
            // velX to 32 - 40 + 6 = -2, which leaves the left edge at 32.
            int col = (playerX + velX - 6) / 16, minRow, maxRow;
            boolean found = false;
            // The rows span the box from one pixel above its top to one pixel above its bottom.
            minRow = (playerY - 15 -1) / 16;
            maxRow = (playerY + 15 -1) / 16;
            
            // The wall test is skipped when the box reaches above the map or below its last row.
            if( (minRow >= 0) && (maxRow < rows) )
            {   // left border stopper and detector
                if( (velX < 0) && (col >= 0) )
                {   // check for wall
                    
                    for( int row = minRow; row <= maxRow; row++ )
                    {
                        if( tiles[row][col] < tileThresholds[0] )
                        {   // stop
                            found = true;
                            velX = (col + 1)*16 - playerX + 6;
                        }
                    }
                }
                col = (playerX + velX + 6) / 16;
                // right border stopper and detector
                if (!found && velX > 0 && col < cols)
                {
                    for( int row = minRow; row <= maxRow; row++ )
                        if( tiles[row][col] < tileThresholds[0] )
                        {   // stop
                            // Moving right stops one pixel before the wall: wall column 3 with
                            // playerX 40 gives velX = 48 - 40 - 6 - 1 = 1, so the right edge ends
                            // at 47.
                            velX = col*16 - playerX - 6 - 1;
                            col = (playerX + velX + 6) / 16;
                        }
                }
            }
        }
        
        // prevent moving out of array
        if( playerX + velX < 0 )
            velX = -playerX;
        else
            if( playerX + velX >= cols*16 )
                velX = cols*16-1 - playerX;
        
        
        // update coordinates
        playerX += velX;
        
        // From here on, x is the centre, y the bottom edge, col the centre's column and left the
        // pixel offset inside that column (0 to 15).
        int x = playerX, y = playerY + 15, dir = 0;
        int col = x / 16, row;
        int left = x - col*16;
       
        if( onGround ) // if player on ground and move
        {
            int targetRow;
            // groundRow 0 is the marker set after landing on a platform item or a cell edge. Such
            // contact skips slope walking here and is re-checked by the falling code every tick.
            if( groundRow > 0 && velX != 0 )
            {
                int xDir;
                if( left - velX < 0 )
                    xDir = -1;
                else if( left - velX >= 16 )
                    xDir = 1;
                else
                    xDir = 0;
                // xDir is -1 when the previous position lay in the column to the left, that is,
                // after a rightward crossing, and 1 when it lay to the right. For example, left 2
                // after velX 4 gives -2, so xDir is -1.
                if( xDir != 0 )
                {
                    // side[0] is the tile at groundRow in the column just left behind; side[1] to
                    // side[3] are the rows above, at and below groundRow in the new column. Class
                    // 0 covers codes below 16, class 3 covers codes of 32 and above or cells
                    // outside the map, and the two slope ranges get 1 or 2, swapped by xDir.
                    int[] side =  { -1,-1,-1,-1 };
                    
                    for( int idx = 0; idx < 4; idx++ )
                    {
                        int sideCol;
                        if( idx == 0 )
                        {   // next tile in walking direction
                            sideCol = col + xDir;
                            row = groundRow;

                        }
                        else
                        {   // check just under the leg
                            sideCol = col;
                            row = groundRow + idx - 2;
                        }
                        // out of borders
                        if( sideCol < 0 || row < 0 
                                || sideCol >= cols || row >= rows )
                        {
                            side[ idx ] = 3; // solid
                            continue;                        
                        }
                        
                        if ( tiles[row][sideCol] < tileThresholds[1] )
                            side[ idx ] = 0; // flat
                        else
                        {
                            if (tiles[row][sideCol] < tileThresholds[3])
                            {
                                if (tiles[row][sideCol] < tileThresholds[2])
                                {
                                    if( xDir == 1 )
                                        side[ idx ] = 2; // need up
                                    else
                                        side[ idx ] = 1; // need down
                                }
                                else
                                {
                                    if( xDir == 1 )
                                        side[ idx ] = 1; // need down
                                    else
                                        side[ idx ] = 2; // need up
                                }
                            }
                            else
                            {
                                side[ idx ] = 3;
                            }
                        }
                    }
                    
                    // Stepping up a row moves groundRow up by one and puts the feet at groundRow *
                    // 16 plus the slope height that groundHeight returns at the current offset.
                    if( side[1] == 1 && side[0] <= 1 )
                    {   // step to the row above
                        groundRow--;
                        targetRow = groundHeight( left, col, groundRow );
                        playerY = groundRow * 16 + targetRow - 15;
                    }
                    else
                    {
                        // Stepping down a row works the same way with groundRow increased by one.
                        if( ( side[3] == 0 || side[3] == 2 ) 
                                && side[0] == 2 )
                        {   // step to the row below
                        
                            groundRow++;
                            targetRow = groundHeight( left, col, groundRow );
                            playerY = groundRow * 16 + targetRow - 15;
                        }
                        else // walk hor 
                        {
                            // Otherwise the player either leaves the ground, for the falling code
                            // below to handle, or stays on groundRow with the feet at the slope
                            // height.
                            if( side[2] == 3  
                                || ( side[2] == 1 && side[0] <= 1 )
                                || ( ( side[2] == 0 || side[2] == 2 ) && side[0] == 2 ) )
                            {
                                onGround = false;
                                groundRow = 0xFF;
                            }
                            else // walk hor 
                            {
                                targetRow = groundHeight( left, col, groundRow );
                                playerY = groundRow * 16 + targetRow - 15;
                            }
                            
                        }
                        
                    }
                }
                else // still on the same tile
                {

                    // Within one column the feet follow the ground tile's height profile; for
                    // example, on a 16 to 23 slope at offset 5, the feet sit 10 pixels below the
                    // row top.
                    targetRow = groundHeight( left, col, groundRow );
                    playerY = groundRow * 16 + targetRow - 15;

                }
            }
        }
        
        
        // check fall down
        if (!onGround || groundRow == 0)
        {   // go Y
            
            // Y top border detection
            int topRow = (playerY + velY - 15) / 16;
            // Airborne or on a marker landing: the head is first tested against wall tiles in the
            // row it will reach, and velY is cut so the top edge stops at the bottom of that row.
            int sideLeft = (playerX - 6) / 16, sideRight = (playerX + 6) / 16;
            
            if ( (topRow >= 0) && (sideLeft >= 0) && (sideRight < cols) )
            {   
                // horizontal scan if anywhere solid tile
                for( int scanCol = sideLeft; scanCol <= sideRight; scanCol++ )
                    if( tiles[topRow][scanCol] < tileThresholds[0] )
                    {
                        // stop
                        velY = (topRow + 1)*16 - playerY + 15;
                        break; // find only single hit
                    }
            }

            // dir tells whether the 12-pixel-wide box reaches into the column to the left or right
            // of col, for landings on the neighbouring cell.
            if( left - 6 < 0 )
                dir = -1;
            else if( left + 6 >= 16 )
                dir = 1;
            // check way down
            // if need compare need faster move than on only one tile
            if( (row = y / 16) > 0)
                --row;
            // The scan starts one row above the feet (unless already at row 0), and e is the
            // feet's depth inside that starting row, so ground the feet have just sunk below is
            // still found.
            int e = y - row*16;
            // Gravity adds 1 per tick with no cap. A jump's -8 becomes -7 before the first move,
            // so the player rises 7 + 6 + ... + 1 = 28 pixels.
            velY++;
            // m is the distance to the nearest landing found so far; its start of 64 pixels means
            // no landing within four rows.
            int m = 16*4;
	    // plus16 records a landing on a platform item or a cell edge, which is stored below as
	    // groundRow 0.
	    boolean plus16 = false;
                
            // check pickable item way down
            for( int idx = 0; idx < itemOffset.length; idx++ )
            {
                // if item right at you
                if( itemKind[ idx ] == 8 
                    && ( playerX / 16 == itemX[ idx ]
                    || ( dir != 0 && playerX / 16 + dir == itemX[ idx ] ) )) 
                {
                    // A kind-8 item in the player's column, or in the neighbouring column the box
                    // reaches, acts as a platform whose top is at itemY * 16 - |itemOffset|. If
                    // the feet cross that top this tick, m becomes the distance to it, shortened
                    // by one when itemOffset is 0 or more and lengthened by one otherwise.
                    if( y <= itemY[ idx ]*16 - Math.abs( itemOffset[ idx ] )
                            && y + velY >= itemY[ idx ]*16 - Math.abs( itemOffset[ idx ] ))
                    {
                        if( m > itemY[ idx ]*16 - Math.abs( itemOffset[ idx ] ) - y )
                        {   
                            m = itemY[ idx ]*16 - Math.abs( itemOffset[ idx ] ) - y
                                 - ((itemOffset[ idx ] >= 0)?1:-1 );
			    plus16 = true;
                        }
                    }
                }
            }
            
	    
            // real check ability to walk
            for( ; row < rows; row++ )
            {   
                int t;
                // -100 marks a solid tile in the centre column. If the box overhangs a flat
                // neighbour column and this row's top is at or below the feet, that top becomes
                // the landing.
                if( (t = groundHeight( left, col, row )) == -100 )
                {   // solid tile: land on the free neighbour
                    if( dir != 0 && col > 0 && col < cols - 1 )
                        if( tiles[row][col + dir] < tileThresholds[1]
                            && row*16 >= y )
			{
			    if( m > row*16 - y )
			    {   
				m = row*16 - y;
				plus16 = true;
			    }
			    break;
			}
                }
                else if( t >= e ) // floor *
                {   
                    //   *  we have ground under right of our foot
                    //   *
                    //****
                    if( m > row*16 + t - y )
                    {   
                        // The first row whose surface is at or below the feet gives the landing
                        // distance row * 16 + t - y.
                        m = row*16 + t - y;
                        break;
                    }
                }
                else if( t < e ) // not on top level
                {   // try the height at the previous position
                    // A surface above the feet is still accepted when the height at the offset
                    // before this tick's X step is at or below the feet.
                    if( groundHeight( left - velX, col, row ) >= e )
                    {
                        if( m > row*16 + t - y )
                        {   
                            m = row*16 + t - y;
                            break;
                        }
                    }
                }
                
                // e becomes the feet's depth relative to the next row down.
                e -= 16;
            }
            
            // landed?
            if( m > velY )
            {   
                onGround = false;
                groundRow = 0xFF;
                playerY += velY;
            }
            else
            {   
                onGround = true;
                groundRow = plus16?0:row;
                velY = 0;
                playerY += m;
            }
        }
        
        // The top of the map clamps the player. Falling past the last row, or having 0 health
        // while on the ground, sets state 2, and run then plays the death sequence.
        if (playerY - 15 < 0)
        {
            playerY = 15;
        }
        else
        if ((playerY + 15) / 16 >= rows || health <= 0 && onGround)
        {
            
            state = 2;
            health = 0;
            
        }
        else
        {
	    // exits are the leading zones without target sub level
	    for( int idx = 0; idx < zoneX.length && zoneLevel[idx] == 0xff; idx++ )
            {
                // Touching an exit sets state 0 and loads the end text. For levels below 8,
                // saveScore then receives levelNumber + 1.
                if( playerX/16 >= zoneX[idx]
                    && playerX/16 < zoneX[idx]+ zoneW[idx]
                    && playerY/16 >= zoneY[idx]
                    && playerY/16 < zoneY[idx]+ zoneH[idx])
                {	// enter zone

                    state = 0;
                    GameMidlet.view.repaint();
                    textScreen.loadText( levelNumber, false );
		    
                    // ending
		    
                    if (levelNumber >= 8)
                        return;
		    
                    // save score
                    GameMidlet.menuScreen.saveScore( levelNumber + 1 );
		    
                    break;
                }
            }
        }
    }
    
    /**
     * Returns how far below a row's top the ground surface lies at pixel offset lftOffset inside
     * the column: 0 for codes below 16, 15 - offset for 16 to 23, offset for 24 to 31, and -100
     * for 32 and above, including the empty 0xFF. Offset 4 gives 11 on the first slope range and 4
     * on the second. row and col must lie inside the map.
     */
    private int groundHeight(int lftOffset, int col, int row)
    {
        int result;
        
        if (tiles[row][ col ] < tileThresholds[1] ) // flat
            result = 0;
        else
        if ( tiles[row][ col ] < tileThresholds[2] ) // S
            result = 16 - lftOffset - 1;
        else
        if (tiles[row][ col ] >= tileThresholds[3])
            result = -100;
        else // Z
            result = lftOffset;
        
        return result;
    }
    
    /** calculate monster move and collision */
    protected final void updateMonsters()
    {
        // for each monster
        for( int idx = 0; idx < monsterX.length; idx++ )
        {
            // Each living monster is processed in turn. If its box overlaps the player's rows, it
            // deals contact damage when the boxes also overlap sideways; otherwise a kind 2 or
            // higher facing the player fires once its cooldown has run out. Then its cooldown and
            // animation counters advance, and it walks between its bounds.
            if (monsterAlive[ idx ])
            {
                // The player's hittable top is playerY - 15 when pose is below 2 and playerY
                // otherwise, so crouch and stand-up poses expose only the lower half.
                if ( monsterY[ idx ] + monsterHalfHeight[ monsterKind[ idx ] ] >=
                    playerY - ((pose < 2)?15:0)
                    && monsterY[ idx ] - monsterHalfHeight[ monsterKind[ idx ] ] <
                    playerY + 15 )
                {   
                        // player hit by monster
                    if (monsterX[ idx ] + monsterHalfWidth[ monsterKind[ idx ] ] >= playerX - 6
                        && monsterX[ idx ] - monsterHalfWidth[ monsterKind[ idx ] ] < playerX + 6)
                    {
                        // Damage repeats on every tick of contact, and the hurt overlay restarts
                        // only after the previous one has finished.
                        health -= monsterDamage[ monsterKind[ idx ] ];
                        if (hurtFrames >= 3)
                            hurtFrames = 0;
                        // Reaching 0 does not kill at once: updatePlayer enters state 2 only when
                        // health is 0 and the player is on the ground.
                        if (health <= 0)
                        {
                            health = 0;
                        }
                    }
                    else // shot some  projectile
                    {
                        // only kinds from 2 can shoot
                        if (monsterKind[ idx ] >= 2)
                        {

                            // shot left
                            if (playerX < monsterX[ idx ] && monsterDir[ idx ] == -1)
                            {
                                // The shot starts at the monster's facing edge, shotOffsetY above
                                // its centre. Its kind and the new cooldown come from the tables
                                // indexed by kind - 2.
                                if (monsterCooldown[ idx ] <= 0)
                                {   // create shot object
                                    spawnShot( projectileType[ monsterKind[ idx ] - 2 ],
                                    monsterX[ idx ] - monsterHalfWidth[ monsterKind[ idx ] ],
                                    monsterY[ idx ] - shotOffsetY[ monsterKind[ idx ] - 2 ], -1 );
                                    monsterCooldown[ idx ] = fireDelays[ monsterKind[ idx ] - 2 ];
                                }
                            // kind 7 never shoots right
                            }   // shot right
                            else if(( playerX > monsterX[ idx ] && monsterDir[ idx ] == 1) && (monsterKind[ idx ] != 7) )
                            {
                                // Kind 7 only ever fires to the left.
                                if (monsterCooldown[ idx ] <= 0)
                                {   // create shot object
                                    spawnShot( projectileType[ monsterKind[ idx ] - 2 ],
                                    monsterX[ idx ] + monsterHalfWidth[ monsterKind[ idx ] ],
                                    monsterY[ idx ] - shotOffsetY[ monsterKind[ idx ] - 2 ], 1 );
                                    monsterCooldown[ idx ] = fireDelays[ monsterKind[ idx ] - 2 ];
                                }
                            }
                        }
                    }
                }

                // Only shooting kinds count down; the counter keeps falling below 0 while the
                // monster is not firing.
                if (monsterKind[ idx ] >= 2)
                    monsterCooldown[ idx ]--;
                
                monsterFrame[ idx ]++;
                // An animation code of 26 gives a step of 2 and a loop of 6 frames times 3 ticks,
                // so 18 ticks, matching paint's frame = monsterFrame / 3.
                int frameStep = monsterAnim[ monsterKind[ idx ] ] / 10;
                int animLength = monsterAnim[ monsterKind[ idx ] ] % 10 * (frameStep + 1);
                if (monsterFrame[ idx ] >= animLength)
                {   // if animation over
                    monsterFrame[ idx ] = 0;
                }
                
                // Walkers move by their speed each tick and reverse at a bound, clamped to it. A
                // monster with equal bounds stands still and turns around each time its animation
                // restarts.
                if ( monsterMinX[ idx ] < monsterMaxX[ idx ] ) // move?
                {
                    monsterX[ idx ] += monsterSpeed[ monsterKind[ idx ] ] * monsterDir[ idx ];
                    
                    if (monsterDir[ idx ] > 0)
                    {   
                        if (monsterX[ idx ] >= monsterMaxX[ idx ])
                        {   // max edge of cage
                            monsterX[ idx ] = monsterMaxX[ idx ];
                            monsterDir[ idx ] = -monsterDir[ idx ];
                        }
                    }
                    else if( monsterX[ idx ] < monsterMinX[ idx ] )
                    {   // edge of cage
                        monsterX[ idx ] = monsterMinX[ idx ];
                        monsterDir[ idx ] = -monsterDir[ idx ];
                    }
                }
                else
                {
                    if (monsterMinX[ idx ] == monsterMaxX[ idx ])
                        if (monsterFrame[ idx ] == 0)
                        monsterDir[ idx ] =- monsterDir[ idx ];
                }
            }
        }
    }
    
    /**
     * move shots and find it's collision with terrein and with monsters
     */
    protected final void updateShots()
    {
        // for every shot
        for( int idx = 0; idx < 20; idx++ )
        {   
            // Each live shot is processed in turn. An exploding shot (speed 0) plays two frames
            // and is freed. A moving one advances and is freed once it leaves the camera's
            // horizontal view; otherwise it damages the first living monster it touches, then it
            // may explode on a wall or damage the player. Player and monster shots are treated
            // alike, so either can hit either target.
            if( shotAlive[ idx ] )
            {   
                shotFrame[ idx ]++;

                if( shotVel[ idx ] == 0 )
                {   // exploding shot is removed when its animation is over
                    // 2 * frameDivisor ticks is 4 at the default divisor of 2.
                    if( shotFrame[ idx ] >= 2 * this.frameDivisor )
                        shotAlive[ idx ] = false;
                    continue;
                }
                
                // move it
                shotX[ idx ] += shotVel[ idx ];

                // frame wrap
                if( shotFrame[ idx ] >= 2 * this.frameDivisor )
                    shotFrame[ idx ] = 0;
                
                // A shot is freed once it is half a screen or more from the camera centre
                // horizontally.
                if ( shotX[ idx ] - cameraX >= screenWidth / 2 
                    || shotX[ idx ] - cameraX < -screenWidth / 2 )
                {   // if out of screen
                    shotAlive[ idx ] = false;
                    continue;
                }

                // monster hit by shot ?
                for( int idx2 = 0; idx2 < monsterX.length; idx2++ )
                {
                    // if shot intersections alive monster
                    if( monsterAlive[ idx2 ]
                        && ( (shotX[ idx ] >= monsterX[ idx2 ] 
                                - monsterHalfWidth[ monsterKind[ idx2 ] ]
                                && shotX[ idx ] < monsterX[ idx2 ] 
                                + monsterHalfWidth[ monsterKind[ idx2 ] ]
                                )
                            || ( shotX[ idx ] - shotVel[ idx ] - monsterX[ idx2 ] )
                            * ( shotX[ idx ] - monsterX[ idx2 ] ) < 0 )
                        
                        && shotY[ idx ] >= monsterY[ idx2 ] 
                            - monsterHalfHeight[ monsterKind[ idx2 ] ] 
                        && shotY[ idx ] < monsterY[ idx2 ] 
                            + monsterHalfHeight[ monsterKind[ idx2 ] ] )
                    {   // that monster is hurt by shot
                        // The box test also counts a shot that passed the monster's centre this
                        // tick: old and new offsets from the centre with opposite signs give a
                        // negative product. Old x 95, new x 102 and centre 100 give -5 * 2 < 0, so
                        // fast shots still hit narrow monsters.
                        monsterHp[ idx2 ] -= weaponDamage[ monsterKind[ idx2 ] ][ shotKind[ idx ] ];
                        if (monsterHp[ idx2 ] <= 0)
                        {   // if monster dies
                            monsterAlive[ idx2 ] = false;
                            monsterHp[ idx2 ] = 0;
                        }
                        else
                        {   // monster still alive
                            // A surviving monster shows its health bar for 50 painted frames; a
                            // killed monster simply stops being drawn.
                            hitMonster = idx2;
                            // show monster health for a while
                            this.hitFlash = 50;
                        }
                        // delete shot
                        shotAlive[ idx ] = false;
                        break;
                    }
                }

                // check wall
                if( shotAlive[ idx ]  
                    && shotX[ idx ] >= 0 && shotX[ idx ] < cols * 16
                    && tiles[ shotY[ idx ] / 16 ][ shotX[ idx ] / 16 ]
                        < tileThresholds[0] )
                {   // set removing state
                    // A shot inside the map width whose cell holds a wall code below 8 starts
                    // exploding instead of vanishing. It stays alive, so it can still hit the
                    // player in this same pass.
                    explodeShot( idx );

                }
                // player hit by monster shot
                if( shotAlive[ idx ]  && shotX[ idx ] >= playerX - 6
                    && shotX[ idx ] < playerX + 6
                    && shotY[ idx ] >= playerY - ((pose < 2)?15:0)
                    && shotY[ idx ] < playerY + 15 )
                {
                    // Damage is looked up by shot kind: 10 for kind 0, 100 for kind 2.
                    this.health -= hitDamage[ shotKind[ idx ] ];
                    if (hurtFrames >= 3)
                        hurtFrames = 0;
                    if (health <= 0)
                    {
                        health = 0;
                    }
                        
                    // if we hit by shot then delete shot
                    shotAlive[ idx ] = false;
                    
                }
            }
            
        }
    }
    
    /** calculate world items state
     */
    private void updateItems()
    {
        // Advances animated items and applies pickups. Kinds 5 and up, except 25, are never picked
        // up: kind 8 moves as a platform and kinds 100 and up loop their frames. Kinds 0 to 3 add
        // 20 ammo to weapon kind + 1 and select it, kind 25 does the same for weapon 5, and kind 4
        // restores 10 health up to 100.
        for( int idx = 0; idx < itemX.length; idx++ )
        {
            if( itemAlive[ idx ] )
            {
                // animated items that cannot be picked up
                if( itemKind[ idx ] >= 5 && itemKind[ idx ] != 25 )
                {
                    if( itemKind[ idx ] == 8 )
                    {   // move item
                        itemOffset[ idx ]++;
                        // The counter runs from -96 to 95 and paint uses its absolute value, so
                        // the item rises up to 96 pixels above its cell and sinks back, one pixel
                        // per tick.
                        if( itemOffset[ idx ] >= 96 )
                            itemOffset[ idx ] = -96;
                    }
                    else if( itemKind[ idx ] >= 100 )
                    {
                        itemOffset[ idx ]++;
                        // Kind 100 takes 30 ticks times 2 frames, so its counter wraps at 60 and
                        // paint shows row counter / 30.
                        if( itemOffset[ idx ] 
                                >= itemFrameTicks[ itemKind[ idx ] - 100 ]
                                * itemFrameCount[ itemKind[ idx ] - 100 ])
                            itemOffset[ idx ] = 0;
                        // reset frame counter if counter overlap total max
                    }
                }
                else // pickable items
                {   // check that player touch items
                    // Pickup needs the player's 12 by 30 box to overlap the item's 16-pixel cell.
                    if( playerX + 6 >= itemX[ idx ] * 16
                        && playerX - 6 < (itemX[ idx ]+1) * 16
                        && playerY + 15 >= itemY[ idx ] * 16
                        && playerY - 15 < (itemY[ idx ]+1) * 16 )
                    {   // player touch items
                        if( itemKind[ idx ] < 4 )
                        {   
                            // A weapon pickup clears attacking, so fire must be pressed again.
                            attacking = false;
                            ammo[ itemKind[ idx ] ] += 20;
                            this.weapon = itemKind[ idx ] + 1;
                        }
                        else if( itemKind[ idx ] == 25 )
                        {
                            attacking = false;
                            ammo[ 4 ] += 20;
                            this.weapon = 5;
                        }
                        else
                        {
                            health += 10;

                            if (health > 100)
                                health = 100;
                        }
                        // gone this pickable item
                        itemAlive[ idx ] = false;
                        
                    }
                }
            }
        }
    }
    
    /** create shot for some parameters 
     * 
     * @param typeIdx shot kind
     * @param x start X coordinate
     * @param y start Y coordinate
     * @param dir direction, -1 left, 1 right
     */
    private void spawnShot( int typeIdx, int x, int y, int dir )
    {
        // Creates a shot only when its start X lies within the camera's horizontal view, using the
        // first free of the 20 slots; when all slots are busy, nothing happens. Speed is 5 for
        // kinds 0 and 1, 6 for kind 2 and 7 for the others, signed by dir, and a sound chosen by
        // kind is played.
        if (x - cameraX >= -(screenWidth >> 1) 
            && x - cameraX < screenWidth >> 1)
        {
            for( int idx = 0; idx < 20; idx++ )
            {   
                if( shotAlive[ idx ] == false )
                {
                    shotAlive[ idx ] = true;
                    shotX[ idx ] = x;
                    shotY[ idx ] = y;
                    shotVel[ idx ] = dir *
                        ((typeIdx == 0)?5:
                            ((typeIdx == 1)?5:
                                ((typeIdx == 2)?6:7)));

                    if( typeIdx < 2 )
                    {
                        this.soundPlayer.play(4);
                    }
                    else
                    {
                        if( typeIdx < 3 )
                            this.soundPlayer.play(5);
                        else if( typeIdx < 4 )
                        {
                            this.soundPlayer.play(6);
                        }
                        else
                            this.soundPlayer.play(10);
                    }

                    shotKind[ idx ] = typeIdx;
                    shotFrame[ idx ] = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * starts the explosion of a shot
     * 
     * @param idx shot index
     */
    private void explodeShot( int idx )
    {
        // Plays a sound chosen by shot kind and turns the shot into an explosion by setting its
        // speed to 0, the state that updateShots and paint treat as exploding. Resetting the frame
        // count lets both explosion frames show.
        if( this.shotKind[ idx ] < 2 )
            this.soundPlayer.play(7);
        else if( this.shotKind[ idx ] < 3 )
            this.soundPlayer.play(8);
        else if( this.shotKind[ idx ] < 4 )
            this.soundPlayer.play(9);
        else
            this.soundPlayer.play(11);
        this.shotVel[ idx ] = 0;
        this.shotFrame[ idx ] = 0;
    }
    
    /** hot key pressed
     */ 
    protected final void keyPressed( int keyCode )
    {
        // Turns a key press into request flags or state changes; every key is ignored during the
        // death sequence. Codes -6 and -7 return to the menu and clear all input flags, so no
        // movement resumes afterwards.
        if( state == 2 )
            return;
        if( keyCode == -6 || keyCode == -7 )
        {   // soft keys: back to menu
            state = 0;
            GameMidlet.view.repaint();
            GameMidlet.menuScreen.open( 1 );
            soundPlayer.stop();
            jumpRequested = false;
            crouchRequested = false;
            movingLeft = false;
            movingRight = false;
            attacking = false;
            return;
        }
        
        int action = -1;
        try
        {
            // The canvas game action is looked up first; the number-key checks below override it,
            // so the keypad works however the device maps game actions.
            action = GameMidlet.view.getGameAction( keyCode );
        }
        catch( Exception ex )
        {
            System.out.println( "Cannot getGameAction" );
        }
      
		if (keyCode == Canvas.KEY_NUM2)
		{
			action = Canvas.UP;//numpad 2
		}
		if (keyCode == Canvas.KEY_NUM4)
		{
			action = Canvas.LEFT;//numpad 4
		}
		if (keyCode == Canvas.KEY_NUM6)
		{
			action = Canvas.RIGHT;//numpad 6
		}
		if (keyCode == Canvas.KEY_NUM8)
		{
			action = Canvas.DOWN;//numpad 8
		}
		if (keyCode == Canvas.KEY_NUM5)
		{
			action = Canvas.FIRE;//numpad 5
		}
		if (keyCode == Canvas.KEY_STAR)
		{
			// Star cycles to the next weapon that has ammo, wrapping from 5 to 1. If no other
			// weapon has ammo, the loop ends back on the starting weapon; with no weapon selected,
			// star does nothing.
			if (this.weapon > 0)
			{
				int startWeapon = this.weapon;
				// select next weapon
				do
				{

					this.weapon++;
					if (weapon > 5)
					{
						this.weapon = 1;
					}

				}
				while (ammo[ this.weapon - 1 ] <= 0 && this.weapon != startWeapon );
			}
		}
		
		if (keyCode == Canvas.KEY_NUM0)
		{
			// Key 0 picks the first zone whose cell rectangle contains the player's centre; run
			// performs the transfer on its next pass in state 3.
			for( int idx = 0; idx < zoneX.length; idx++ )
			{
				if (playerX/16 >= zoneX[idx]
					&& playerX/16 < zoneX[idx]+ zoneW[idx]
					&& playerY/16 >= zoneY[idx]
					&& playerY/16 < zoneY[idx]+ zoneH[idx])
				{	// enter zone
					doorIndex = idx;
					state =  3;
					break;
				}
			}
		}
        // Keys 1 and 3 move diagonally: each sets its move flag and turns the action into a jump.
        if( keyCode == Canvas.KEY_NUM1 )
        {   // left
            this.movingLeft = true;
            action = Canvas.UP; // jump also
        }
        if( keyCode == Canvas.KEY_NUM3 )
        {   // right
            movingRight = true;
            action = Canvas.UP; // jump also
        }

        // LEFT and RIGHT clear the opposite flag, so only one direction is held at a time.
        switch( action )
        {
            case Canvas.FIRE  :
                attacking = true; // fire
                break;
            case Canvas.UP:
                jumpRequested = true; // jump
                break;
            case Canvas.DOWN:
                crouchRequested = true; // sit, get down
               break;
            case Canvas.LEFT:
                movingRight = false;
                this.movingLeft = true;
                break;
            case Canvas.RIGHT:
                this.movingLeft = false;
                movingRight = true;
                break;
        }
    }
    
    /**
     * hot key released
     */
    protected final void keyReleased( int keyCode )
    {
        // Key release only clears flags, and is ignored during the death sequence. Releasing the
        // fire action stops attacking, and releasing any key clears both move flags; jump and
        // crouch are one-shot requests that need no release handling.
        if( state == 2 )
            return;
        int action = -1;
        try
        {
            action = GameMidlet.view.getGameAction( keyCode );
        }
        catch( Exception ex )
        {
            System.out.println( "Cannot getGameAction" );
        }
        
	if (keyCode == Canvas.KEY_NUM2)
	{
		action = Canvas.UP;//numpad 2
	}
	if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM4 )
	{
		action = Canvas.LEFT;//numpad 4
	}
	if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM6 )
	{
		action = Canvas.RIGHT;//numpad 6
	}
	if (keyCode == Canvas.KEY_NUM8)
	{
		action = Canvas.DOWN;//numpad 8
	}

	if (keyCode == Canvas.KEY_NUM5)
	{
		action = Canvas.FIRE;//numpad 5
	}

        switch( action )
        {
            case Canvas.FIRE:
                attacking = false; // fire
                break;
        }
      
        this.movingLeft = false;
        movingRight = false;
    }
}
