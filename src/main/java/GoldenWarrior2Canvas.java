/*
 * Runs a screen-by-screen platform game on a MIDP canvas. A level resource is parsed into 10-by-7
 * tile maps, scenery lists, exit links and monster spawns for each screen, and the player walks,
 * jumps, climbs, stabs monsters, collects treasure and keys, and opens doors until leaving the top
 * of screen 18. A background thread ticks every 125 ms and drives each step through the
 * synchronized UnifiedMethod dispatcher, while key events mostly just record a movement code in
 * KeyPressed or, when paused, feed the cheat matcher. Drawing uses two offscreen images: one holds
 * the screen's scenery, the other copies it and adds map items, and paint puts sprites and the
 * status bar over them. GameOver carries the end sequence, and a fresh thread runs each phase;
 * startGame or loadGame must run before painting because they create the buffers and load the map.
 */
import com.bsg.sony.BSCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game state lives in these fields; the tick thread calls UnifiedMethod for each step, but also
 * reads and updates GameOver, ScrollText and TimeBonus directly.
 */
public class GoldenWarrior2Canvas extends BSCanvas {
    /**
     * Holds the current screen's scenery (white fill plus back and front tile images);
     * DrawBackGround rebuilds it on start, load, screen changes and respawn.
     */
    private Image backbuffer;
    private Graphics backsurface;
    /**
     * Copy of backbuffer with the map's item, door and trap cells drawn on top; paint blits it
     * every frame, so DrawLevel2BackGround must rerun after any map cell changes.
     */
    private Image Level2BackBuffer;
    private Graphics Level2Surface;
    /**
     * Scenery tiles indexed by the tile numbers stored in backimages and frontimages.
     */
    private Image[] tileset;
    /**
     * Item tiles for map cells: index 0 draws doors (-2), 1 and 2 draw cell values 4 and 5, and 3
     * draws traps (-3).
     */
    private Image[] statictileset;
    private Image[] Player;
    private Image[][] MonsterGraphics;
    private Image[] Numbers;
    private Image Options;
    private Image KeyGraphic;
    private Image endScreen;
    private Image heart;
    
    /**
     * Left, right, up and down offsets (dx, dy) that TestForDoor uses to visit grid neighbours.
     */
    private int[][] ScanDoor={{-1,0},{1,0},{0,-1},{0,1}};
    /**
     * Per screen, spawn triples of x, y and an index into SetupMonsters' type table.
     */
    private byte[][] monsterdata;
    /**
     * Per screen, flat triples of tile index, x and y in pixels; frontimages uses the same layout
     * and is drawn after it.
     */
    private int[][] backimages;
    private int[][] frontimages;
    /**
     * Per screen, the screen numbers reached by leaving through the top, bottom, left and right
     * edges, in that order.
     */
    private byte[][] movedirections;
    /**
     * Indexed [screen][row][column] over 12-pixel cells. After loading, negative values block
     * movement (-1 solid, -2 door, -3 trap); 0 is empty, 2 is climbable, 4 treasure, 5 key, 7
     * heart.
     */
    private byte[][][] map;

    /**
     * Half the canvas size, read once when the object is built.
     */
    private int HalfWidth=getWidth()/2;
    private int HalfHeight=getHeight()/2;
    private int StatusBarOffset;
    private int OptionsLocation;
    /**
     * Set by the first key press after a show or respawn; the tick thread spins until it is true,
     * and paint clears the whole screen while it is false. It is volatile so the spinning thread
     * sees the change.
     */
    private volatile boolean FirstMove;

    private EnvironmentThread GameThread;
    /**
     * Live monster records of 7 bytes in the layout given in SetupMonsters; paint, the tick steps
     * and saveGame all read this list.
     */
    private Vector ActiveMonsters=new Vector();
    /**
     * Indexed by UserHealth (0 to 5) to pick the colour of the health bars.
     */
    private int[] HealthColours={0x00000000,0x00ff0000,0x00ff0000,0x000000ff,0x0000ff00,0x0000ff00};
    /**
     * UserX and UserY are the player's top-left pixel inside the 120-by-84 play area; the Test
     * probes treat the sprite as 12 by 24 pixels.
     */
    private int UserX,UserY,UserHealth;
    private String ScoreString;
    /**
     * Position where the player entered the current screen; ReduceUserHealth returns the player
     * here after a life is lost.
     */
    private int PrevUX,PrevUY,PrevS;
    /**
     * Counts down by one per tick from 5000 and is added to the score on finishing; at 125 ms per
     * tick it runs out after about 625 seconds.
     */
    private int TimeBonus;
    private int Lives;
    private boolean Invulnerable;
    /**
     * Movement code set by keyPressed and read each tick: 0 up, 1 right, 2 down, 3 left, 4 stab, 5
     * for key 0, 6 use the key on a door, -1 none.
     */
    private int KeyPressed=-1;
    private byte UserDirection=0;
    private int UserScreen=0;
    private boolean Ducking =false;
    /**
     * Upward speed in pixels per tick, 4 at takeoff and lowered every four ticks through
     * JumpCounter; Falling is the matching downward speed, capped at 5.
     */
    private int Jumping=0;
    private int JumpCounter=0;
    private int Falling=0;
    /**
     * Knockback after touching a monster: starts at ±7 pixels per tick and steps one toward zero
     * each tick, so a hit pushes the player 7+6+...+1 = 28 pixels.
     */
    private int BeenHit=0;
    /**
     * Ticks left in a stab, set to 3 on fire and lowered by the gravity step; DamagingHit lets one
     * stab take only one hit point.
     */
    private int Hitting=0;
    private int UserFrame=0;
    /**
     * End-game phase: 0 playing, 1 lives gone, 2 finished and scrolling text, 3 score prompt, 4
     * final score screen.
     */
    private int GameOver=0;
    private boolean DamagingHit=false;
    private boolean CarryingKey=false;
    private int ScrollText;
    private boolean EndTextSetup=false;
    private int TextDisplayLength;
    private int TextSleepTimer;
    private int OffsetX;
    private int OffsetY;
    /**
     * Three-byte records of screen, row and column for every cell cleared in play (items taken,
     * doors opened); loadGame replays them onto a freshly loaded map.
     */
    private Vector levelStatus;
    /**
     * Small x nudges added on a screen change while knockback is running, indexed by the size of
     * BeenHit from 0 to 7; row 0 is used when leaving left, row 1 when leaving right.
     */
    private byte[][] HSOffset={{0,1,-1,2,-2,-1,1,0},{0,-1,1,2,-2,1,-1,0}};

    /**
     * Each entry is {{id}, keys}; keyPresses holds the recent presses made while paused.
     */
    private Vector cheatSequences=new Vector(5);
    private Vector keyPresses=new Vector(5);
    private int maxCheatLength=7;

    /**
     * MIDI players: 0 plays when the end text starts, 1 on collecting an item, 2 when a dead
     * monster is removed; a slot stays null if its player cannot be created.
     */
    private Player[] Sounds;

    /**
     * Reads a resource holding a big-endian short length followed by that many bytes; any
     * exception, including one from a negative length, returns null.
     */
    public byte[] loadSound(String data) {
        try {
            DataInputStream DIS = new DataInputStream(getClass().getResourceAsStream(data));
            byte[] Buffer = new byte[DIS.readShort()];
            for (int r = 0; r < Buffer.length; r++) {
                Buffer[r] = DIS.readByte();
            }
            DIS.close();
            return Buffer;
        } catch (Exception e) {
            return null;
        }
    }
    

    /**
     * Loads sounds and images and registers the cheat key sequences. Players are realized and
     * prefetched here so they are ready to start later. An exception while loading any image ends
     * the outer try, leaving later images null and the cheat list empty.
     */
    public GoldenWarrior2Canvas() {
        levelStatus=new Vector();
        try {
            String[] soundFiles={"sound2.mid","sounda.mid","scream.mid"};
            Sounds=new Player[soundFiles.length];
            for (int r=0;r<Sounds.length;r++) {
                try {
                    // Each player has its own try, so one failing sound leaves only its own slot
                    // null.
                    Sounds[r]=Manager.createPlayer(getClass().getResourceAsStream("/"+soundFiles[r]),"audio/midi");
                    Sounds[r].realize();
                    Sounds[r].prefetch();
                } catch (Exception e) {}
            }

            int z,r;
            tileset=new Image[14];
            Player=new Image[12];
            MonsterGraphics=new Image[1][12];
            statictileset=new Image[4];
            for (r=0;r<statictileset.length;r++) {
                statictileset[r]=Image.createImage("/e"+r+".png");
            }
            for (z=0;z<MonsterGraphics[0].length;z++) {
                MonsterGraphics[0][z]=Image.createImage("/m"+z+".png");
            }
            for (r=0;r<tileset.length;r++) {
                tileset[r]=Image.createImage("/"+r+".png");
            }
            for (r=0;r<Player.length;r++) {
                Player[r]=Image.createImage("/c"+r+".png");
            }
            // The strip holds ten 3-pixel digits side by side with a 32-pixel piece at x 30 that
            // goes to Options; drawing the strip at a negative offset into a small image cuts one
            // piece out, so digit 7 comes from x 21 to 23.
            Image statusBar=Image.createImage("/StatusBar.png");
            Options=Image.createImage(32,8);
            Options.getGraphics().drawImage(statusBar,-30,0,Graphics.TOP|Graphics.LEFT);
            Numbers=new Image[10];
            for (r=0;r<Numbers.length;r++) {
                Numbers[r]=Image.createImage(3,8);
                Numbers[r].getGraphics().drawImage(statusBar,-(r*3),0,Graphics.TOP|Graphics.LEFT);
            }
            KeyGraphic=Image.createImage("/key-icon.png");
            heart=Image.createImage("/heart.png");
            endScreen=Image.createImage("/emerging.png");
            // Ids are matched in keyPressed while the game is paused.
            addCheatSequence(0, new int[] {Canvas.KEY_NUM2,Canvas.KEY_NUM2,Canvas.KEY_NUM2,Canvas.KEY_NUM2,Canvas.KEY_STAR,Canvas.KEY_NUM5});
            addCheatSequence(1, new int[] {Canvas.KEY_STAR,Canvas.KEY_POUND,Canvas.KEY_STAR,Canvas.KEY_POUND,Canvas.KEY_NUM8,Canvas.KEY_NUM2});
            addCheatSequence(2, new int[] {Canvas.KEY_NUM1,Canvas.KEY_NUM9,Canvas.KEY_NUM9,Canvas.KEY_NUM1,Canvas.KEY_NUM3,Canvas.KEY_NUM7,Canvas.KEY_STAR});
            addCheatSequence(3, new int[] {Canvas.KEY_NUM0,Canvas.KEY_NUM1,Canvas.KEY_NUM9,Canvas.KEY_STAR,Canvas.KEY_POUND,Canvas.KEY_NUM5});
            addCheatSequence(4, new int[] {Canvas.KEY_NUM0,Canvas.KEY_NUM1,Canvas.KEY_NUM4,Canvas.KEY_NUM9,Canvas.KEY_NUM5,Canvas.KEY_NUM7});
        } catch (Exception E) {
        }
    }


    /**
     * Stores the id beside the key codes so getCheat can return it on a match; ids are not checked
     * for duplicates.
     */
    public void addCheatSequence(int id,int[] sequence) {
        cheatSequences.addElement(new int[][] {{id},sequence});
    }

    /**
     * Adds the key to the buffer and compares each sequence with the buffer's first entries, not
     * its last ones. On a match the buffer is emptied and the id returned; otherwise -1. Example:
     * with an empty buffer, pressing 2, 2, 2, 2, *, 5 returns 0 on the sixth press, while a stray
     * earlier key blocks matching until it is dropped from the front.
     */
    protected int getCheat(int keyCode) {
        int toReturn=-1;
        keyPresses.addElement(new Integer(keyCode));
        Integer[] internalSequence=new Integer[keyPresses.size()];
        keyPresses.copyInto(internalSequence);
        for(int i=0;(i<cheatSequences.size());i++) {
            int[][] cheat=(int[][])cheatSequences.elementAt(i);
            // A sequence longer than the buffer cannot match yet; toReturn is set optimistically
            // and cleared at the first differing key.
            if (cheat[1].length<=internalSequence.length) {
                toReturn=cheat[0][0];
                for(int z=0;z<cheat[1].length;z++) {
                    if (cheat[1][z]!=internalSequence[z].intValue())  toReturn=-1;
                }
                // Setting i to the size ends the loop so a later sequence cannot overwrite the
                // found id.
                if (toReturn!=-1) { keyPresses.removeAllElements(); i=cheatSequences.size(); }
            }
        }
        // The buffer keeps at most maxCheatLength presses; 7 is the length of the longest
        // registered sequence. The oldest press is dropped first.
        if (keyPresses.size()>=maxCheatLength) { keyPresses.removeElementAt(0); }
        return toReturn;
    }

    /**
     * Parses the /level resource: an int screen count, then for each screen an ignored int, four
     * exit bytes, 70 map bytes row by row, and three short-counted lists, back and front images as
     * (x, y, tile) shorts and monsters as (x, y, type) bytes. A read error stops parsing silently,
     * leaving later screens unfilled.
     */
    private void loadLevel(Gauge g) {
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/level"));
            int noofscreens=din.readInt();
            map=new byte[noofscreens][7][10];
            backimages=new int[noofscreens][];
            frontimages=new int[noofscreens][];
            movedirections=new byte[noofscreens][4];
            monsterdata=new byte[noofscreens][];

            int r,z,q,x,y,image;
            short noofimages;
            for (r=0;r<noofscreens;r++) {
                din.readInt();
                for (z=0;z<4;z++) {
                    movedirections[r][z]=din.readByte();
                }
                for (z=0;z<7;z++) {
                    for (q=0;q<10;q++) {
                        map[r][z][q]=din.readByte();
                        // File values 1, 3 and 6 become -1, -2 and -3, so every blocking cell
                        // tests below zero.
                        if (map[r][z][q]==1) { map[r][z][q]=-1; }
                        else if (map[r][z][q]==3) { map[r][z][q]=-2; }
                        else if (map[r][z][q]==6) { map[r][z][q]=-3; }
                    }
                }
                noofimages=din.readShort();
                // Stored as tile, x, y so DrawBackGround reads the tile first, although the file
                // gives x and y first.
                backimages[r]=new int[noofimages*3];
                for (z=0;z<noofimages;z++) {
                    x=din.readShort();
                    y=din.readShort();
                    image=din.readShort();
                    backimages[r][z*3]=image;
                    backimages[r][z*3+1]=x;
                    backimages[r][z*3+2]=y;
                }
                noofimages=din.readShort();
                frontimages[r]=new int[noofimages*3];
                for (z=0;z<noofimages;z++) {
                    frontimages[r][z*3+1]=din.readShort();
                    frontimages[r][z*3+2]=din.readShort();
                    frontimages[r][z*3]=din.readShort();
                }
                noofimages=din.readShort();
                monsterdata[r]=new byte[noofimages*3];
                for (z=0;z<noofimages;z++) {
                    monsterdata[r][z*3]=din.readByte();
                    monsterdata[r][z*3+1]=din.readByte();
                    monsterdata[r][z*3+2]=din.readByte();
                }
            }
            din.close();
        } catch (Exception E) {
        }
    }
    
    /**
     * Resets player state, lives, score and time bonus, reloads the level and draws screen 0, then
     * asks the listener to show the canvas. The two 120-by-84 buffers are made only on the first
     * start or load and reused after that.
     */
    public void startGame(int level, Gauge g) {
        if (backbuffer==null) {
            backbuffer=Image.createImage(120,84);
            backsurface=backbuffer.getGraphics();
            Level2BackBuffer=Image.createImage(120,84);
            Level2Surface=Level2BackBuffer.getGraphics();

            // Centres the play area; on a 128-by-128 screen this gives OffsetX 4 and OffsetY 22.
            OffsetX=(getWidth()-backbuffer.getWidth())/2;
            OffsetY=(getHeight()-backbuffer.getHeight())/2;
        }
        UserDirection=0;
        Jumping=0;
        JumpCounter=0;
        Falling=0;
        BeenHit=0;
        Hitting=0;
        UserFrame=0;
        levelStatus.removeAllElements();
        Lives=5;
        UserX=96;
        UserY=0;
        PrevUX=UserX;
        PrevUY=UserY;
        Invulnerable=false;
        ScrollText=-1;
        GameOver=0;
        UserScreen=0;
        score=0;
        TimeBonus=5000;
        // The map must be loaded before the draw calls and SetupMonsters, which all read data for
        // UserScreen.
        loadLevel(g);
        UserHealth=5;
        CarryingKey=false;
        DamagingHit=false;
        // Zero-padded to four digits for the digit images, so a score of 0 shows as "0000".
        ScoreString=ExtendString(""+score,4);
        // Order matters: DrawLevel2BackGround copies backbuffer, so DrawBackGround must run first.
        DrawBackGround();
        DrawLevel2BackGround();
        SetupMonsters();
        // Sends DISPLAY_CANVAS to the listener so the canvas can be shown.
        commandListener.commandAction(DISPLAY_CANVAS,this);
    }

    public void nextLevel(Gauge g) {}

    /**
     * Writes player and progress state in a fixed order that loadGame reads back exactly; health,
     * lives, screen and motion counters are narrowed to single bytes. Returns null if writing
     * fails.
     */
    public byte[] saveGame(Gauge g) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dosA = new DataOutputStream(baos);
            dosA.writeInt(TimeBonus);
            dosA.writeByte(UserScreen);
            dosA.writeInt(UserX);
            dosA.writeInt(UserY);
            dosA.writeByte(UserHealth);
            dosA.writeByte(Lives);
            dosA.writeByte(Jumping);
            dosA.writeByte(Falling);
            dosA.writeByte(BeenHit);
            dosA.writeByte(Hitting);
            dosA.writeBoolean(CarryingKey);
            dosA.writeBoolean(DamagingHit);
            dosA.writeInt(score);
            dosA.writeByte(UserDirection);
            dosA.writeInt(PrevUX);
            dosA.writeInt(PrevUY);
            dosA.writeInt(PrevS);
        
            int a;
            // Each levelStatus entry is three bytes and each monster seven, so only counts are
            // written and the reader relies on fixed record sizes.
            dosA.writeShort(levelStatus.size());
            for (a=0;a<levelStatus.size();a++) {
                dosA.write((byte[])levelStatus.elementAt(a));
            }

            dosA.writeShort(ActiveMonsters.size());
            for (a=0;a<ActiveMonsters.size();a++) {
                dosA.write((byte[])ActiveMonsters.elementAt(a));
            }

            baos.flush();
            baos.close();
            return baos.toByteArray();
        } catch (Exception E) { return null; }
    }

    /**
     * Rebuilds the map from the level resource, then restores state in saveGame's order. Monsters
     * come from the saved list rather than from SetupMonsters, so their positions and hit points
     * carry over. A short or corrupt buffer stops restoring at the first failed read, but the
     * canvas is still shown.
     */
    public void loadGame(byte[] saveStateBuffer,Gauge g) {
        if (backbuffer==null) {
            backbuffer=Image.createImage(120,84);
            backsurface=backbuffer.getGraphics();
            Level2BackBuffer=Image.createImage(120,84);
            Level2Surface=Level2BackBuffer.getGraphics();

            OffsetX=(getWidth()-backbuffer.getWidth())/2;
            OffsetY=(getHeight()-backbuffer.getHeight())/2;
        }
       

        levelStatus.removeAllElements();
        ActiveMonsters.removeAllElements();
        Invulnerable=false;
        ScrollText=-1;
        GameOver=0;

        loadLevel(g);
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(saveStateBuffer));
            TimeBonus=din.readInt();
            UserScreen=din.readByte();
            UserX=din.readInt();
            UserY=din.readInt();
            UserHealth=din.readByte();
            Lives=din.readByte();
            Jumping=din.readByte();
            Falling=din.readByte();
            BeenHit=din.readByte();
            Hitting=din.readByte();
            CarryingKey=din.readBoolean();
            DamagingHit=din.readBoolean();
            score=din.readInt();
            UserDirection=din.readByte();
            PrevUX=din.readInt();
            PrevUY=din.readInt();
            PrevS=din.readInt();
            ScoreString=ExtendString(""+score,4);

            int a;
            byte[] b;
            int count=din.readShort();
            for (a=0;a<count;a++) {
                b=new byte[3];
                din.read(b,0,3);
                levelStatus.addElement(b);
                // Replaying each cleared cell onto the fresh map keeps taken items and opened
                // doors gone.
                map[b[0]][b[1]][b[2]]=0;
            }

            count=din.readShort();
            for (a=0;a<count;a++) {
                b=new byte[7];
                din.read(b,0,7);
                ActiveMonsters.addElement(b);
            }
            DrawBackGround();
            DrawLevel2BackGround();
            din.close();
        } catch (Exception E) {
        }
        commandListener.commandAction(DISPLAY_CANVAS,this);
    }

    /**
     * On the first show, prepares the end text: TextSleepTimer is 1000 ms divided by the number in
     * langT[6], and langT[1] gets spaces on both ends so it scrolls in and out. A new tick thread
     * starts unless a live one exists; it waits for the next key press because FirstMove is
     * cleared here.
     */
    protected void showNotify() {
        if (!EndTextSetup) {
            TextSleepTimer=1000/Integer.parseInt(langT[6]);
            Font boldfont = getFont(langA[1]);
            // Visible window in characters: 1.5 times the number of spaces that fit across the
            // screen. With a 128-pixel screen and a 4-pixel space, 32 fit, giving 48.
            TextDisplayLength=(getWidth()/boldfont.stringWidth(" "))*3/2;
            // Same example: 64 / 4 = 16 spaces are added to each end of the text.
            int padding=HalfWidth/boldfont.stringWidth(" ");
            for (int r=0;r<padding;r++) {
                langT[1]=" "+langT[1]+" ";
            }
            EndTextSetup=true;
            System.gc();
        }
        FirstMove=false;
        // The thread starts running at once from its constructor.
        if ((GameThread==null) || (GameThread.DieNow)) GameThread=new EnvironmentThread(this);
    }

    /**
     * Asks the tick thread to stop at its next check and resets the end-game phase to playing.
     */
    protected void hideNotify() {
        if (GameThread!=null) { GameThread.DieNow=true; }
        GameOver=0;
    }

    /**
     * The options button is offered only while GameOver is 0.
     */
    public boolean allowOptionsButton() {
        if ((GameOver==1)||(GameOver==4)||(GameOver==2)||(GameOver==3)) { return false; }
	return true;
    }

    /**
     * Routes keys by phase: ignored while dying or on the final score, used to skip the wait
     * before scrolling (phase 2) or to leave the score prompt (phase 3), passed to the cheat
     * matcher while paused, and otherwise turned into a KeyPressed code.
     */
    protected void keyPressed(int code) {
        if ((GameOver==1)||(GameOver==4)) {
            return;
        }
        else if (GameOver==2) {// display text
            // ScrollText stays -1 until scrolling starts, so only presses during the wait can
            // start it early, and UnifiedMethod(10) starts a thread only if the current one has
            // stopped.
            if (ScrollText<0) UnifiedMethod(10,null);
            return;
        }
        else if (GameOver==3) {// display score
            UnifiedMethod(102,null);
            return;
        }
        // While paused the tick thread is stopped, so keys only feed cheats and repaint.
        if (paused) {
            int cheat=getCheat(code);
            if (cheat==0) {
                Lives=9;
            }
            else if (cheat==1) {
                UserHealth=5;
            }
            else if (cheat==3) {
                CarryingKey=true;
            }
            else if (cheat==4) {
                // Places the player on screen 18 at pixel (60, 12) and rebuilds that screen; the
                // entry point is reset too, so a lost life returns here.
                UserX=60; UserY=12; PrevUX=UserX; PrevUY=UserY;
                UserScreen=18;
                DrawBackGround();
                DrawLevel2BackGround();
                SetupMonsters();
            }
            UnifiedMethod(-1,null);
            return;
        }
        int action=getGameAction(code);
        // Any key reaching this point marks the first move and lets a waiting tick thread begin.
        FirstMove=true;
        // Movement keys are ignored during knockback or a stab, so KeyPressed keeps its previous
        // value.
        if ((BeenHit==0)&&(Hitting==0)) {
            if ((action==Canvas.LEFT)||(code==Canvas.KEY_NUM4)) {
                KeyPressed=3;
            }
            else if ((action==Canvas.UP)||(code==Canvas.KEY_NUM2)) {
                KeyPressed=0;
            }
            else if ((action==Canvas.RIGHT)||(code==Canvas.KEY_NUM6)) {
                KeyPressed=1;
            }
            else if ((action==Canvas.DOWN)||(code==Canvas.KEY_NUM8)) {
                KeyPressed=2;
            }
            else if ((action==Canvas.FIRE)||(code==Canvas.KEY_NUM5)) {
                KeyPressed=4;
            }
            else if (code==Canvas.KEY_NUM0) {
                KeyPressed=5;
            }
            else if (code==Canvas.KEY_NUM1) {
                KeyPressed=6;
            }
        }
    }
    
    /**
     * Any key release stops movement, even if another key is still held.
     */
    protected void keyReleased(int code) {
        KeyPressed=-1;
    }

    /**
     * One synchronized entry point per game step, chosen by method: -1 repaint, 2 player input, 3
     * gravity, stab timer and knockback, 4 screen exits, 5 monster movement, 6 stabbing and
     * monster contact, 7 items and traps, 10 restart a stopped thread, 101 end the game, 102
     * advance the end phase. Calls from the key handler and the tick threads therefore run one at
     * a time.
     */
    public synchronized void UnifiedMethod(int method,Object data) {
        int r;
        if (method==10) { // controlling the thread
            if (GameThread.DieNow) GameThread=new EnvironmentThread(this);
        }
        else if (method==-1) {
            repaint();
        }
        else if (method==2) {// controlling the user
            if (KeyPressed==6) {
                if (CarryingKey) {
                    // Doors open only when the player stands exactly on a cell, checked through
                    // the pixel remainders.
                    int offsetX=UserX%12, offsetY=UserY%12;
                    if (offsetX==0 && offsetY==0) {
                        int posY=UserY/12;
                        int posX=UserX/12;
                        // Only the cells directly left and right are checked, and the left one
                        // wins if both are doors.
                        if ((TestGrid(posX-1,posY)==-2)||(TestGrid(posX+1,posY)==-2)) {
                            Vector doorCells=new Vector();
                            int doorX=posX;
                            if (TestGrid(posX-1,posY)==-2) { doorCells.addElement(new int[] {posX-1,posY}); doorX--; }
                            else { doorCells.addElement(new int[] {posX+1,posY}); doorX++; }
                            // -1, -1 lies outside the grid, so no neighbour is skipped on the
                            // first call.
                            TestForDoor(doorX,posY,-1,-1,doorCells);
                            int b;
                            // Each opened cell is cleared and logged in levelStatus so saves and
                            // reloads keep the door open.
                            for (b=0;b<doorCells.size();b++) {
                                int[] cell=(int[])doorCells.elementAt(b);
                                map[UserScreen][cell[1]][cell[0]]=0;
                                levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)cell[1],(byte)cell[0]});
                            }
                            vibrate(50,500);
                            DrawLevel2BackGround();
                            CarryingKey=false;
                        }
                    }
                }
            }
            else if (KeyPressed==4) {
                if (Hitting==0) {
                    Hitting=3;
                    DamagingHit=true;
                }
            }
            else if (KeyPressed==1) {
                // Walks 4 pixels per tick and undoes the step if the top, middle or bottom of the
                // leading edge lands in a blocking cell; frames 2 and 3 alternate while walking
                // right.
                UserX+=4;
                UserDirection=1;
                if (UserFrame==2) { UserFrame=3; } else { UserFrame=2; }
                if ((TestTR(UserX,UserY)<0)||(TestBR(UserX,UserY)<0)||(TestMR(UserX,UserY)<0)) {
                    UserX-=4;
                }
            }
            else if (KeyPressed==3) {
                UserX-=4;
                UserDirection=0;
                if (UserFrame==0) { UserFrame=1; } else { UserFrame=0; }
                if ((TestTL(UserX,UserY)<0)||(TestBL(UserX,UserY)<0)||(TestML(UserX,UserY)<0)) {
                    UserX+=4;
                }
            }
            else if (KeyPressed==0) {
                // When any corner touches a climbable cell (2), up climbs 4 pixels instead of
                // jumping and cancels any jump or fall.
                if ((TestTL(UserX,UserY)==2)||(TestTR(UserX,UserY)==2)||(TestBL(UserX,UserY)==2)||(TestBR(UserX,UserY)==2)) {
                    Falling=0;
                    Jumping=0;
                    UserY-=4;
                    if ((TestTL(UserX,UserY)<0)||(TestTR(UserX,UserY)<0)||(TestBL(UserX,UserY)<0)||(TestBR(UserX,UserY)<0)) {
                        UserY+=4;
                    }
                    if (UserFrame==6) { UserFrame=7; } else { UserFrame=6; }
                    // The return skips the jump check below, so climbing never also starts a jump.
                    LockToGrid();
                    return;
                }
                // A jump starts only from rest; clearing KeyPressed stops the same press from
                // being read again on later ticks.
                if ((Falling==0)&&(Jumping==0)) {
                    Jumping=4; // jump into the air!
                    JumpCounter=2;
                    KeyPressed=-1;
                }
            }
            else if (KeyPressed==2) {
                // Down also checks the two cells under the feet, so the player can start climbing
                // down from the top of a ladder.
                if ((TestTL(UserX,UserY)==2)||(TestTR(UserX,UserY)==2)||(TestBL(UserX,UserY)==2)||(TestBR(UserX,UserY)==2)||(TestBBR(UserX,UserY)==2)||(TestBBL(UserX,UserY)==2)) {
                    Falling=0;
                    Jumping=0;
                    UserY+=4;
                    if ((TestTL(UserX,UserY)<0)||(TestTR(UserX,UserY)<0)||(TestBL(UserX,UserY)<0)||(TestBR(UserX,UserY)<0)) {
                        UserY-=4;
                    }
                    if (UserFrame==6) { UserFrame=7; } else { UserFrame=6; }
                    LockToGrid();
                }
            }
        }
        else if (method==3) { // Gravity/hit reaction
            // A stab ends after three ticks; the walking frame for the facing direction is
            // restored when it reaches 0.
            if (Hitting!=0) {
                Hitting--;
                if (Hitting==0) {
                    if (UserDirection==0) { UserFrame=0; } else { UserFrame=2; }
                }
            }
            // Jump trace from Jumping 4 and JumpCounter 2: two ticks at 4, then four ticks each at
            // 3, 2 and 1, rising 8+12+8+4 = 32 pixels before Falling starts at 1.
            if (Jumping>0) { // moving up
                UserY-=Jumping;
                int offsetX=UserX%12, offsetY=UserY%12;
                if (offsetX==0) {
                    // On hitting a ceiling, Y is pushed down to the next row boundary: at Y 22
                    // under a solid row 1, offsetY is 10 and Y becomes 24. With x aligned the
                    // sprite spans one column, so only the left one is tested.
                    if ((TestTL(UserX,UserY)<0)) { UserY+=12-offsetY; Jumping=0; return; }
                }
                else {
                    if ((TestTL(UserX,UserY)<0)||(TestTR(UserX,UserY)<0)) {
                        UserY+=12-offsetY;  Jumping=0; return;
                    }
                }
                JumpCounter++;
                if (JumpCounter==4) {
                    JumpCounter=0; Jumping--;
                    if (Jumping==0) { Falling=1; }
                }
            }
            else if (Falling>0) { // moving down
                // Falling speed grows by one every four ticks, up to 5 pixels per tick.
                UserY+=Falling;
                int offsetX=UserX%12, offsetY=UserY%12;
                if (offsetX==0) {
                    // On landing, Y snaps up to the row boundary: at Y 38 with a solid cell at the
                    // feet, offsetY is 2 and Y becomes 36, resting on top of row 5.
                    if ((TestBL(UserX,UserY)<0)) { Falling=0;  UserY-=offsetY; return; }
                }
                else {
                    if ((TestBL(UserX,UserY)<0)||(TestBR(UserX,UserY)<0)) {
                        Falling=0;  UserY-=offsetY;  return;
                    }
                }
                JumpCounter++;
                if (JumpCounter==4) { Falling++;  JumpCounter=0; }
                if (Falling>5) { Falling=5; }
            }
            else if (BeenHit!=0) { // "bounced" back from collision with monster
                // Knockback moves first, and a blocked move is snapped to the cell edge: moving
                // left to X 30 into a wall at column 2 gives offsetX 6 and X 36.
                UserX+=BeenHit;
                int offsetX=UserX%12;
                if (BeenHit<0) {
                    if ((TestTL(UserX,UserY)<0)||(TestBL(UserX,UserY)<0)||(TestML(UserX,UserY)<0)) {
                        UserX+=12-offsetX;
                    }
                    BeenHit++;
                }
                else {
                    // For rightward knockback, X snaps back to the start of its cell, e.g. 40
                    // becomes 36.
                    if ((TestTR(UserX,UserY)<0)||(TestBR(UserX,UserY)<0)||(TestMR(UserX,UserY)<0)) {
                        UserX-=offsetX;
                    }
                    BeenHit--;
                }
            }
            else { // test for a ledge under foot
                // An aligned player stands on one column and is checked there only; otherwise both
                // columns must agree. A fall starts when the feet cell and the cell below do not
                // block, and neither the head cell nor the cell below is climbable.
                if (UserX%12==0) {
                    if ((TestBL(UserX,UserY)>-1)&&(TestTL(UserX,UserY)!=2)&&(TestBBL(UserX,UserY)>-1)&&(TestBBL(UserX,UserY)!=2)) {
                        Falling=1; JumpCounter=0;
                    }
                }
                else {
                    if ((TestBBL(UserX,UserY)!=2)&&(TestBBR(UserX,UserY)!=2)&&(TestBL(UserX,UserY)>-1)&&(TestBR(UserX,UserY)>-1)&&(TestTL(UserX,UserY)!=2)&&(TestTR(UserX,UserY)!=2)&&(TestBBL(UserX,UserY)>-1)&&(TestBBR(UserX,UserY)>-1)) {
                        Falling=1; JumpCounter=0;
                    }
                }
            }
        }
        else if (method==4) { // move to different screen
            // Past Y 81 leads to the screen below at Y 0, above Y -16 to the screen above at Y 72,
            // and past X -10 or 118 to the side screen at X 116 or -8. The new position becomes
            // the respawn point.
            if (UserY>81) {
                UserY=0;
                UserScreen=movedirections[UserScreen][1];
                DrawBackGround();
                DrawLevel2BackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }
            else if (UserY<-16) {
                // Leaving the top of screen 18 finishes the game instead of changing screen and
                // adds the remaining time bonus to the score.
                if (UserScreen==18) {
                    GameOver=2;
                    score+=TimeBonus;
                }
                else {
                    UserY=72;
                    UserScreen=movedirections[UserScreen][0];
                    DrawBackGround();
                    DrawLevel2BackGround();
                    SetupMonsters();
                    PrevUX=UserX;
                    PrevUY=UserY;
                }
            }
            else if (UserX<-10) {
                UserX=116;
                modifyForBeingHit(0);
                UserScreen=movedirections[UserScreen][2];
                DrawBackGround();
                DrawLevel2BackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }
            else if (UserX>118) {
                UserX=-8;
                modifyForBeingHit(1);
                UserScreen=movedirections[UserScreen][3];
                DrawBackGround();
                DrawLevel2BackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }
        }
        else if (method==5) { // controlling the monsters
            // Each tick a living monster paces by its speed and turns at walls or edges; a dead
            // one counts its hit points further below zero and is removed after passing -7.
            for (r=0;r<ActiveMonsters.size();r++) {
                byte[] Monster=(byte[])ActiveMonsters.elementAt(r);
                boolean moved=false;
                if (Monster[5]<=0) { // Monster has been killed
                    // From 0 the count reaches -8 after eight ticks and the monster is removed on
                    // the ninth with the scream sound; r-- keeps the loop from skipping the next
                    // record.
                    if (Monster[5]<-7) {
                        playSound(Sounds[2]);
                        ActiveMonsters.removeElementAt(r);
                        r--;
                    }
                    else {
                        Monster[5]--;
                        // A dead hobgoblin drops 9 pixels per tick while its count runs.
                        if (Monster[0]==0) { Monster[2]+=9; }
                    }
                } else { // monster alive and kicking
                    moved=true;
                    // Direction 0 moves left; a blocking cell at the left edge or an x below 0
                    // undoes the move and turns the monster around.
                    if (Monster[3]==0) {
                        Monster[1]-=Monster[6];
                        if ((TestTL(Monster[1],Monster[2])<0) || (Monster[1]<0)) {
                            Monster[1]+=Monster[6]; Monster[3]=1;
                        }
                    }
                    else {
                        Monster[1]+=Monster[6];
                        // Moving right, a hobgoblin turns past x 118 or at a blocking cell; a
                        // spider tests the cell 12 pixels further right and turns past x 81.
                        if (((Monster[0]==0)&&((TestTR(Monster[1],Monster[2])<0)||(Monster[1]>118)))||((Monster[0]==1)&&((TestTR(Monster[1]+12,Monster[2])<0)||(Monster[1]>81)))) {
                            Monster[1]-=Monster[6]; Monster[3]=0;
                        }
                    }
                }
                // The animation frame toggles only on ticks when the monster is alive.
                if (moved) {
                    if (Monster[4]==0) Monster[4]=1;
                    else Monster[4]=0;
                }
            }
        }
        else if (method==6) { // see if it's time to squash the enemy
            // While a stab is live and has not yet struck, each living monster is tested against
            // the blade's reach; a monster that is not struck is tested for contact instead, so a
            // miss can still hurt the player.
            for (r=0;r<ActiveMonsters.size();r++) {
                byte[] Monster=(byte[])ActiveMonsters.elementAt(r);
                if ((Hitting!=0)&&(DamagingHit)) { // user is stabbing in a direction
                    if (UserDirection==0) { // stabbing leftwards
                        // test if user stabbed enemy
                        if (Monster[5]>0) {
                            if (Monster[0]==0) {
                                // Leftward reach: the gap from the monster's right edge (x+12 for
                                // a hobgoblin, x+24 for a spider) to the player's left edge must
                                // be 1 to 5 pixels, with a vertical difference from -17 to 15.
                                // Example: a monster at x 36 and the player at 52 give a gap of 4
                                // and a hit.
                                int diffx=UserX-(Monster[1]+12),diffy=UserY-Monster[2];
				if ((diffx<6)&&(((diffy>=0)&&(diffy<16))||((diffy<0)&&(diffy>-18)))&&(diffx>0)) {
                                    Monster[5]--;
                                    DamagingHit=false;
                                }
                                else {
                                    TestMonster(Monster);
                                }
                            }
                            else {
                                int diffx=UserX-(Monster[1]+24),diffy=UserY-Monster[2];
				if ((diffx<6)&&(((diffy>=0)&&(diffy<16))||((diffy<0)&&(diffy>-18)))&&(diffx>0)) {
                                    Monster[5]--;
                                    DamagingHit=false;
                                }
                                else {
                                    TestMonster(Monster);
                                }
                            }
                        }
                    }
                    else {
                        // Rightward reach: the monster's x must be 1 to 17 pixels right of the
                        // player's x, e.g. the player at 24 and a monster at 36 give 12 and a hit.
                        int diffx=Monster[1]-UserX;
                        int diffy=Math.abs(UserY-Monster[2]);
                        if (Monster[5]>0) {
                            if ((diffx<18)&&(((diffy>=0)&&(diffy<16))||((diffy<0)&&(diffy>-18)))&&(diffx>0)) {
                                Monster[5]--;
                                DamagingHit=false;
                            }
                            else {
                                TestMonster(Monster);
                            }
                        }
                    }
                }
                else {
                    // With no stab in play, only living monsters can hurt the player.
                    if (Monster[5]>0) TestMonster(Monster);
                }
            }
        }
        else if (method==7) { // sees if the user has collected any loot
            // Items are sensed in the feet row (Y+23) and traps in the row below the feet; an
            // aligned player is checked on one column, otherwise on both. posX and posY locate the
            // cell to clear, using (UserX+11)/12 for the right column.
            if ((UserX)%12==0) {
                if (TestBBL(UserX,UserY)==-3) {
                    ReduceUserHealth();
                }
                else if (TestBL(UserX,UserY)==4) { // TREASURE!!!
                    // Each treasure adds 10 points; the cell is cleared and logged so it stays
                    // gone after a reload.
                    score+=10;
                    ScoreString=ExtendString(""+score,4);
                    int posX=UserX/12;
                    int posY=(UserY+23)/12;
                    map[UserScreen][posY][posX]=0;
                    levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                    playSound(Sounds[1]);
                    DrawLevel2BackGround();
                }
                else if (TestBL(UserX,UserY)==5) { // that ultra-coveted golden key
                    // A second key cannot be picked up while one is carried, so it stays in the
                    // map.
                    if (!CarryingKey) {
                        int posX=UserX/12;
                        int posY=(UserY+23)/12;
                        map[UserScreen][posY][posX]=0;
                        levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                        playSound(Sounds[1]);
                        DrawLevel2BackGround();
                        CarryingKey=true;
                    }
                }
                else if (TestTL(UserX,UserY)==7) { // a heart - a sign of life!
                    // The heart cell is not cleared, so standing on it restores one point per tick
                    // until health is 5.
                    UserHealth++;
                    if (UserHealth>5) { UserHealth=5; }
                }
            }
            else { // test squarely on top of trap
                // A trap under the feet costs one health point on every tick the player stays on
                // it.
                if ((TestBBL(UserX,UserY)==-3)||(TestBBR(UserX,UserY)==-3)) {
                    ReduceUserHealth();
                }
                else if (TestBL(UserX,UserY)==4) { // loot!!!!
                    score+=10;
                    ScoreString=ExtendString(""+score,4);
                    int posX=UserX/12;
                    int posY=(UserY+23)/12;
                    map[UserScreen][posY][posX]=0;
                    levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                    playSound(Sounds[1]);
                    DrawLevel2BackGround();
                }
                else if (TestBR(UserX,UserY)==4) { // yup, more loot!
                    score+=10;
                    ScoreString=ExtendString(""+score,4);
                    int posX=(UserX+11)/12;
                    int posY=(UserY+23)/12;
                    map[UserScreen][posY][posX]=0;
                    levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                    playSound(Sounds[1]);
                    DrawLevel2BackGround();
                }
                else if (TestBL(UserX,UserY)==5) { // left-standing-on-key
                    if (!CarryingKey) {
                        int posX=UserX/12;
                        int posY=(UserY+23)/12;
                        map[UserScreen][posY][posX]=0;
                        levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                        playSound(Sounds[1]);
                        DrawLevel2BackGround();
                        CarryingKey=true;
                    }
                }
                else if (TestBR(UserX,UserY)==5) { // right-standing-on-key
                    if (!CarryingKey) {
                        int posX=(UserX+11)/12;
                        int posY=(UserY+23)/12;
                        map[UserScreen][posY][posX]=0;
                        levelStatus.addElement(new byte[] {(byte)UserScreen,(byte)posY,(byte)posX});
                        playSound(Sounds[1]);
                        DrawLevel2BackGround();
                        CarryingKey=true;
                    }
                }
                else if ((TestTL(UserX,UserY)==7)||(TestTR(UserX,UserY)==7)) { // your local heart
                    UserHealth++;
                    if (UserHealth>5) { UserHealth=5; }
                }
            }
        }
        else if (method==101) { // end the game
            // Hands control back to the listener with GAME_ENDED.
            commandListener.commandAction(GAME_ENDED,this);
        }
        else if (method==102) { // Pass display onto the thread
            // Moves from the score prompt (3) to the final score (4) and starts a thread to show
            // it.
            GameOver++;
            GameThread.DieNow=true;
            GameThread=new EnvironmentThread(this);
        }
    }

    /**
     * r selects the HSOffset row: 0 when leaving left, 1 when leaving right.
     */
    private void modifyForBeingHit(int r) {
        if (BeenHit!=0) {
            UserX+=HSOffset[r][Math.abs(BeenHit)];
        }
    }

    /**
     * Checks contact with one monster; on contact it knocks the player away, cancels movement and
     * costs one health point.
     */
    private void TestMonster(byte[] Monster) {
        if (Monster[0]==0) { // hobgoblin
            int diffx=Math.abs(UserX-Monster[1]);
            int diffy=UserY-Monster[2];
            // Hobgoblin contact: under 12 pixels apart horizontally, with the player's top between
            // 23 pixels above and 11 below the monster's top.
            if ((diffx<12)&&(((diffy>0)&&(diffy<12))||((diffy<=0)&&(diffy>-24)))) { // collision!
                // Knockback points away from the monster; equal x pushes right.
                if (UserX<Monster[1]) BeenHit=-7; else BeenHit=7;
                KeyPressed=-1;
                Jumping=0;
                Falling=0;
                ReduceUserHealth();
            }
        }
        else { // spider
            // Spiders test the player's centre point against a box from 6 pixels left to 29 right
            // and 3 above to 15 below the monster's origin.
            int centreX=UserX+6;
            int centreY=UserY+12;
            int left=Monster[1]-6;
            int right=Monster[1]+29;
            int top=Monster[2]-3;
            int bottom=Monster[2]+15;
            if ((centreX>left)&&(centreX<right)&&(centreY>top)&&(centreY<bottom)) {
                if (UserX<Monster[1]) BeenHit=-7; else BeenHit=7;
                KeyPressed=-1;
                Jumping=0;
                Falling=0;
                ReduceUserHealth();
            }
        }
    }

    /**
     * This is a flood fill over connected door cells (-2). It skips only the cell it came from,
     * and it appends each door found, with everything reachable beyond it, to doorCells. The
     * caller adds the starting cell itself.
     */
    private void TestForDoor(int x,int y,int prevX,int prevY,Vector doorCells) {
        // Neighbour doors are gathered first, then each is recursed into with the current cell as
        // the one to skip; each branch list starts with its own cell, so that cell is included
        // when merged.
        int r;
        Vector neighbours=new Vector();
        for (r=0;r<4;r++) {
            int curx=x+ScanDoor[r][0];
            int cury=y+ScanDoor[r][1];
            if (!((curx==prevX)&&(cury==prevY))) {
                if (TestGrid(curx,cury)==-2) {
                    neighbours.addElement(new int[] {curx,cury});
                }
            }
        }
        for (r=0;r<neighbours.size();r++) {
            int[] cell=(int[])neighbours.elementAt(r);
            Vector branch=new Vector();
            branch.addElement(cell);
            TestForDoor(cell[0],cell[1],x,y,branch);
            int b;
            for (b=0;b<branch.size();b++) {
                doorCells.addElement(branch.elementAt(b));
            }
        }
    }

    /**
     * Each call costs one health point. At zero a life is lost: with lives left the player
     * respawns at the screen's entry point with full health and freshly placed monsters, otherwise
     * phase 1 starts. Either way a new thread replaces the caller's, which ends at its next DieNow
     * check; on respawn the new one waits for a key press because FirstMove is cleared.
     */
    private void ReduceUserHealth() {
        if (Invulnerable) { return; }
        UserHealth--;
        if (UserHealth==0) {
            Lives--;
            if (Lives==0) {
                vibrate(50,500);
                GameThread.DieNow=true;
                GameOver=1;
                GameThread=new EnvironmentThread(this);
            }
            else {
                UserX=PrevUX;
                UserY=PrevUY;
                UserHealth=5;
                DamagingHit=false;
                BeenHit=0;
                DrawBackGround();
                SetupMonsters();
                FirstMove=false;
                GameThread.DieNow=true;
                GameThread=new EnvironmentThread(this);
            }
        }
    }

    /**
     * Rounds Y down to a multiple of 4 after climbing, e.g. 38 becomes 36, so later 4-pixel climb
     * steps stay aligned.
     */
    private void LockToGrid() {
        if ((UserY%4)!=0) {
            UserY-=UserY%4;
        }
    }

    /**
     * Returns a cell's value on the current screen, or 0 (empty) outside the grid, which lets the
     * player and monsters move past the edges.
     */
    private int TestGrid(int x,int y) {
        if ((x>-1)&&(x<10)&&(y>-1)&&(y<7)) return map[UserScreen][y][x];
        else return 0;
    }

    /**
     * The probes turn a sprite's top-left pixel into a cell: x/12 is the left column and (x+11)/12
     * the right, so x 30 spans columns 2 and 3 and x 24 only column 2. Rows use y for the head,
     * y+11 for the middle, y+23 for the feet and y+24 for the cell below. Division truncates
     * toward zero, so -11 to -1 still map to cell 0.
     */
    private int TestBBL(int x,int y) {
        int dx=x/12;
        int dy=(y+24)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestBBR(int x,int y) {
        int dx=(x+11)/12;
        int dy=(y+24)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestTL(int x,int y) {
        int dx=x/12;
        int dy=y/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestTR(int x,int y) {
        int dx=(x+11)/12;
        int dy=y/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestBL(int x,int y) {
        int dx=x/12;
        int dy=(y+23)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestBR(int x,int y) {
        int dx=(x+11)/12;
        int dy=(y+23)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }
    
    private int TestML(int x,int y) {
        int dx=x/12;
        int dy=(y+11)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    private int TestMR(int x,int y) {
        int dx=(x+11)/12;
        int dy=(y+11)/12;
        if ((dx>-1)&&(dx<10)&&(dy>-1)&&(dy<7)) return map[UserScreen][dy][dx];
        else return 0;
    }

    /**
     * Replaces the active list with the current screen's spawns. Each type index picks a row of
     * graphic, direction, hit points and speed from MonsterTypes; index 4 makes a left-facing
     * hobgoblin with 1 hit point and speed 4.
     */
    private void SetupMonsters() {
        ActiveMonsters.removeAllElements();
        byte[][] MonsterTypes=new byte[][] {{0,0,1,2},{0,1,1,2},{1,0,1,2},{1,1,1,2},{0,0,1,4},{0,1,1,4}};
        /* Gfx type 0: hobgoblin
         * Gfx type 1: spider
         */

        for (int r=0;r<monsterdata[UserScreen].length/3;r++) {
            byte m=monsterdata[UserScreen][r*3+2];
            ActiveMonsters.addElement(new byte[]{MonsterTypes[m][0],monsterdata[UserScreen][r*3+0],monsterdata[UserScreen][r*3+1],MonsterTypes[m][1],0,MonsterTypes[m][2],MonsterTypes[m][3]});
            // format: Gfx type, X, Y, direction (0 is left), animation frame, hit points, speed
        }
    }

    /**
     * Copies backbuffer, then draws item tiles over it; here x runs over rows and y over columns.
     * Values above 2 other than 7 use statictileset[value-3], so 4 and 5 draw tiles 1 and 2, while
     * traps and doors draw tiles 3 and 0.
     */
    private void DrawLevel2BackGround() {
        Level2Surface.drawImage(backbuffer,0,0,Graphics.LEFT|Graphics.TOP);
        for (int x=0;x<7;x++) {
            for (int y=0;y<10;y++) {
                if ((map[UserScreen][x][y]>2)&&(map[UserScreen][x][y]!=7)) {
                    Level2Surface.drawImage(statictileset[map[UserScreen][x][y]-3],y*12,x*12,Graphics.LEFT|Graphics.TOP);
                }
                else if (map[UserScreen][x][y]==-3) {
                    Level2Surface.drawImage(statictileset[3],y*12,x*12,Graphics.LEFT|Graphics.TOP);
                }
                else if (map[UserScreen][x][y]==-2) {
                    Level2Surface.drawImage(statictileset[0],y*12,x*12,Graphics.LEFT|Graphics.TOP);
                }
            }
        }
    }

    /**
     * Clears to white and draws the screen's back images and then its front images; both land in
     * the same buffer, below the item layer and the sprites.
     */
    private void DrawBackGround() {
        backsurface.setColor(0x00FFFFFF);
        backsurface.fillRect(0,0,backbuffer.getWidth(),backbuffer.getHeight());

        int r;
        for (r=0;r<backimages[UserScreen].length/3;r++) {
            backsurface.drawImage(tileset[backimages[UserScreen][r*3]],backimages[UserScreen][r*3+1],backimages[UserScreen][r*3+2],Graphics.LEFT|Graphics.TOP);
        }
        for (r=0;r<frontimages[UserScreen].length/3;r++) {
            backsurface.drawImage(tileset[frontimages[UserScreen][r*3]],frontimages[UserScreen][r*3+1],frontimages[UserScreen][r*3+2],Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Before the first move the whole screen is cleared black. In phases 2 to 4 only the end image
     * and its text are drawn. Otherwise the layered buffer is drawn at the offset, sprites are
     * clipped to the play area, and the status bar is drawn at y 120.
     */
    public void paint(Graphics g) {
        if (!FirstMove) {
            g.setColor(0x00000000);
            g.fillRect(0,0,getWidth(),getHeight());
        }
        if ((GameOver==2)||(GameOver==3)||(GameOver==4)) {
            g.drawImage(endScreen,HalfWidth,HalfHeight,Graphics.HCENTER|Graphics.VCENTER);
            g.setClip(0,0,getWidth(),getHeight());
            if ((ScrollText>=0)&&(GameOver==2)) {
                g.setFont(getFont(langA[1]));
                g.setColor(0x00ffffff);
                g.fillRect(0,0,getWidth(),g.getFont().getHeight()+1);
                g.setColor(0x00000000);
                // Shows a TextDisplayLength-character window starting at ScrollText, cut short at
                // the end of the text; as ScrollText rises the text moves left.
                int endpos=ScrollText+TextDisplayLength;
                if (endpos>=langT[1].length()) { endpos=langT[1].length(); }
                g.drawString(langT[1].substring(ScrollText,endpos),0,1,Graphics.LEFT|Graphics.TOP);
            }
            else if (GameOver==3) {// display score
                g.setColor(0x00ffffff);
                g.fillRect(0,0,getWidth(),g.getFont().getHeight()+1);
                g.setColor(0x00000000);
                g.setFont(getFont(langA[3]));
                g.drawString(langT[3],1,1,Graphics.LEFT|Graphics.TOP);
            }
            else if (GameOver==4) { // display final score
                g.setColor(0x00000000);
                g.fillRect(0,0,getWidth(),getHeight());
                g.setColor(0x00ffffff);
                g.setFont(getFont(langA[4]));
                g.drawString(langT[4],HalfWidth,5,Graphics.HCENTER|Graphics.TOP);
                g.drawString(""+TimeBonus,HalfWidth,20,Graphics.HCENTER|Graphics.TOP);
                g.setFont(getFont(langA[5]));
                g.drawString(langT[5],HalfWidth,40,Graphics.HCENTER|Graphics.TOP);
                g.drawString(""+score,HalfWidth,55,Graphics.HCENTER|Graphics.TOP);
            }
            return;
        }
        g.drawImage(Level2BackBuffer,OffsetX,OffsetY,Graphics.LEFT|Graphics.TOP);
        // Clipping to the play area keeps sprites that wander past its edges from drawing outside
        // it.
        g.setClip(OffsetX,OffsetY,backbuffer.getWidth(),backbuffer.getHeight());

        int r;
        if (Hitting!=0) {
            int whichframe=0;
            // Hitting 3 and 2 show the first stab frame and 1 the second; the left stab frame is
            // drawn 5 pixels left of the player's x.
            if (Hitting<2) whichframe=1;
            if (UserDirection==0) {
                g.drawImage(Player[8+whichframe],UserX+OffsetX-5,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
            }
            else {
                g.drawImage(Player[10+whichframe],UserX+OffsetX,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
            }
        }
        else {
            g.drawImage(Player[UserFrame],UserX+OffsetX,UserY+OffsetY,Graphics.LEFT|Graphics.TOP);
        }
        for (r=0;r<ActiveMonsters.size();r++) {
            byte[] Monster=(byte[])ActiveMonsters.elementAt(r);
            // Dead spiders play frames 8 to 11, two ticks per frame: hit points -1 and -2 give
            // frame 8, and -7 and -8 give frame 11. Dead hobgoblins keep frame 0.
            if (Monster[5]<0) { // an adversary just eaten his doom - FATALITY!
                if (Monster[0]==1) {
                    g.drawImage(MonsterGraphics[0][((-Monster[5]+1)/2)+7],Monster[1]+OffsetX-6,Monster[2]+OffsetY-3,Graphics.LEFT|Graphics.TOP);
                }
                else {
                    g.drawImage(MonsterGraphics[0][Monster[0]*4],Monster[1]+OffsetX,Monster[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
                }
            }
            else {
                // A living monster's frame is graphic*4 + direction*2 + animation, so hobgoblins
                // use frames 0 to 3 and spiders 4 to 7.
                g.drawImage(MonsterGraphics[0][Monster[0]*4+(Monster[3]*2+Monster[4])],Monster[1]+OffsetX,Monster[2]+OffsetY,Graphics.LEFT|Graphics.TOP);
            }
        }

        g.setColor(0x00000000);
        g.setClip(0,0,getWidth(),getHeight());
        // The status bar uses fixed screen coordinates, 128 wide at y 120, whatever the play-area
        // offset.
        g.fillRect(0,120,128,8);
        for (r=0;r<ScoreString.length();r++) {
            // Subtracting 48 ('0') turns each digit character into its Numbers index; digits are
            // drawn 5 pixels apart.
            g.drawImage(Numbers[ScoreString.charAt(r)-48],StatusBarOffset+r*5,120,Graphics.LEFT|Graphics.TOP);
        }
        // One 3-by-6 bar per health point, 4 pixels apart, coloured by the current health.
        g.setColor(HealthColours[UserHealth]);
        for (r=0;r<UserHealth;r++) {
            g.fillRect(StatusBarOffset+20+r*4,121,3,6);
        }
        g.drawImage(heart,StatusBarOffset+40,120,Graphics.LEFT|Graphics.TOP);
        // Numbers holds 10 images, so lives display as one digit from 0 to 9.
        g.drawImage(Numbers[Lives],StatusBarOffset+48,120,Graphics.LEFT|Graphics.TOP);
        if (CarryingKey) g.drawImage(KeyGraphic,StatusBarOffset+53,120,Graphics.LEFT|Graphics.TOP);
        if (GameOver==1) {
            g.setFont(getFont(langA[2]));
            drawText(g,langT[2],HalfWidth,HalfHeight);
        }
        if (paused) {
            g.setFont(getFont(langA[0]));
            drawText(g,langT[0],HalfWidth,HalfHeight);
        }
    }

    /**
     * Draws text centred on x with its top at y, over a filled box that starts 1 pixel left of and
     * 2 above the text.
     */
    public void drawText(Graphics g,String text,int x,int y) {
        Font f=g.getFont();
        int width=f.stringWidth(text);
        int height=f.getHeight();
        g.setColor(0x00ffcc33);
        g.fillRect(x-width/2-1,y-2,width+1,height+1);
        g.setColor(0x00000000);
        g.drawString(text,x,y,Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Left-pads with zeros: "120" with length 4 becomes "0120"; longer strings are returned
     * unchanged.
     */
    private String ExtendString(String text,int length) {
        while (text.length()<length) { text="0"+text; }
        return text;
    }

    /**
     * One thread per game phase; the canvas replaces it instead of restarting it, and DieNow asks
     * it to stop at its next check.
     */
    private static class EnvironmentThread extends Thread {
        private final GoldenWarrior2Canvas canvas;

        /**
         * Starts running as soon as it is built, so the canvas state it reads must be ready first.
         */
        public EnvironmentThread(GoldenWarrior2Canvas canvas) {
            this.canvas=canvas;
            DieNow=false;
            start();
        }
        
        public boolean DieNow;
        public void run() {
            int sleepTime=125;
            // Busy-waits until the first key press, so play begins only on input.
            while (!canvas.FirstMove) {} // wait for canvas to show itself up
            if (canvas.GameOver==1) { // user is dead
                canvas.UnifiedMethod(-1,null); // repaint!
                // GameOver is 1 here, so one 6-second sleep brings it to 0 and the game then ends.
                while (canvas.GameOver>0) {
                    try { sleep(6000); } catch (Exception E) {}
                    canvas.GameOver--;
                }
                DieNow=true;
                canvas.UnifiedMethod(101,null); // end the game
                return;
            }
            // Plays the end music, then moves the text one character every TextSleepTimer
            // milliseconds until it has run past, then enters phase 3 and repaints the score
            // prompt.
            if (canvas.GameOver==2) { // user finished the game - scroll the text
                canvas.playSound(canvas.Sounds[0]);
                canvas.ScrollText=0;
                while (canvas.ScrollText<canvas.langT[1].length()) {
                    try {
                        canvas.UnifiedMethod(-1,null); // repaint!
                        sleep(canvas.TextSleepTimer);
                    } catch (Exception E) {}
                    canvas.ScrollText++;
                }
                DieNow=true;
                canvas.GameOver++;
                canvas.UnifiedMethod(-1,null); // display score
                return;
            }
            // Shows the final scores for 5 seconds and then ends the game.
            if (canvas.GameOver==4) { // delay the end
                try {
                    canvas.UnifiedMethod(-1,null);
                    sleep(5000);
                } catch (Exception E) {}
                canvas.UnifiedMethod(101,null);
                DieNow=true;
                return;
            }
            // One tick: pausing stops the thread; otherwise input, gravity and exits run first,
            // then monsters, stabbing and items, the time bonus and a repaint, followed by a 125
            // ms sleep.
            while (true) {
                if (canvas.paused) DieNow=true;
                if (DieNow) return;

                canvas.UnifiedMethod(2,null);
                canvas.UnifiedMethod(3,null); // Control Gravity & Hit reaction
                canvas.UnifiedMethod(4,null); // control walking off the screen
                // On finishing, the thread repaints, marks itself stopped, waits 10 seconds and
                // asks for a new thread to scroll the text, which starts only if a key press has
                // not already started one.
                if (canvas.GameOver==2) { // scrolly thing!!!
                    canvas.UnifiedMethod(-1,null); // repaint!
                    DieNow=true;
                    try {
                        sleep(10000);
                        canvas.UnifiedMethod(10,null); // restart the thread to scroll the text
                    } catch (Exception E) {}
                    return;
                }
                canvas.UnifiedMethod(5,null); // control monsters
                canvas.UnifiedMethod(6,null); // control stabbing
                canvas.UnifiedMethod(7,null); // tests for any booty or traps
                // The bonus stops at zero instead of going negative.
                if (canvas.TimeBonus>0) canvas.TimeBonus--;
                canvas.UnifiedMethod(-1,null); // repaint!
                try { sleep(sleepTime); } catch (Exception E) { }
            }
        }
    }

}
