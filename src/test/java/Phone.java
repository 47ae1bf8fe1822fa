import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's Headless host inside the test's JVM and drives it
 * as the phone does, through its screens, commands and keys.
 */
public class Phone {

    static SlotRacing midlet;

    /** The running game; started once, and again after Exit has ended it. */
    static SlotRacing midlet() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // --usesystemclassloader loads the game with the test's class loader, so the
                    // tests can cast to SlotRacing and read its fields.
                    Headless.main(new String[] {"--usesystemclassloader", "SlotRacing"});
                }
            });
            // A daemon host does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            // The host gets up to 10 s to start the game.
            for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof SlotRacing); i++) {
                Thread.sleep(50);
            }
            midlet = (SlotRacing) MIDletBridge.getCurrentMIDlet();
            waitFor("Main menu");
        } else if (MIDletBridge.getCurrentMIDlet() != midlet) {
            // The current MIDlet is not the one held here, so the game is started again.
            restart();
        }
        return midlet;
    }

    /** Starts the game anew on the same record store and skips the splash with a key. */
    static SlotRacing restart() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            midlet();
        }
        midlet = new SlotRacing();
        midlet.startApp();
        SlotRacingCanvas splash = (SlotRacingCanvas) waitFor(SlotRacingCanvas.class);
        // Any key skips the splash.
        splash.keyReleased(0);
        waitFor("Main menu");
        return midlet;
    }

    /** Clears what the game saved, then restarts it. */
    static SlotRacing fresh() throws Exception {
        midlet();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there is no store.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return restart();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable waitFor(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            // a screen of the same title may still be leaving: wait for the one the game shows
            boolean shown = d instanceof Alert || d == get(midlet, "currentDisplayable");
            if (d != null && title.equals(d.getTitle()) && shown) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title + ", but " + current());
    }

    static Displayable waitFor(Class<?> type) throws Exception {
        // After 10 s the current screen is returned whatever its type, so it is the caller's cast
        // that fails.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** Picks a row of the current list, as the select key does. */
    static void select(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // startsWith lets a name match a row that has a time after it.
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                // The command runs on the test thread, straight into the game's handler.
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + list.getTitle());
    }

    /** Runs the command with this label on the current screen, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public on MicroEmulator's Displayable, so it is reached by
        // reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                midlet.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    static String[] rows() {
        List list = (List) current();
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** Presses and releases a key on the game screen. */
    static void key(int code) throws Exception {
        SlotRacingCanvas canvas = (SlotRacingCanvas) current();
        // Both the press and the release go through, since some screens act on the release.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static SlotRacingData race() throws Exception {
        return (SlotRacingData) get(midlet, "racingData");
    }

    static int racingState() throws Exception {
        return ((Integer) get(race(), "racingState")).intValue();
    }

    /** Waits until the race is in this state; returns false when it does not get there in time. */
    static boolean waitForRace(int state, int seconds) throws Exception {
        // This makes seconds × 50 checks, 20 ms apart.
        for (int i = 0; i < seconds * 50; i++) {
            if (racingState() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Main menu, New race, the track and the car: the race screen. */
    static void startRace(String track, String car) throws Exception {
        waitFor("Main menu");
        select("New race");
        waitFor("Choose a track");
        select(track);
        waitFor("Choose a car");
        select(car);
        waitFor(SlotRacingCanvas.class);
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
