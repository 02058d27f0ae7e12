import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in-process, and plays it through the
 * emulator's display: commands, keys, and bounded waits on the canvas's state.
 */
public class SnookerTest {

	private Snooker midlet;
	private DisplayAccess display;
	private SnookerCanvas canvas;

	@Before
	public void launch() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Snooker" });
		midlet = (Snooker) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = shown(SnookerCanvas.class);
	}

	@After
	public void quit() {
		if (canvas.bGameStarted) {
			display.commandAction(command("Quit"), canvas);
		}
		if (canvas.bAppThread) {
			display.commandAction(command("Quit"), canvas);
		}
	}

	@Test
	public void launchShowsTitleScreenAndCommands() {
		assertTrue(canvas.thread.isAlive());
		assertFalse(canvas.bGameStarted);
		assertEquals(SnookerCanvas.STATE_IDLE, canvas.gameState);
		assertEquals("[Start, Quit, Animation, Help]", labels().toString());
	}

	@Test
	public void helpShowsHelpTextAndBackReturns() throws Exception {
		display.commandAction(command("Help"), canvas);
		Form help = shown(Form.class);
		assertEquals("Help", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().startsWith("UP,DOWN arrow keys change strike force."));
		display.commandAction(command("Back"), help);
		assertSame(canvas, shown(SnookerCanvas.class));
	}

	@Test
	public void animationListSetsReplayDelay() throws Exception {
		int[] delays = { 100, 50, 15 };
		for (int i = 0; i < delays.length; i++) {
			display.commandAction(command("Animation"), canvas);
			List speeds = shown(List.class);
			speeds.setSelectedIndex(i, true);
			display.commandAction(List.SELECT_COMMAND, speeds);
			assertEquals(delays[i], canvas.delay);
			assertSame(canvas, shown(SnookerCanvas.class));
		}
	}

	@Test
	public void startLaysTheRack() throws Exception {
		start();
		assertEquals("70,30", at(canvas.cueBall));
		assertEquals("50,30", at(canvas.whiteBall));
		assertEquals("10,30", at(canvas.blackBall));
		assertEquals("32,30", at(canvas.redBall1));
		assertEquals("26,24", at(canvas.redBall2));
		assertEquals("26,36", at(canvas.redBall3));
		assertEquals("[Quit, Animation, Help]", labels().toString());
		assertEquals(180, canvas.aimAngle);
		assertEquals(65, canvas.shotPower);
		assertEquals(0, canvas.score);
		assertTrue(canvas.stripedTurn);
	}

	@Test
	public void keysAimAndSetPower() throws Exception {
		start();
		hold(Canvas.LEFT, () -> canvas.aimAngle > 180);
		hold(Canvas.RIGHT, () -> canvas.aimAngle < 180);
		// The last of LEFT/RIGHT was RIGHT, so a key with no game action turns the aim by -15.
		long angle = canvas.aimAngle;
		hold(Canvas.KEY_NUM0, () -> canvas.aimAngle <= angle - 15);
		assertEquals(0, (angle - canvas.aimAngle) % 15);

		hold(Canvas.UP, () -> canvas.shotPower == 100);
		assertEquals(100, canvas.shotPower);
		hold(Canvas.DOWN, () -> canvas.shotPower == 10);
		assertEquals(10, canvas.shotPower);
	}

	@Test
	public void fireFromTheRackIsAFoulOnWhite() throws Exception {
		start();
		shoot(SnookerCanvas.STATE_AIM);
		assertTrue(canvas.animFrames > 0);
		assertEquals(canvas.animFrames, canvas.animFrame);
		assertEquals(SnookerCanvas.CONTACT_BW, canvas.firstContact);
		assertEquals(-4, canvas.score);
	}

	@Test
	public void quitEndsTheGameThenTheMidlet() throws Exception {
		start();
		display.commandAction(command("Quit"), canvas);
		assertFalse(canvas.bGameStarted);
		assertTrue(labels().contains("Start"));

		Thread loop = canvas.thread, aim = canvas.inputThread;
		display.commandAction(command("Quit"), canvas);
		loop.join(5000);
		aim.join(5000);
		assertFalse(loop.isAlive());
		assertFalse(aim.isAlive());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pottingRedThenWhiteScoresAndRespotsClear() throws Exception {
		start();
		// A red cut into the bottom middle pocket on a red turn: +1, and the next turn is B/W.
		put(canvas.whiteBall, 80, 45);
		cutIntoBottomPocket(canvas.redBall1, SnookerCanvas.STATE_AIM);
		assertEquals(1, canvas.score);
		assertFalse(canvas.stripedTurn);
		assertEquals("80,45", at(canvas.whiteBall));

		// White potted on the B/W turn: +4, put back beside its spot, clear of the red at 53,30.
		put(canvas.redBall1, 53, 30);
		cutIntoBottomPocket(canvas.whiteBall, SnookerCanvas.STATE_AIM);
		assertEquals(5, canvas.score);
		assertEquals("48,30", at(canvas.whiteBall));
		assertTrue(canvas.stripedTurn);
	}

	@Test
	public void fouledCueBallAndMissesCost() throws Exception {
		start();
		// The cue ball potted alone in the bottom middle pocket: -4, back at 70,30.
		put(canvas.cueBall, 50, 45);
		canvas.aimAngle = 270;
		canvas.shotPower = 40;
		shoot(SnookerCanvas.STATE_AIM);
		assertEquals(-4, canvas.score);
		assertEquals("70,30", at(canvas.cueBall));

		// Two shots in a row that touch and pot nothing: -1.
		canvas.aimAngle = 90;
		canvas.shotPower = 10;
		shoot(SnookerCanvas.STATE_AIM);
		assertEquals(-4, canvas.score);
		shoot(SnookerCanvas.STATE_AIM);
		assertEquals(-5, canvas.score);
	}

	@Test
	public void pottingTheLastBallEndsTheGame() throws Exception {
		start();
		put(canvas.redBall1, -10, -10);
		put(canvas.redBall2, -10, -10);
		put(canvas.redBall3, -10, -10);
		put(canvas.blackBall, -10, -10);
		canvas.stripedTurn = false;
		cutIntoBottomPocket(canvas.whiteBall, SnookerCanvas.STATE_IDLE);
		assertEquals(4, canvas.score);
		assertTrue(canvas.whiteBall.posX < 0);
	}

	private void start() throws Exception {
		display.commandAction(command("Start"), canvas);
		waitFor(() -> canvas.gameState == SnookerCanvas.STATE_AIM);
	}

	/**
	 * Puts the ball at 50,45 and the cue ball at 40,30, and cuts the ball into the bottom middle
	 * pocket; the cue ball glances off and stays on the table.
	 */
	private void cutIntoBottomPocket(SnookerCanvas.Ball ball, byte endState) throws Exception {
		put(ball, 50, 45);
		put(canvas.cueBall, 40, 30);
		canvas.aimAngle = 310;
		canvas.shotPower = 40;
		shoot(endState);
	}

	/** Presses FIRE, waits for the shot to leave aiming, and then for the given state. */
	private void shoot(byte endState) throws Exception {
		int fire = canvas.getKeyCode(Canvas.FIRE);
		display.keyPressed(fire);
		waitFor(() -> canvas.gameState != SnookerCanvas.STATE_AIM);
		display.keyReleased(fire);
		waitFor(() -> canvas.gameState == endState);
	}

	/**
	 * Holds a game action's key, or a plain key code, until the condition holds and for four more
	 * polls of the aim thread, so that a key that should stop at a limit would be seen to pass it.
	 */
	private void hold(int key, BooleanSupplier until) throws Exception {
		int code = key <= Canvas.GAME_D ? canvas.getKeyCode(key) : key;
		display.keyPressed(code);
		waitFor(until);
		Thread.sleep(200);
		display.keyReleased(code);
		waitFor(() -> canvas.keyAction == SnookerCanvas.NO_KEY_ACTION);
	}

	private void put(SnookerCanvas.Ball ball, int x, int y) {
		ball.posX = SnookerCanvas.toFixed(x);
		ball.posY = SnookerCanvas.toFixed(y);
	}

	private static String at(SnookerCanvas.Ball ball) {
		return SnookerCanvas.toPixels(ball.posX) + "," + SnookerCanvas.toPixels(ball.posY);
	}

	/** Waits until the display shows a screen of the given type, and returns it. */
	private <T> T shown(Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(display.getCurrent()) && display.getCurrentUI() != null);
		return type.cast(display.getCurrent());
	}

	private Command command(String label) {
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				return command;
			}
		}
		return null;
	}

	private ArrayList<String> labels() {
		ArrayList<String> labels = new ArrayList<String>();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) ui).getCommand().getLabel());
		}
		return labels;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
