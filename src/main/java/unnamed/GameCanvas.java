package unnamed;

import base.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen
 * Handles input, calls game update event,
 * contains logic for dialogs
 */

public class GameCanvas extends Canvas implements Runnable {
	
	public GameMIDlet midlet;
	
	static {
		//preload button frames
		Gfx.loadFrames("/button.png", 14, 12);
	}
	
    /** Current screen state as set by navigate().
     * -1 = idle (initial or paused)
     * 0 = creating the pending scene and setting current display,
     * 1 = normal
     * 2 = stopping and changing to scene index
     * 3 = intro screen
     */
	private byte state = -1;
	
	/** Scene to create, applied when state = 0 */
	private byte pendingState;
	
	/** Scene requested while another one was active, applied when state = 2 */
	private byte pendingArg;
	
	
	
	/** Current keypress state.
	 * Independent of actual Canvas input handling.
	 * 0 = none, 1 = up, 2 = down, 4 = left, 8 = right, 16 = select,
	 * 32 = left soft key, 64 = right soft key, other values are raw key codes.
	 */
	public int keyState;
	
	public int lastKey;
	
	/** Object which contains current screen and handles input mapping */
	public Screen scene;
	private Image buffer;
	public Graphics bufferGraphics;
	public static int screenWidth;
	public static int screenHeight;
	/* used for text blink */
	private static int blinkCounter;

	private Component dialogs;	
	private boolean running;
	
	/* When set, the next pointer press handled by a dialog
	 * is not turned into a left soft key press */
	public boolean suppressClick;
	
	private SplashScreen introScene;

	private boolean paused = false;
	private Component pauseDialog;
	
	
	private byte softKeyLeft;
	private byte softKeyRight;
	
	/**
	 * Screen size is read only by the first canvas, and later canvases reuse the static values.
	 * The thread starts last, so run() can begin before the caller has finished with this object.
	 */
	public GameCanvas (GameMIDlet frontend) {
		setFullScreenMode(true);
		midlet = frontend;
		if (screenWidth == 0) screenWidth = getWidth();
		if (screenHeight == 0) screenHeight = getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(Gfx.font);
		new Thread(this).start();
	}
	/**
	 * shows the given dialog component
	 * @param c
	 */
	public final void pushComponent(Component c) {
		// The first dialog becomes the root and later ones stack on top of it. The soft keys
		// always follow the newest dialog.
		if (dialogs == null) dialogs = c;
		else dialogs.addOverlay(c);
		resetKeys();
		clearSoftKeys();
		setSoftKeys(c.selectKey, c.cancelKey);
	}
	public final void closeAllComponents(){
		while(dialogs != null){
			popComponent();
		}
	}
	/**
	 * Walks the overlay chain to the top dialog, keeping its parent in cl and marking each lower
	 * dialog dirty. With no parent the root is dropped and the scene redrawn; otherwise the parent
	 * becomes the top and its soft keys return.
	 */
	public final void popComponent(){
		if(dialogs != null){
			Component cl = null;
			Component cc = dialogs;
			while(cc.overlay != null){
				cl = cc;
				cc.markDirty();
				cc = cc.overlay;
			}
			resetKeys();
			clearSoftKeys();
			if(cl == null){
				dialogs = null;
				scene.restoreSoftKeys();
			}else{
				cl.overlay = null;
				setSoftKeys(cl.selectKey, cl.cancelKey);
			}
		}
	}
	public static int getScreenWidth() {
		return screenWidth;
	}
	public static int getScreenHeight() {
		return screenHeight;
	}
	
	
	public final void exit() {
		running = false;
	}
	/**Instructs screen to change current state (scene).*/
	public final void navigate(byte scene) {
		//if a scene is currently active, it is closed first
		//and the new scene is requested afterwards
		if (state == 1) {
			// An active scene is first shown by run() in state 2. run() then calls back here with
			// state no longer 1, which gives state 0 and pendingState set to the stored argument.
			state = 2;
			pendingArg = scene;
		} else {
			state = 0;
			pendingState = scene;
		}
	}

	/**
	 * Frame loop of about 20 ms. Exceptions are shown in a dialog and the loop keeps going; only
	 * exit() ends it and closes the MIDlet.
	 */
	public final void run() {
		long lastTime = System.currentTimeMillis();
		running = true;
		while (running) {
			try {
				long elapsed;
				if(paused){
					repaint();
				} else if (state == 1) {
					if (dialogs != null) {
						dialogs.dispatchKey(keyState);
					} else {
						scene.keyPressed(keyState);
					}
					flushGraphics();
				} else if(state == 3) {//show splash
					introScene.keyPressed(keyState);
					flushGraphics();
				} else if (state == 0)	{
					// Any other pendingState leaves state at 0, so the next frame repeats this
					// switch.
					switch (pendingState){
					case -1:
						introScene = new SplashScreen(this);
						state = 3;
						break;	
					case 1:
						scene = new TitleScreen();
						scene.setOwner(this);
						scene.restoreSoftKeys();
						state = 1;
						break;
					case 4:
						scene = new GameScreen();
						scene.setOwner(this);
						scene.restoreSoftKeys();
						state = 1;
						break;
					}
					// Showing the canvas again would send hide and show notifications, which pause.
					if (GameMIDlet.display.getCurrent() != this) GameMIDlet.display.setCurrent(this);
				} else if (state == 2) {
					// change to scene (hide current and show new scene)
					clearSoftKeys();
					// The scene is cleared before navigate so the new scene is built in state
					// 0.
					scene.release();
					scene = null;
					navigate(pendingArg);
					keyState = 0;
				}
				// For example, 7 ms of work sleeps 13 ms; an overlong frame still sleeps 2 ms.
				if ((elapsed = System.currentTimeMillis() - lastTime) < 20) {
					Thread.sleep(20 - elapsed);
				} else {
					Thread.sleep(2);
				}
				lastTime =System.currentTimeMillis(); 
			} catch (Exception e) {
				e.printStackTrace();
				// show exception details
				DialogLoop.runDialog(e.getMessage() + " " + e.toString(), 5, (byte) 0, (byte) 0, this, false);
			}
		}
		midlet.notifyDestroyed();
	}

	public final void resetKeys() {
		keyState = lastKey = 0;
	}
	/**Event handler: any button handler.
	 *
	 * @param key keycode, usually from scancode
	 */
	public final void keyPressed(int key) {
		// While paused, any key only dismisses the pause and is not passed on.
		if(paused) {
			state = 1;
			scene.resume();
			paused = false;
			pauseDialog = null;
			return;
		}
		lastKey = key;
		if (key == 0) {
			keyState = 0;
			return;
		}
		if (key == KEY_NUM2) {
			keyState = 1;
			return;
		}
		if (key == KEY_NUM8) {
			keyState = 2;
			return;
		}
		if (key == KEY_NUM4) {
			keyState = 4;
			return;
		}
		if (key == KEY_NUM6) {
			keyState = 8;
			return;
		}
		if (key == KEY_NUM5) {
			keyState = 16;
			return;
		}
		// Soft keys report different codes on different devices, so several codes map to each soft
		// key.
		if (key == -21 || key == 21 || key == -6) {
			keyState = 32;
			return;
		}
		if (key == -22 || key == 22 || key == -7) {
			keyState = 64;
			return;
		}
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key.
			key = getGameAction(key);
		} catch  (Exception e) { // invalid key code
			keyState = key; // keep the raw key code
			return;
		}
		if (key == Canvas.UP) {
			keyState = 1;
			return;
		}
		if (key == Canvas.DOWN) {
			keyState = 2;
			return;
		}
		if (key == Canvas.LEFT) {
			keyState = 4;
			return;
		}
		if (key == Canvas.RIGHT) {
			keyState = 8;
			return;
		}
		if (key == Canvas.FIRE) {
			keyState = 16;
			return;
		}
		// Unmapped keys keep their raw code in keyState.
		keyState = lastKey;
	}
	public final void pointerPressed(int x, int y) {
		// The bottom 60 px corners act as the left and right soft keys before any dialog or scene
		// sees the press.
		if (x < 60 && y > screenHeight - 60) {
			keyState = 32;
			return;
		}
		if (x > screenWidth - 60 && y > screenHeight - 60) {
			keyState = 64;
			return;
		}
		if (dialogs != null && dialogs.dispatchPointer(x, y)) {
			// suppressClick swallows one click only and is then cleared.
			if (suppressClick) {
				suppressClick = false;
			} else {
				keyState = 32;
			}
			return;
		}
		if (scene == null || scene.pointerPressed(x, y)) {
			return;
		}
		// The left and right columns use fixed pixel bounds, whatever the screen width.
		if (x <= 80) {
			keyState = 4;
			return;
		}
		if (x >= 160) {
			keyState = 8;
			return;
		}
		if (y <= screenHeight / 3) {
			keyState = 1;
			return;
		}
		// This parses as (screenHeight / 3) << 1; at height 320 that gives up for y <= 106 and
		// down for y >= 212.
		if (y >= screenHeight / 3 << 1) {
			keyState = 2;
			return;
		}
		keyState = 16;
	}
	public final void pointerReleased(int x, int y) {
		keyState = lastKey = 0;
	}
	public final void keyReleased(int keyCode) {
		keyState = lastKey = 0;
	}
	/**
	 * Sets the soft keys whose labels are drawn on screen
	 * @param left
	 * @param right
	 */
	public final void setSoftKeys(byte left, byte right) {
		softKeyLeft = left;
		softKeyRight = right;
	}
	public final void clearSoftKeys() {
		softKeyLeft = softKeyRight = -1;
	}
	public static void resetBlink() {
		blinkCounter = 0;
	}
	/**
	 * The counter runs 1 to 16 and returns false for 1 to 8 and true for 9 to 16, so the text is
	 * visible half of each 16-tick cycle.
	 */
	public static boolean tickBlink() {
		if (++blinkCounter > 8) {
			if (blinkCounter == 16) blinkCounter = 0;
			return true;
		}
		return false;
	}
	public final void showNotify() {
		// Paused makes run() only repaint and makes paint() draw the pause dialog.
		if (scene != null) paused = true;
	}
	public final void hideNotify() {
		// gm2010 being locked skips building the pause dialog.
		if(gm2010.zz())
			return;
		if(scene != null) {
			// State -1 stops run() from updating the scene while hidden.
			state = -1;
			scene.pause();
			DialogBox box = new DialogBox(this);
			box.setSize(176, 320);
			box.layoutText("游戏已暂停,按任意键返回游戏", 2);
			// Centres the 176 px box; at width 240 it gives x = (240 - 176) >> 1 = 32.
			box.setPosition((getScreenWidth() - 176) >> 1, (getScreenHeight() - box.height) >> 1);
			box.setSoftKeys(softKeyLeft, softKeyRight);
			pauseDialog = box;
			paused = false;
			resetKeys();
		}
	}
	/**
	 * 
	 * @param text
	 * @param speed delay in milliseconds between two typed characters
	 */
	public final void scrollText(String text, long speed) {
		TextLines result = Gfx.wrapText(text, screenWidth - 10);
		String[] scene = new String[result.size];
		result.copyTo(scene);
		int height = Gfx.fontHeight + 1;
		// For example, a font height of 15 gives a line height of 16 and 320 / 17 = 18 lines per
		// page. A screen shorter than height + 1 makes count 0 and the next line throws
		// ArithmeticException.
		int count = screenHeight / (height + 1);
		// Rounds up, so 40 lines at 18 per page give 3 pages. Empty text gives 0 pages and returns
		// at once.
		int chunks = scene.length / count + (scene.length % count != 0 ? 1 : 0);
		String[] scene_parts = null;
		for(int i = 0; i < chunks;i++) {
			int begin = i * count;
			// end is the number of lines on this page; the last page of 40 lines holds 40 - 36 =
			// 4.
			int end = begin + count < scene.length ? count: scene.length - begin;
			scene_parts = new String[end]; 
			System.arraycopy(scene, begin, scene_parts, 0, end);
			int line = 0;
			int chars = 0;
			int lastLine = scene_parts.length - 1;
			int brk = ((screenHeight - height * scene_parts.length) >> 1);
			for(;;){
				// clear
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
				int y = brk; //top of the text block
				bufferGraphics.setColor(0xffffff);
				for(int l = 0; l <= line; l++){
					if(l == line) {
						// Centres on the full line width so the line does not shift while it is
						// being typed.
						bufferGraphics.drawString(scene_parts[l].substring(0,chars), (screenWidth - Gfx.font.stringWidth(scene_parts[l])) >> 1, y, Graphics.TOP | Graphics.LEFT);
					} else {
						bufferGraphics.drawString(scene_parts[l], (screenWidth - Gfx.font.stringWidth(scene_parts[l])) >> 1, y, Graphics.TOP | Graphics.LEFT);
					}
					y += height;
				}
				// keyState is updated by the input callbacks while this loop runs.
				if(keyState == 16 || keyState == 32) {
					if (line < lastLine) {
						line = lastLine;
						chars = scene_parts[lastLine].length();
						resetKeys();
					} else {
						resetKeys();
						break;
					}
				} else {
					// Lines before the last roll over to the next line when finished. The last
					// line stops at full length and waits for a key.
					if (line < lastLine) {
						chars++;
						if(chars >= scene_parts[line].length()) {
							line++;
							chars = 0;
						} 
					} else
						if(chars < scene_parts[line].length())
							chars++;
					flushGraphics();
					try {
						Thread.sleep(speed);
					} catch(Exception e) {
					}
				}
			}
		}
	}
	/**Static text width using game font.
	 *
	 * @param s
	 * @return pixel length of a string drawn using text font
	 */
	public static int textWidth(String s) {
		return Gfx.font.stringWidth(s);
	}
	public final void flushGraphics() {
		// Dialogs are drawn over the scene already in the buffer. The clip is then reset so the
		// soft key labels are not cut by a dialog's clip.
		if (dialogs != null) dialogs.paint(bufferGraphics);
		
		//restore clipping
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		
		//soft keys
		//do not show soft keys while the splash is shown or a scene is being created
		if (state != 3 && state != 0) {
			// Left soft key 4 shows the menu label; any other value shows the confirm label.
			if (softKeyLeft != -1 && Settings.showLeftSoftKey)
				Gfx.drawOutlinedText(softKeyLeft == 4 ? "菜单" : "确定", 1, screenHeight - 1, -1, 0, Graphics.BOTTOM | Graphics.LEFT, bufferGraphics);
			if (softKeyRight != -1)
				Gfx.drawOutlinedText("返回",  screenWidth - 1, screenHeight - 1, -1, 0, Graphics.BOTTOM | Graphics.RIGHT, bufferGraphics);
		}
		repaint();
		// Waits until the buffer has reached the screen before returning.
		serviceRepaints();
	}
	public final void paint(Graphics g) {
		// While paused, the pause dialog is drawn on black straight to the screen and the buffer
		// is not used.
		if(paused) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if(pauseDialog != null) {
				g.setFont(Gfx.font);
				pauseDialog.paint(g);
			}
		} else 
			g.drawImage(buffer, 0, 0, 0);
	}
}
