/*
 * Plays the game end to end through the harness. Each test starts from the menu, places the hero
 * with play(), drives the canvas with key presses, and polls the state that saveGame reports until
 * a condition holds or the time runs out. Because the game's own thread moves the world, checks
 * wait with await or sleep rather than asserting at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game's jobs, played from the menu with the game's own thread. */
public class GameTest extends GameHarness {
    /**
     * Keypad digits stand for the game's actions. 4 and 6 walk, 2 and 8 jump or climb, 5 stabs and
     * 1 works a door. 0 is a key with no action, used to wake the world.
     */
    private static final int LEFT=Canvas.KEY_NUM4, RIGHT=Canvas.KEY_NUM6, UP=Canvas.KEY_NUM2,
            DOWN=Canvas.KEY_NUM8, STAB=Canvas.KEY_NUM5, DOOR=Canvas.KEY_NUM1, IDLE=Canvas.KEY_NUM0;

    /**
     * Presses and releases at once, for actions taken from a single press. Moves that need a held
     * key use hold.
     */
    private static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    private static void type(String keys) {
        // Each char is its own key code: '2' is 50, which equals KEY_NUM2, and '*' and '#' are
        // KEY_STAR and KEY_POUND.
        for (char c:keys.toCharArray()) tap(c);
    }

    @Test
    public void newGameShowsThePlayfieldAndTheFirstKeyStartsTheWorld() throws Exception {
        select(0);
        assertSame(canvas,display.getCurrent());
        // Half a second after New game the hero is still at y 0, because the world waits for the
        // first key. After it he falls to the floor at 48 and the time bonus starts counting down.
        Thread.sleep(500);
        assertEquals(0,state().y);
        tap(IDLE);
        await(() -> state().y==48);
        int bonus=state().timeBonus;
        await(() -> state().timeBonus<bonus);
    }

    @Test
    public void walkingStopsAtWallsAndLeadsToTheNextScreen() throws Exception {
        play(0,24,48,0,false);
        hold(LEFT,() -> state().x==12);
        // The pause checks that x stays 12 after the key is released, so the wall really stops
        // him.
        Thread.sleep(300);
        assertEquals(12,state().x);
        hold(RIGHT,() -> state().screen==1);
    }

    @Test
    public void jumpRisesAndLandsAgain() throws Exception {
        play(1,48,48,0,false);
        // A one-element array lets the lambda keep the smallest y seen. y grows downward, so that
        // is the peak of the jump. The test passes once the peak reached 20 or higher and he is
        // back at 48.
        int[] top={48};
        hold(UP,() -> state().y<48);
        await(() -> (top[0]=Math.min(top[0],state().y))<=20&&state().y==48);
    }

    @Test
    public void laddersClimbUpAndDownBetweenScreensAndHolesDropToTheScreenBelow() throws Exception {
        play(4,72,48,0,false);
        hold(UP,() -> state().screen==3&&state().y<=48);
        hold(DOWN,() -> state().screen==4&&state().y==48);
        // Walking right from x 84 on screen 3 drops through a hole, so he lands on screen 4 at x
        // 96 and y 48.
        play(3,84,48,1,false);
        hold(RIGHT,() -> state().screen==4);
        await(() -> state().y==48&&state().x==96);
    }

    @Test
    public void treasureScoresTenAndTheKeyIsCarried() throws Exception {
        play(1,36,48,1,false);
        hold(RIGHT,() -> state().score==10);
        assertArrayEquals(new byte[] {1,5,4},state().cleared[0]);
        play(6,48,48,1,false);
        hold(RIGHT,() -> state().key);
        assertArrayEquals(new byte[] {6,5,5},state().cleared[0]);
    }

    @Test
    public void theKeyOpensTheDoorBesideTheHero() throws Exception {
        play(10,48,48,1,false);
        // Without the key, the door key does nothing. He still cannot get past x 48, and no
        // cleared entry appears.
        canvas.keyPressed(DOOR);
        Thread.sleep(300);
        canvas.keyPressed(RIGHT);
        Thread.sleep(300);
        canvas.keyReleased(RIGHT);
        assertEquals(48,state().x);
        assertEquals(0,state().cleared.length);
        play(10,48,48,1,true);
        hold(DOOR,() -> !state().key);
        // Opening the door with the key adds three cleared entries at once.
        assertEquals(3,state().cleared.length);
        hold(RIGHT,() -> state().x>72);
    }

    @Test
    public void aStabKillsAHobgoblinOnTheRightAndASpiderOnTheLeft() throws Exception {
        // Each monster is seven bytes. Here a hobgoblin stands at x 62 on his right, and below a
        // spider stands at 33,60 on his left. Health staying 5 shows each one died before it could
        // touch him.
        play(2,48,48,1,false,0,62,48,0,0,1,0);
        hold(STAB,() -> state().monsters.length==0);
        assertEquals(5,state().health);
        play(5,60,48,0,false,1,33,60,0,0,1,0);
        hold(STAB,() -> state().monsters.length==0);
        assertEquals(5,state().health);
    }

    @Test
    public void touchingAMonsterCostsHealthAndKnocksTheHeroBack() throws Exception {
        // A hobgoblin at 58 touches him at 48. That costs one health and throws him back to x 20.
        play(2,48,48,1,false,0,58,48,0,0,1,0);
        tap(IDLE);
        await(() -> state().x==20);
        assertEquals(4,state().health);
    }

    @Test
    public void aTrapTakesHealthAndAHeartGivesItBack() throws Exception {
        play(7,48,48,0,false);
        tap(IDLE);
        await(() -> state().health<5||state().lives<5);
        // health is what play() hands over. Starting at 2 beside the heart at x 72, he ends at
        // full health 5.
        health=2;
        play(7,72,48,0,false);
        tap(IDLE);
        await(() -> state().health==5);
    }

    @Test
    public void losingAllHealthCostsALifeAndPutsTheHeroWhereHeEnteredTheScreen() throws Exception {
        play(7,60,48,0,false);
        hold(LEFT,() -> state().lives==4);
        // He is put back at x 60, the entry point play() wrote, with health refilled.
        assertEquals(60,state().x);
        assertEquals(5,state().health);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndTheMenuComesBack() throws Exception {
        health=1;
        lives=1;
        play(7,48,48,0,false);
        tap(IDLE);
        await(() -> state().lives==0);
        // Once the last life is gone, Options leaves paused false, because commandAction toggles
        // it only while allowOptionsButton agrees.
        midlet.commandAction(midlet.options,canvas);
        assertFalse(canvas.paused);
        await(() -> display.getCurrent()==midlet.menu);
    }

    @Test
    public void climbingOutOfTheLastScreenAddsTheTimeBonusAndEndsTheGame() throws Exception {
        play(18,60,12,0,false);
        hold(UP,() -> state().score>0);
        // The score was 0, so after leaving screen 18 it equals the time bonus.
        assertEquals(state().timeBonus,state().score);
        await(() -> {
            // Each poll taps a key, so whatever the end of the game waits on gets a press, until
            // the menu is back.
            tap(IDLE);
            return display.getCurrent()==midlet.menu;
        });
    }

    @Test
    public void optionsPausesTheGameForTheCheatCodesAndResumesIt() throws Exception {
        health=2;
        play(1,48,48,0,false);
        tap(IDLE);
        midlet.commandAction(midlet.options,canvas);
        assertTrue(canvas.paused);
        Thread.sleep(300);
        // Two readings 300 ms apart match, so the clock is stopped while paused.
        int bonus=state().timeBonus;
        Thread.sleep(300);
        assertEquals(bonus,state().timeBonus);
        // This sequence is typed while paused. The asserts below check its effect: 9 lives, 5
        // health, the key, and screen 18.
        type("2222*5*#*#82019*#5014957");
        State s=state();
        assertEquals(9,s.lives);
        assertEquals(5,s.health);
        assertTrue(s.key);
        assertEquals(18,s.screen);
        midlet.commandAction(midlet.options,canvas);
        assertFalse(canvas.paused);
        // After resuming, holding DOWN moves him below y 12, so the world runs again.
        hold(DOWN,() -> state().y>12);
    }

    @Test
    public void saveAndContinueBringTheGameBack() throws Exception {
        // Continue before anything is saved leaves the menu shown.
        select(1);
        assertSame(midlet.menu,display.getCurrent());
        play(1,36,48,1,false);
        hold(RIGHT,() -> state().score==10);
        // Pausing before saving keeps the state still, so the saved bytes and the snapshot taken
        // next match.
        midlet.commandAction(midlet.options,canvas);
        Thread.sleep(300);
        midlet.commandAction(midlet.save,canvas);
        byte[] saved=canvas.saveGame(null);
        menu();
        // A New game in between replaces the canvas's state, so equal bytes after Continue must
        // come from the record store.
        select(0);
        menu();
        select(1);
        assertSame(canvas,display.getCurrent());
        assertFalse(canvas.paused);
        assertArrayEquals(saved,canvas.saveGame(null));
        hold(RIGHT,() -> state().x>=64);
        assertEquals(10,state().score);
    }

    @Test
    public void loadSoundReadsALengthPrefixedResource() {
        // The resource's bytes come back after their length prefix, and a missing resource gives
        // null.
        assertArrayEquals(new byte[] {7,9},canvas.loadSound("/sound.bin"));
        assertNull(canvas.loadSound("/missing.mid"));
    }
}
