package com.bsg.sony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The framework canvas of a game. The game hands DISPLAY_CANVAS to its command listener when it
 * wants to be shown, and GAME_ENDED when the game is over.
 */
public abstract class BSCanvas extends Canvas {
    public static final Command DISPLAY_CANVAS=new Command("Display canvas",Command.SCREEN,1);
    public static final Command GAME_ENDED=new Command("Game ended",Command.SCREEN,1);

    protected CommandListener commandListener;
    public int score;
    public boolean paused;
    /** The game's texts and the names of their fonts, from /lang.txt: texts, a blank line, fonts. */
    public String[] langT;
    public String[] langA;

    protected BSCanvas() {
        Vector texts=new Vector();
        Vector fonts=new Vector();
        try {
            InputStream in=getClass().getResourceAsStream("/lang.txt");
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            int b;
            while ((b=in.read())!=-1) { bytes.write(b); }
            in.close();
            String s=new String(bytes.toByteArray(),"UTF-8");
            Vector lines=texts;
            for (int start=0,end;(end=s.indexOf('\n',start))>=0;start=end+1) {
                String line=s.substring(start,end);
                if (line.length()==0) { lines=fonts; } else { lines.addElement(line); }
            }
        } catch (IOException e) {
        }
        langT=new String[texts.size()];
        texts.copyInto(langT);
        langA=new String[fonts.size()];
        fonts.copyInto(langA);
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener=l;
    }

    public Font getFont(String name) {
        return Font.getFont(Font.FACE_SYSTEM,name.equals("bold")?Font.STYLE_BOLD:Font.STYLE_PLAIN,Font.SIZE_SMALL);
    }

    /** Plays the sound from its start; a sound that could not be made plays nothing. */
    public void playSound(Player sound) {
        if (sound==null) { return; }
        try {
            sound.stop();
            sound.setMediaTime(0);
            sound.start();
        } catch (Exception e) {
        }
    }

    /** The frequency is not used: MIDP vibrates at the phone's own. */
    public void vibrate(int frequency,int milliseconds) {
        Display.getDisplay((MIDlet)commandListener).vibrate(milliseconds);
    }

    public abstract void startGame(int level,Gauge g);

    public abstract void nextLevel(Gauge g);

    public abstract byte[] saveGame(Gauge g);

    public abstract void loadGame(byte[] saveStateBuffer,Gauge g);

    public abstract boolean allowOptionsButton();
}
