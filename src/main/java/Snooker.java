/*
 * A MIDlet that builds the game's screens and routes menu commands between them. The constructor
 * creates the canvas, a help form and an animation speed list, attaches their commands and
 * listeners, then shows the canvas. commandAction runs under the MIDlet's lock and does three
 * things: it switches the displayed screen, sets the canvas delay from the list choice, and starts
 * or ends a game. destroyApp takes the same lock to stop the canvas thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Snooker extends MIDlet implements CommandListener {

	private SnookerCanvas canvas;
	private Command quitCommand;
	private Command startCommand;
	private Command animationCommand;
	private Command helpCommand;
	private Command backCommand;
	private List speedList;
	private Form helpForm = null;
	private Display display;
	private static final String helpText="UP,DOWN arrow keys change strike force. OK/FIRE button triggers the strike. Use LEFT,RIGHT arrow keys to make fine adjustments to the strike angle and ANY_OTHER_KEY for quick adjustments of the same";
	

	public Snooker() {
		canvas = new SnookerCanvas(this);
		quitCommand = new Command("Quit", Command.SCREEN, 2);
		startCommand = new Command("Start", Command.SCREEN, 1);
		animationCommand = new Command("Animation", Command.SCREEN, 3);
		backCommand = new Command("Back", Command.SCREEN, 1);
		helpCommand = new Command("Help", Command.SCREEN, 4);
		helpForm = new Form("Help");
		helpForm.append(helpText);

		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
		canvas.addCommand(quitCommand);
		canvas.addCommand(startCommand);
		canvas.addCommand(animationCommand);
		canvas.addCommand(helpCommand);
		canvas.setCommandListener(this);

		String items[] = { "Slow", "Medium", "Fast" };
		speedList = new List("Animation", javax.microedition.lcdui.Choice.IMPLICIT, items, null);
		speedList.setCommandListener(this);
		// Delay 15 matches the "Fast" entry preselected on the next line; setting the selection in
		// code does not fire SELECT_COMMAND, so the delay is set here.
		canvas.delay=15;
		speedList.setSelectedIndex(2, true);
		
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void startApp() { }

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		synchronized (this) {
			// Joins the canvas thread only when bAppThread is true, clearing the flag first; any
			// exception from join is swallowed.
			if (canvas.bAppThread) {
				canvas.bAppThread = false;
				try {
					canvas.thread.join();
				} catch (Exception e) { /* ignore */
				}
			}
		}
	}

	public void commandAction(Command c, Displayable s) {
		synchronized (this) {
			if (c == List.SELECT_COMMAND) {
				// Index 0 gives delay 100, index 1 gives 50, and anything else gives 15; the
				// canvas is then shown again.
				switch (speedList.getSelectedIndex()) {
				case 0:
					canvas.delay = 100;
					break;
				case 1:
					canvas.delay = 50;
					break;
				default:
					canvas.delay = 15;
				}
				display.setCurrent(canvas);
			} else if (c == startCommand && canvas.bGameStarted == false) {
				canvas.newGame();
				canvas.removeCommand(startCommand);
			} else if (c == quitCommand) {
				// Quit with no game running exits the MIDlet; during a game it only ends the game.
				if (canvas.bGameStarted == false) {
					this.destroyApp(false);
					this.notifyDestroyed();
				} else {
					canvas.bGameStarted = false;
					canvas.addCommand(startCommand);
				}
			} 
			else if (c ==animationCommand) {
				display.setCurrent(speedList);
			} 
			else if (c ==helpCommand) {
				display.setCurrent(helpForm);
			}
			else if(c==backCommand){
				display.setCurrent(canvas);
			}
			
		}
	}
}
