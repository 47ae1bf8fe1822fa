/*
 * Checks the menu rules by reaching into the MIDlet's fields: unlocking and best times after a
 * race, the row each list remembers, the eight-byte time conversion and loading data files. finish
 * fakes a race's end by writing results into racingData and calling setMainState(4), so the game's
 * own saving runs without driving cars, and progress reads back what that saving left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The rules the menus rest on: remembered rows, unlocking and best times, and the data files. */
public class MenuRulesTest {

    /** Leaves a race on this track as its end does, with these turn results. */
    static void finish(int track, boolean win1, boolean win2, long time) throws Exception {
        // Main state 5 is set first so that setMainState(4) starts from the same main state as at
        // a race's end.
        Phone.set(Phone.midlet, "state", Integer.valueOf(5));
        SlotRacingData race = Phone.race();
        race.trackID = track;
        race.winTurn1 = win1;
        race.winTurn2 = win2;
        // The time is split over the two turns so they add back exactly: 61000 gives 30500 +
        // 30500, an odd 61001 gives 30500 + 30501.
        race.timeTurn1 = time / 2;
        race.timeTurn2 = time - time / 2;
        Phone.midlet.setMainState(4);
    }

    static Object[] progress() throws Exception {
        Object[][] tracks = (Object[][]) Phone.get(Phone.midlet, "trackData");
        // trackOpen counts the unlocked tracks, and column 2 of each trackData row holds that
        // track's best time, 0 while there is none.
        return new Object[] {Phone.get(Phone.midlet, "trackOpen"), tracks[0][2], tracks[1][2]};
    }

    @Test
    public void onlyAWinOfBothTurnsOnTheNewestTrackUnlocksAndOnlyAFasterTimeIsKept() throws Exception {
        Phone.fresh();
        // Winning one turn of two leaves the count at 1 and saves no time.
        finish(300001, true, false, 50000);
        assertArrayEquals(new Object[] {(byte) 1, 0L, 0L}, progress());
        finish(300001, true, true, 61000);
        assertArrayEquals(new Object[] {(byte) 2, 61000L, 0L}, progress());
        // A slower 70000 keeps 61000, a faster 50000 replaces it, and winning Long loop opens a
        // third though only two tracks are listed.
        finish(300001, true, true, 70000);
        assertArrayEquals(new Object[] {(byte) 2, 61000L, 0L}, progress());
        finish(300001, true, true, 50000);
        assertArrayEquals(new Object[] {(byte) 2, 50000L, 0L}, progress());
        finish(300002, true, true, 90000);
        assertArrayEquals(new Object[] {(byte) 3, 50000L, 90000L}, progress());

        Phone.restart();
        assertArrayEquals(new Object[] {(byte) 3, 50000L, 90000L}, progress());
        Phone.select("New race");
        Phone.waitFor("Choose a track");
        // more unlocked than there are tracks lists each track once
        assertArrayEquals(new String[] {"Oval", "Long loop"}, Phone.rows());
    }

    @Test
    public void listsGetTheRowPickedLastBack() throws Exception {
        Phone.fresh();
        finish(300001, true, true, 61000);
        Phone.waitFor("Main menu");
        Phone.select("Options");
        Phone.waitFor("Options");
        Phone.command("Back");
        // Options was row 2, and Back shows the menu with it selected again.
        assertEquals(2, ((List) Phone.waitFor("Main menu")).getSelectedIndex());
        Phone.select("New race");
        Phone.waitFor("Choose a track");
        Phone.select("Long loop");
        Phone.waitFor("Choose a car");
        Phone.command("Back");
        // Back from the car list reselects Long loop, row 1, and Back from the track list the New
        // race row, 0.
        assertEquals(1, ((List) Phone.waitFor("Choose a track")).getSelectedIndex());
        Phone.command("Back");
        assertEquals(0, ((List) Phone.waitFor("Main menu")).getSelectedIndex());
    }

    @Test
    public void aSavedTimeReadsBackWholeFromItsEightBytes() {
        // The low bytes 0x85 to 0x88 are negative as Java bytes, so the round trip only holds if
        // reading them back masks off the sign.
        long time = 0x0102030485868788L;
        assertEquals(time, BitFunc.byteToLong(BitFunc.longToByte(time), 0));
    }

    @Test
    public void dataFilesAreReadWithTheirLengthAndAMissingOneGivesNull() throws Exception {
        SlotRacing game = Phone.midlet();
        // loadFileData must give 37 bytes, written as 41 - 4, for this file, and null, not an
        // exception, for a path with no resource.
        assertEquals(41 - 4, game.loadFileData("/data/tl.dat").length);
        assertNull(game.loadFileData("/data/none.dat"));
    }
}
