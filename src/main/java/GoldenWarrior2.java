/*
 * Runs the game as a MIDlet. On first start it builds the canvas with Options and Save commands,
 * plus an implicit menu of New game and Continue, and shows the menu. commandAction is the single
 * listener for both screens. Menu selections start or load a game on the canvas, and the canvas's
 * DISPLAY_CANVAS and GAME_ENDED commands switch which screen is shown. Options and Save act only
 * while the canvas allows them. A saved game is one record in the record store "save".
 */
import com.bsg.sony.BSCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: the main menu, the game canvas and the saved game. It listens to the menu, to the
 * canvas's soft-button commands and to the canvas's DISPLAY_CANVAS and GAME_ENDED.
 */
public class GoldenWarrior2 extends MIDlet implements CommandListener {
    private Display display;
    GoldenWarrior2Canvas canvas;
    List menu;
    private Command exit=new Command("Exit",Command.EXIT,1);
    Command options=new Command("Options",Command.SCREEN,1);
    Command save=new Command("Save",Command.SCREEN,2);

    protected void startApp() {
        // startApp runs again when a paused MIDlet resumes, so the guard builds the screens only
        // once and a resumed game keeps its canvas.
        if (display==null) {
            display=Display.getDisplay(this);
            canvas=new GoldenWarrior2Canvas();
            canvas.addCommand(options);
            canvas.addCommand(save);
            canvas.setCommandListener(this);
            menu=new List("Menu",List.IMPLICIT,new String[] {"New game","Continue"},null);
            menu.addCommand(exit);
            menu.setCommandListener(this);
            display.setCurrent(menu);
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void commandAction(Command c,Displayable d) {
        if (c==exit) {
            notifyDestroyed();
        }
        else if (c==List.SELECT_COMMAND) {
            // Unpausing first keeps a game that Options left paused from starting or loading
            // frozen.
            canvas.paused=false;
            if (menu.getSelectedIndex()==0) {
                canvas.startGame(1,null);
            }
            else {
                byte[] saved=loadSaved();
                // With no saved record, loadSaved gives null, nothing loads and the menu stays
                // shown.
                if (saved!=null) { canvas.loadGame(saved,null); }
            }
        }
        else if (c==BSCanvas.DISPLAY_CANVAS) {
            display.setCurrent(canvas);
        }
        else if (c==BSCanvas.GAME_ENDED) {
            display.setCurrent(menu);
        }
        else if (canvas.allowOptionsButton()) {
            if (c==options) {
                canvas.paused=!canvas.paused;
                if (!canvas.paused) { canvas.UnifiedMethod(10,null); }
                canvas.repaint();
            }
            else if (c==save) {
                store(canvas.saveGame(null));
            }
        }
    }

    /** Keeps one saved game: record 1 of the store "save". */
    private void store(byte[] data) {
        try {
            RecordStore rs=RecordStore.openRecordStore("save",true);
            // The first save adds a record, which gets id 1 in a new store, and later saves
            // overwrite record 1. A failing store drops the save silently.
            if (rs.getNumRecords()==0) { rs.addRecord(data,0,data.length); }
            else { rs.setRecord(1,data,0,data.length); }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private byte[] loadSaved() {
        try {
            // false means a missing store is not created: the open throws, and the catch turns
            // that into null.
            RecordStore rs=RecordStore.openRecordStore("save",false);
            byte[] data=rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
