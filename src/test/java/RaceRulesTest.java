/*
 * Drives SlotRacingData and Car directly, without screens, to check a race's rules on the Oval:
 * the rail's shape, direction bands, speed changes, drift and tumbles, laps, collisions and the
 * sequence of race states. One Oval race is loaded per class into the static race and rail, and
 * car() resets one of its two cars and puts it on a lane, so the tests share those objects; the
 * state test leaves the race at its end and so reloads it. Private fields and methods are reached
 * by reflection through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on: the rail, the cars and the race's states, on the Oval. */
public class RaceRulesTest {

    static SlotRacingData race;
    static int[][][] rail;

    @BeforeClass
    public static void loadOval() throws Exception {
        race = load(300001);
        rail = (int[][][]) Phone.get(race, "trackRail");
    }

    /**
     * initData must succeed for the given track, with red car 100001 as the player and blue 100002
     * as the other.
     */
    static SlotRacingData load(int track) throws Exception {
        SlotRacingData data = new SlotRacingData(Phone.midlet());
        data.trackID = track;
        data.playerCarID = 100001;
        data.otherCarID = 100002;
        assertTrue(data.initData());
        return data;
    }

    /** Car 0 (the red one) or 1, stopped at the start of a lane. */
    static Car car(int index, int lane) throws Exception {
        Car car = ((Car[]) Phone.get(race, "cars"))[index];
        // reset clears what an earlier test left on this shared car before it is put on the lane.
        car.reset();
        car.setTrackData(rail[lane]);
        return car;
    }

    static int tumbleState(Car car) throws Exception {
        return ((Integer) Phone.get(car, "tumbleState")).intValue();
    }

    @Test
    public void railOfEachTrackIsAClosedCircuitOfTwoNodesAStraightAndSixACurve() throws Exception {
        // The Oval must have 35 nodes a lane and Long loop 47.
        assertRail(rail, 2 + 9 + 4 * 6);
        assertRail((int[][][]) Phone.get(load(300002), "trackRail"), 2 + 21 + 4 * 6);
    }

    static void assertRail(int[][][] rail, int nodes) {
        for (int lane = 0; lane < 2; lane++) {
            int[] x = rail[lane][0];
            int[] y = rail[lane][1];
            assertEquals(nodes, x.length);
            // The last node repeats the first, which closes the circuit.
            assertEquals(x[0], x[nodes - 1]);
            assertEquals(y[0], y[nodes - 1]);
            // every step, the one into the last node too, is a straight's 13 pixels or a curve's 13 to 27
            for (int i = 1; i < nodes; i++) {
                // Lengths are compared squared, so no root is taken.
                int step = (x[i] - x[i - 1]) * (x[i] - x[i - 1]) + (y[i] - y[i - 1]) * (y[i] - y[i - 1]);
                // Column 2 holds a kind for each node; 2 or below marks a straight.
                boolean straight = rail[lane][2][i] <= 2;
                assertTrue("lane " + lane + " step " + i + ": " + step, straight ? step == 13 * 13 : step >= 13 * 13 && step <= 27 * 27);
            }
        }
    }

    @Test
    public void directionBandsCountFifteenDegreeStepsFromUp() throws Exception {
        Method dir = Car.class.getDeclaredMethod("getDir", int.class, int.class);
        dir.setAccessible(true);
        Car car = car(0, 0);
        int[][] vectors = {{0, -5}, {100, -20}, {10, -10}, {5, 0}, {10, 10}, {0, 5}, {-10, 10}, {-5, 0}, {-10, -10}, {0, 0}};
        // Bands run clockwise in screen space, where y grows down: up 0, right 6, down 12, left
        // 18. (100, -20) lies about 79 degrees from up, band 5, and the zero vector gives 6.
        int[] bands = {0, 5, 3, 6, 9, 12, 15, 18, 21, 6};
        for (int i = 0; i < vectors.length; i++) {
            assertEquals("vector " + i, bands[i], dir.invoke(car, vectors[i][0], vectors[i][1]));
        }
    }

    @Test
    public void acceleratingAndBrakingRunForTheirTicksAndARepeatedPressDoesNotExtendThem() throws Exception {
        Car car = car(0, 0);
        car.speedChange(-1);
        int speed = 0;
        // Each of the acceleration ticks with 2 held must raise the speed; the update after them
        // must leave it unchanged.
        for (int i = 0; i < car.acceleration; i++) {
            car.speedChange(Canvas.KEY_NUM2);
            car.update();
            assertTrue(car.currentSpeed > speed);
            speed = car.currentSpeed;
        }
        car.update();
        assertEquals(speed, car.currentSpeed);

        car.speedChange(-2);
        for (int i = 0; i < 20 - car.brakes; i++) {
            car.speedChange(Canvas.KEY_NUM8);
            car.update();
        }
        // The speed falls by 200 / (20 - brakes), rounded down, for 20 - brakes ticks: with brakes
        // 4, 16 ticks of 12 take off 192.
        speed -= (20 - car.brakes) * (200 / (20 - car.brakes));
        assertEquals(speed, car.currentSpeed);
        car.update();
        assertEquals(speed, car.currentSpeed);
    }

    @Test
    public void tooFastInTheBendsDriftsIntoATumbleThatEndsStoppedOnTheRail() throws Exception {
        Car slow = car(0, 0);
        // At 600 the car runs 300 ticks of the lane without a tumble; at 2000 it must start one
        // within 300.
        slow.currentSpeed = 600;
        for (int i = 0; i < 300; i++) {
            slow.update();
            assertEquals(0, tumbleState(slow));
        }

        Car fast = car(0, 0);
        fast.currentSpeed = 2000;
        for (int i = 0; i < 300 && tumbleState(fast) == 0; i++) {
            fast.update();
        }
        assertNotEquals(0, tumbleState(fast));
        for (int i = 0; i < 300 && tumbleState(fast) != 0; i++) {
            fast.update();
        }
        // A tumble ends with the car stopped and set back onto its current node; positions are
        // kept at ten times the rail's pixel coordinates.
        assertEquals(0, fast.currentSpeed);
        assertEquals(rail[0][0][fast.currentSegment] * 10, fast.positionX);
        assertEquals(rail[0][1][fast.currentSegment] * 10, fast.positionY);
    }

    @Test
    public void aTurnAcrossUpDriftsLikeAnyOtherTurnThatWay() throws Exception {
        Car car = car(0, 0);
        // from node 1, up and a little left (23), then up and a little right (1): a right turn, as from 1 to 3
        car.setTrackData(new int[][] {{100, 100, 98, 100, 100}, {110, 100, 90, 80, 70}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}});
        // At 600, a speed that did not tumble above, the car runs past node 2; positive drift
        // shows the step from band 23 to band 1 is taken as two bands the same way, like 1 to 3,
        // not 22 the other.
        car.currentSpeed = 600;
        while (car.currentSegment < 2) {
            car.update();
        }
        assertTrue("drift " + car.drift, car.drift > 0);
    }

    @Test
    public void drawTiltsTheFrameByTheDriftWrappedRoundAndSkipsACarWithNoSprite() throws Exception {
        Car car = car(0, 0);
        Phone.set(car, "currentDir", 0);
        // With direction 0 and drift -300 the frame wraps below 0 to 23, the last of the 24 bands.
        car.drift = -300;
        // draw needs the race's Graphics, here one of an off-screen 128 × 128 image.
        race.getGraphics(Image.createImage(128, 128).getGraphics());
        car.draw(0, 0);
        assertEquals(23, ((Sprite) Phone.get(car, "mySprite")).getFrame());
        // A Car built without a sprite must draw without throwing.
        Car bare = new Car(race);
        bare.setTrackData(rail[0]);
        bare.draw(0, 0);
        race.endOfTick();
    }

    @Test
    public void aLapCountsOnceARoundTheWholeRail() throws Exception {
        Car car = car(0, 0);
        car.currentSpeed = 800;
        int nodes = rail[0][0].length;
        int travelled = 0;
        int segment = car.currentSegment;
        int pos = car.getPos();
        while (car.lapCount < 2) {
            car.update();
            // Adding modulo the node count counts each forward node once, even when the index
            // wraps from the last node back to 0.
            travelled += (car.currentSegment - segment + nodes) % nodes;
            segment = car.currentSegment;
            // lapCount is 0 before the first node is passed, 1 up to a full node count and 2 after
            // it, and getPos never falls.
            assertEquals(travelled < 1 ? 0 : travelled <= nodes ? 1 : 2, car.lapCount);
            assertTrue(car.getPos() >= pos);
            pos = car.getPos();
        }
        // The second lap therefore starts after nodes + 1 steps; on the Oval, 36.
        assertEquals(nodes + 1, travelled);
    }

    @Test
    public void carsCrashOnlyWhenCloseAndTheSlowerTakesTheFasterSpeed() throws Exception {
        Car red = car(0, 0);
        Car blue = car(1, 1);
        red.currentSpeed = 900;
        // At the start of two different lanes the cars are not close enough, so neither tumbles.
        red.testCollision(blue);
        assertEquals(0, tumbleState(red));
        assertEquals(0, tumbleState(blue));

        // On the same lane both start to tumble, and the slower, at 300, takes the faster's 900.
        blue = car(1, 0);
        blue.currentSpeed = 300;
        red.testCollision(blue);
        assertEquals(1, tumbleState(red));
        assertEquals(1, tumbleState(blue));
        assertEquals(900, blue.currentSpeed);
        assertEquals(900, red.currentSpeed);
    }

    @Test
    public void raceGoesThroughTwoTurnsInSwappedLanesAndTheFirstHomeWinsTheTurn() throws Exception {
        race.reset();
        StringBuffer states = new StringBuffer("0");
        int last = 0;
        // Up to 2000 ticks until state 7, recording each change of state.
        for (int tick = 0; tick < 2000 && last != 7; tick++) {
            race.update();
            int state = ((Integer) Phone.get(race, "racingState")).intValue();
            if (state == last) {
                continue;
            }
            states.append(state);
            last = state;
            if (state == 3) {
                int turn = ((Integer) Phone.get(race, "turn")).intValue();
                Car player = (Car) Phone.get(race, "playerCar");
                assertSame(Phone.get(race, turn == 1 ? "leftCar" : "rightCar"), player);
                // the player comes home first in turn 1, the opponent in turn 2
                Car first = turn == 1 ? player : (Car) Phone.get(race, "otherCar");
                // Setting lapCount to maxLaps + 1 ends the turn with that car home.
                first.lapCount = race.maxLaps + 1;
            } else if (state == 4) {
                // Runs past 30 ticks in state 4, as JobsTest waits for time above 30, then 5 moves
                // on twice, and once more when the second press reaches 6.
                for (int i = 0; i <= 30; i++) {
                    race.update();
                }
                race.keyPressed(Canvas.KEY_NUM5);
                states.append(Phone.get(race, "racingState"));
                race.keyPressed(Canvas.KEY_NUM5);
                last = ((Integer) Phone.get(race, "racingState")).intValue();
                states.append(last);
                if (last == 6) {
                    race.keyPressed(Canvas.KEY_NUM5);
                }
            }
        }
        // Turn one runs 0 to 5 and turn two 1 to 7; the player wins only the turn in which it came
        // home first.
        assertEquals("0123451234567", states.toString());
        assertTrue(race.winTurn1);
        assertFalse(race.winTurn2);
        // This test leaves the shared race at its last state, so the Oval is loaded again for the
        // other tests.
        race = load(300001);
        rail = (int[][][]) Phone.get(race, "trackRail");
    }

    @Test
    public void aTrackFileThatFailsGivesTheErrorScreen() throws Exception {
        SlotRacingData broken = new SlotRacingData(Phone.midlet());
        // Track 1 is not one the game can load, so update sets state 99 instead of racing.
        broken.trackID = 1;
        broken.update();
        assertEquals(99, ((Integer) Phone.get(broken, "racingState")).intValue());
    }
}
