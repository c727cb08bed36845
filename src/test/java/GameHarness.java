import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once in MicroEmulator (one MIDlet a JVM) and plays the canvas through
 * its keys, with the game's own thread running. The hero's state is read from saveGame.
 */
abstract class GameHarness {
    static GoldenWarrior2 midlet;
    static GoldenWarrior2Canvas canvas;
    static Display display;
    /** The hero's health and lives that play() hands to the next game. */
    static int health,lives;

    @BeforeClass
    public static void startMidlet() {
        if (midlet!=null) return;
        Headless.main(new String[] {"--appclassloader","system","GoldenWarrior2"});
        midlet=(GoldenWarrior2)MIDletBridge.getCurrentMIDlet();
        display=Display.getDisplay(midlet);
        canvas=midlet.canvas;
    }

    @Before
    public void showMenu() throws InterruptedException {
        health=5;
        lives=5;
        menu();
    }

    /** Back to the main menu, as at the end of a game: the game thread stops at its next tick. */
    static void menu() throws InterruptedException {
        canvas.keyReleased(0);
        display.setCurrent(midlet.menu);
        sync();
        Thread.sleep(300);
    }

    /** Waits until the display events queued before it, showNotify among them, are handled. */
    static void sync() throws InterruptedException {
        CountDownLatch done=new CountDownLatch(1);
        display.callSerially(done::countDown);
        done.await();
    }

    static void select(int item) throws InterruptedException {
        midlet.menu.setSelectedIndex(item,true);
        midlet.commandAction(List.SELECT_COMMAND,midlet.menu);
        sync();
    }

    /**
     * Puts the hero on a screen as a saved game would, facing left (0) or right (1), through
     * loadGame as Continue does from the menu. Each monster is type, x, y, direction, frame, hit
     * points, speed.
     */
    static void play(int screen,int x,int y,int direction,boolean key,int... monsters) throws Exception {
        if (display.getCurrent()!=midlet.menu) menu();
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        out.writeInt(5000);
        out.writeByte(screen);
        out.writeInt(x);
        out.writeInt(y);
        out.write(new byte[] {(byte)health,(byte)lives,0,0,0,0});
        out.writeBoolean(key);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeByte(direction);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(screen);
        out.writeShort(0);
        out.writeShort(monsters.length/7);
        for (int m:monsters) out.writeByte(m);
        canvas.paused=false;
        canvas.loadGame(bytes.toByteArray(),null);
        sync();
    }

    /** What saveGame holds of the hero and the screen. */
    static class State {
        int timeBonus,screen,x,y,health,lives,score;
        boolean key;
        byte[][] cleared,monsters;

        State(byte[] saved) {
            try {
                DataInputStream in=new DataInputStream(new ByteArrayInputStream(saved));
                timeBonus=in.readInt();
                screen=in.readByte();
                x=in.readInt();
                y=in.readInt();
                health=in.readByte();
                lives=in.readByte();
                in.skipBytes(4);
                key=in.readBoolean();
                in.readBoolean();
                score=in.readInt();
                in.skipBytes(13);
                cleared=new byte[in.readShort()][3];
                for (byte[] c:cleared) in.readFully(c);
                monsters=new byte[in.readShort()][7];
                for (byte[] m:monsters) in.readFully(m);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    static State state() {
        return new State(canvas.saveGame(null));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end=System.currentTimeMillis()+30000;!condition.getAsBoolean();Thread.sleep(20)) {
            if (System.currentTimeMillis()>end) fail("timed out in "+state().screen+" at "+state().x+","+state().y);
        }
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void hold(int key,BooleanSupplier until) throws InterruptedException {
        canvas.keyPressed(key);
        try {
            await(until);
        } finally {
            canvas.keyReleased(key);
        }
    }
}
