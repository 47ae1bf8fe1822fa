/*
 * Drives the whole MIDlet through the Phone helper, one test for each job a player does: starting,
 * racing, pausing, unlocking tracks, best times, options, help, exit and hiding the game screen.
 * Phone starts MicroEmulator's headless host and keeps one SlotRacing, so the tests share the host
 * and its record store, and all but the first begin with Phone.fresh or Phone.restart to get a
 * known start. Every screen change is awaited by polling, since a change need not have happened
 * when a call returns, and the race is checked through private fields read by reflection. Several
 * tests that start a race leave it through quitRace, so the next one finds the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, through the MIDlet in its host. */
public class JobsTest {

    /**
     * Main menu rows in their shown order; the help test later picks row 4, About, by index.
     */
    static final String[] MENU = {"New race", "Best times", "Options", "Help", "About", "Exit"};

    /** Waits for the race, then the right soft key opens the quit screen and the left one leaves. */
    static void quitRace() throws Exception {
        // Fails the test, rather than pressing keys in another state, when the race has not
        // reached state 3 within 20 seconds.
        assertTrue(Phone.waitForRace(3, 20));
        Phone.key(-7);
        Phone.key(-6);
        // Throws AssertionError after about ten seconds, 200 polls of 50 ms, if the menu does not
        // come back.
        Phone.waitFor("Main menu");
    }

    /** A new race on the Oval with the red car, once the cars are racing. */
    static SlotRacingData racing() throws Exception {
        // A fresh record store leaves only the Oval unlocked, so the track named here is on the
        // list.
        Phone.fresh();
        Phone.startRace("Oval", "Red car");
        assertTrue(Phone.waitForRace(3, 20));
        return Phone.race();
    }

    @Test
    public void startShowsSplashThenTitleThenMainMenu() throws Exception {
        // Starts the host if none runs; the test then builds its own SlotRacing and calls startApp
        // directly.
        Phone.midlet();
        // With the static text table cleared, the check below shows that a new instance still
        // gives row 2, Main menu, from getString.
        SlotRacing.text = null;
        Phone.midlet = new SlotRacing();
        assertEquals("Main menu", SlotRacing.getString(2));
        Phone.midlet.startApp();
        Displayable splash = Phone.waitFor(SlotRacingCanvas.class);
        // Polls up to 100 × 50 ms = 5 s for the splash to be replaced; the next screen must again
        // be a SlotRacingCanvas, the title, before the menu appears by itself.
        for (int i = 0; i < 100 && Phone.current() == splash; i++) {
            Thread.sleep(50);
        }
        assertTrue(Phone.current() instanceof SlotRacingCanvas);
        Phone.waitFor("Main menu");
        assertArrayEquals(MENU, Phone.rows());

        // Second start: a released 5 on the first canvas must bring the menu within 2500 ms,
        // measured from just before the key.
        Phone.midlet = new SlotRacing();
        Phone.midlet.startApp();
        long pressed = System.currentTimeMillis();
        ((SlotRacingCanvas) Phone.waitFor(SlotRacingCanvas.class)).keyReleased(Canvas.KEY_NUM5);
        Phone.waitFor("Main menu");
        assertTrue(System.currentTimeMillis() - pressed < 2500);
    }

    @Test
    public void newRaceListsUnlockedTracksThenCarsAndPicksTheOpponent() throws Exception {
        // After fresh only the Oval is listed; winning it is what adds the next track.
        Phone.fresh();
        Phone.select("New race");
        Phone.waitFor("Choose a track");
        assertArrayEquals(new String[] {"Oval"}, Phone.rows());
        Phone.select("Oval");
        Phone.waitFor("Choose a car");
        assertArrayEquals(new String[] {"Red car", "Blue car"}, Phone.rows());
        Phone.select("Blue car");
        Phone.waitFor(SlotRacingCanvas.class);
        SlotRacingData race = Phone.race();
        // The Oval is 300001, the red car 100001 and the blue 100002; choosing the blue car makes
        // the red one the opponent, and the reverse below.
        assertEquals(300001, race.trackID);
        assertEquals(100002, race.playerCarID);
        assertEquals(100001, race.otherCarID);
        assertTrue(Phone.waitForRace(1, 20));
        Car[] cars = (Car[]) Phone.get(race, "cars");
        // the second row gives the opponent level 1: ten below its top speed of 200
        assertEquals(200 * 10 - 10, ((Integer) Phone.get(cars[1], "topSpeed")).intValue());
        quitRace();

        // The race object fetched for the first race is checked again, so these asserts rest on
        // the game keeping one racingData instance across races and refilling it.
        Phone.startRace("Oval", "Red car");
        assertEquals(100001, race.playerCarID);
        assertEquals(100002, race.otherCarID);
        // The first row, Red car, gives aiLevel 0.
        assertEquals(0, race.aiLevel);
        quitRace();
    }

    @Test
    public void raceRunsBothTurnsToTheFinalResultAndBackToTheMenu() throws Exception {
        Phone.fresh();
        Phone.startRace("Oval", "Red car");
        SlotRacingData race = Phone.race();
        StringBuffer states = new StringBuffer();
        int last = -1;
        // turns that ended with a car home after its last lap
        int finishers = 0;
        // Allows 150 s for both turns; the loop also ends as soon as the game screen is gone, the
        // normal way out.
        long end = System.currentTimeMillis() + 150000;
        while (Phone.current() instanceof SlotRacingCanvas && System.currentTimeMillis() < end) {
            int state = Phone.racingState();
            // A state is appended only when it changes, so the string reads as the sequence of
            // states, e.g. 012345 for the first turn.
            if (state != last) {
                states.append(state);
                last = state;
                if (state == 4) {
                    Car left = (Car) Phone.get(race, "leftCar");
                    Car right = (Car) Phone.get(race, "rightCar");
                    // A car is home after its last lap when its lapCount is maxLaps + 1; each
                    // entry into state 4 adds at most one, so two finishers mean both turns ran to
                    // the end.
                    finishers += left.lapCount == race.maxLaps + 1 || right.lapCount == race.maxLaps + 1 ? 1 : 0;
                }
            }
            if (state == 3) {
                Car player = (Car) Phone.get(race, "playerCar");
                // In state 3 the player's speed is topped up with 2 whenever it falls below 1400,
                // so the car keeps lapping.
                if (player.currentSpeed < 1400) {
                    Phone.key(Canvas.KEY_NUM2);
                }
            } else if (state >= 4 && ((Integer) Phone.get(race, "time")).intValue() > 30) {
                Phone.key(Canvas.KEY_NUM2);
            }
            Thread.sleep(20);
        }
        // The first turn runs 0 to 5 and the second 1 to 6; the message shows the whole sequence
        // on failure.
        assertTrue(states.toString(), states.toString().startsWith("012345123456"));
        assertEquals(2, finishers);
        assertTrue(race.timeTurn1 > 0 && race.timeTurn2 > 0);
        Phone.waitFor("Main menu");
    }

    @Test
    public void zeroPausesTheClockAndTheSoftKeysQuitOrGoBack() throws Exception {
        SlotRacingData race = racing();
        // The first 0 pauses: a second later currentTime must hold the same value.
        Phone.key(Canvas.KEY_NUM0);
        long clock = ((Long) Phone.get(race, "currentTime")).longValue();
        Thread.sleep(1000);
        assertEquals(clock, ((Long) Phone.get(race, "currentTime")).longValue());
        // The second 0 resumes; after 200 ms the clock must have moved, but by under a second, so
        // the paused second is not counted.
        Phone.key(Canvas.KEY_NUM0);
        Thread.sleep(200);
        long ran = ((Long) Phone.get(race, "currentTime")).longValue() - clock;
        assertTrue("clock ran " + ran, ran > 0 && ran < 1000);

        // The right soft key on a running race gives state 8, and pressing it again returns to
        // state 3, each within 2 s.
        Phone.key(-7);
        assertTrue(Phone.waitForRace(8, 2));
        Phone.key(-7);
        assertTrue(Phone.waitForRace(3, 2));
        quitRace();
    }

    /** Ends a race on the Oval as the last race state does, after winning both turns. */
    static void winOval(long turn1, long turn2) throws Exception {
        // Unlike finish in MenuRulesTest, this takes the full menu path and waits for state 1
        // before writing the results and switching the MIDlet to main state 4.
        Phone.startRace("Oval", "Red car");
        SlotRacingData race = Phone.race();
        assertTrue(Phone.waitForRace(1, 20));
        race.winTurn1 = true;
        race.winTurn2 = true;
        race.timeTurn1 = turn1;
        race.timeTurn2 = turn2;
        Phone.midlet.setMainState(4);
    }

    @Test
    public void winningBothTurnsUnlocksTheNextTrackAndKeepsTheBestTimeAfterARestart() throws Exception {
        Phone.fresh();
        // 30000 + 31000 ms makes 61000, shown below as 01:01:00.
        winOval(30000, 31000);
        // restart keeps the record store, so the unlock and the time must have been saved, not
        // only held in memory.
        Phone.restart();
        Phone.select("New race");
        Phone.waitFor("Choose a track");
        assertArrayEquals(new String[] {"Oval", "Long loop"}, Phone.rows());
        Phone.command("Back");
        Phone.waitFor("Main menu");
        Phone.select("Best times");
        Phone.waitFor("Best times");
        assertEquals("Oval    01:01:00", Phone.rows()[0]);
    }

    @Test
    public void bestTimesListEveryTrackAndResetAsksFirst() throws Exception {
        Phone.fresh();
        // Records a win of both turns on the Oval in 61000 ms without driving a race.
        MenuRulesTest.finish(300001, true, true, 61000);
        Phone.waitFor("Main menu");
        Phone.select("Best times");
        Phone.waitFor("Best times");
        // Each track has a row; Long loop, unlocked but never raced, shows --:--:--.
        String[] times = {"Oval    01:01:00", "Long loop    --:--:--"};
        assertArrayEquals(times, Phone.rows());
        Phone.command("Reset");
        Form confirm = (Form) Phone.waitFor("Reset");
        // Reset asks first, on a Form titled Reset whose first item holds the question.
        assertEquals("Clear all best times?", ((StringItem) confirm.get(0)).getText());
        // No must leave the times as they were.
        Phone.command("No");
        Phone.waitFor("Best times");
        assertArrayEquals(times, Phone.rows());
        Phone.command("Reset");
        Phone.waitFor("Reset");
        Phone.command("Yes");
        Phone.waitFor("Best times");
        String[] cleared = {"Oval    --:--:--", "Long loop    --:--:--"};
        assertArrayEquals(cleared, Phone.rows());
        Phone.command("Back");
        Phone.waitFor("Main menu");

        // After a restart the times stay cleared, so Yes also cleared the saved copy.
        Phone.restart();
        Phone.select("Best times");
        Phone.waitFor("Best times");
        assertArrayEquals(cleared, Phone.rows());
    }

    @Test
    public void optionsAreSavedOnLeavingAndBackAtTheNextStart() throws Exception {
        Phone.fresh();
        Phone.select("Options");
        List options = (List) Phone.waitFor("Options");
        assertArrayEquals(new String[] {"Sound", "Light", "Vibration"}, Phone.rows());
        // A fresh store starts with all three options on.
        boolean[] flags = new boolean[3];
        options.getSelectedFlags(flags);
        assertArrayEquals(new boolean[] {true, true, true}, flags);
        // The flags are set on the list itself, as a user's ticks would be; the game must read
        // them when Back is taken.
        options.setSelectedFlags(new boolean[] {false, true, false});
        Phone.command("Back");
        Phone.waitFor("Main menu");

        Phone.restart();
        // After the restart the MIDlet's options array already holds the saved flags, before the
        // Options screen is opened.
        assertArrayEquals(new boolean[] {false, true, false}, Phone.midlet.options);
        Phone.select("Options");
        ((List) Phone.waitFor("Options")).getSelectedFlags(flags);
        assertArrayEquals(new boolean[] {false, true, false}, flags);
    }

    @Test
    public void helpAndAboutOpenAlertsWithTheirTexts() throws Exception {
        Phone.restart();
        // The menu is kept here because, once the Help alert shows, current() is no longer the
        // list and select could not be used on it.
        List menu = (List) Phone.current();
        Phone.select("Help");
        Alert help = (Alert) Phone.waitFor("Help");
        assertTrue(help.getString().indexOf("2 or Up") >= 0);
        menu.setSelectedIndex(4, true);
        Phone.midlet.commandAction(List.SELECT_COMMAND, menu);
        Alert about = (Alert) Phone.waitFor("About");
        // The About text starts with text row 1 and ends with a line reading 1.5.
        assertTrue(about.getString().startsWith(SlotRacing.getString(1)));
        assertTrue(about.getString().endsWith("\n1.5"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.restart();
        SlotRacing game = Phone.midlet;
        Phone.select("Exit");
        // The host does not replace the MIDlet at once, so this polls up to 5 s for the current
        // MIDlet to differ; a later Phone.midlet() call then starts the game again.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hiddenGameScreenStopsTheRaceUntilShownAgain() throws Exception {
        SlotRacingData race = racing();
        Displayable game = Phone.current();
        // A Form titled Call takes the display from the game canvas.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("Call"));
        Phone.waitFor(Form.class);
        // The first 100 ms let the hide take effect; after that the race time must not move for
        // 300 ms and running must be false.
        Thread.sleep(100);
        Object time = Phone.get(race, "time");
        Thread.sleep(300);
        assertEquals(time, Phone.get(race, "time"));
        assertFalse(Phone.midlet.running);
        // Showing the same canvas again must restart the race: 300 ms later it is current and time
        // has grown.
        Display.getDisplay(Phone.midlet).setCurrent(game);
        Phone.waitFor(SlotRacingCanvas.class);
        Thread.sleep(300);
        assertSame(game, Phone.current());
        assertTrue(((Integer) Phone.get(race, "time")).intValue() > ((Integer) time).intValue());
        quitRace();
    }
}
