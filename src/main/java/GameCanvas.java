/*
 * Runs the game's frame loop on a full-screen canvas. run() requests a repaint roughly every 70 ms
 * until stop() is called, and paint() sends each frame either to the loading sequence or to the
 * GameScreen stage. Key callbacks store key codes in static fields, and paint() hands them on and
 * resets them to the no-key value. Static helpers share one current sound player, a seeded random
 * source, cosine and tangent lookup tables and a 568-byte record buffer. loadTrigTables() must run
 * before cos, sin or sec, and loadRecords() must run before the record readers, the record writers
 * or saveRecords(), or those static arrays are still null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// Key fields hold 268435455 when no key is set
	public static int savedKey;
	/**
	 * Holds the last pressed key across frames and is cleared only on a stage frame after a
	 * release has arrived.
	 */
	public static int keyPress;
	public static int keyRelease;
	/**
	 * Counts stage frames since the last key press.
	 */
	public static int idleFrames;

	private GameScreen stage;
	/**
	 * 0 and 10 start loading, 1, 20 and 2 are loading steps, and a negative value hands each frame
	 * to the stage; drawLoading sets -100 when loading ends.
	 */
	private int state;
	/**
	 * The latest key from keyPressed, passed to savedKey and cleared on each stage frame, so a
	 * press reaches the stage in only one frame.
	 */
	private static int pressedKey;
	private static boolean stopRequested;
	private static boolean hidden;
	/**
	 * Set from paint's argument and nulled when paint returns, so the static drawing helpers only
	 * work while a paint call is running.
	 */
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	private Image titleImage;
	private Image loadingImage;
	private static SoundPlayer currentSound;
	/**
	 * True only when a looping sound started, so resumeSound restarts loops but not one-shot
	 * music.
	 */
	private static boolean soundPending;
	public static int soundVolume = 255;
	private static Random random;
	/**
	 * Both tables have 91 entries, one per whole degree from 0 to 90.
	 */
	private static int[] cosTable;
	private static int[] tanTable;
	private static byte[] recordData;

	public GameCanvas()
	{
		state = 0;
		stage = new GameScreen(this);
		savedKey = 268435455;
		keyPress = 268435455;
		keyRelease = 268435455;
		pressedKey = 268435455;
		idleFrames = 0;
		stopRequested = false;
		// Seeded with the clock, so each session gets a different sequence.
		random = new Random(System.currentTimeMillis());
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}

	public static void stop()
	{
		stopRequested = true;
	}

	/**
	 * repaint() only queues a paint, so the busy-wait with yield keeps each loop at least 70 ms;
	 * an exception ends the loop, and both exits destroy the MIDlet.
	 */
	public final synchronized void run()
	{
		try
		{
			while (!stopRequested)
			{
				long deadline = System.currentTimeMillis() + 70L;
				repaint();
				while (deadline > System.currentTimeMillis())
				{
					Thread.yield();
				}
			}
		}
		catch (Exception ex)
		{
		}
		Gamelet.instance.notifyDestroyed();
	}

	public final void showNotify()
	{
		// directGraphics is not cleared by paint, so it is reset here and rebuilt from the next
		// paint's Graphics.
		graphics = null;
		directGraphics = null;
		hidden = false;
	}

	public final void hideNotify()
	{
		hidden = true;
	}

	public final void keyPressed(int key)
	{
		pressedKey = key;
		keyPress = key;
		idleFrames = 0;
	}

	public final void keyReleased(int key)
	{
		keyRelease = key;
	}

	public final void pointerPressed(int x, int y)
	{
	}

	public final void pointerDragged(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void paint(Graphics gfx)
	{
		if (graphics == null)
		{
			graphics = gfx;
		}
		if (directGraphics == null)
		{
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		// Resets the clip to the full 176x208 screen, which earlier drawing may have narrowed.
		graphics.setClip(0, 0, 176, 208);
		graphics.setFont(smallFont);
		// Keys are cleared on every paused frame, so the key that resumes play (-6) does not reach
		// the stage.
		if (hidden)
		{
			GameScreen.showPaused();
			if (pressedKey == -6)
			{
				resumeSound();
				hidden = false;
			}
			pressedKey = 268435455;
			keyRelease = 268435455;
			keyPress = 268435455;
			return;
		}
		// switchState runs before paint, and savedKey gets this frame's key before pressedKey is
		// cleared.
		if (state < 0)
		{
			stage.switchState();
			savedKey = pressedKey;
			pressedKey = 268435455;
			stage.paint(graphics);
			idleFrames += 1;
			if (keyRelease != 268435455)
			{
				keyRelease = 268435455;
				keyPress = 268435455;
			}
		}
		else
		{
			try
			{
				// A failed loading step is ignored and state stays the same, so the next frame
				// retries that step.
				drawLoading();
			}
			catch (Exception ex)
			{
			}
			pressedKey = 268435455;
		}
		graphics = null;
	}

	/**
	 * Each call redraws the title and moves loading forward by at most one step, so each heavy
	 * load gets its own frame.
	 */
	private void drawLoading()
		throws Exception
	{
		if (titleImage == null)
		{
			// The first image read is the title and the second is the loading graphic, so the read
			// order must follow the resource bank.
			ResourceBank bank = new ResourceBank('l', 0, 0);
			titleImage = bank.readImage();
			loadingImage = bank.readImage();
			bank.close();
		}
		fillScreen(16777215);
		// Draws the title image's left 116-pixel strip at (30,22) and the 61-pixel strip beside it
		// at (5,121).
		drawImageClipped(titleImage, 30, 22, 0, 0, 116, 77);
		drawImageClipped(titleImage, 5, 121, 116, 0, 61, 77);
		switch (state)
		{
			case 0:
			{
				// Gives one frame that shows only the title before resources load.
				state = 10;
				return;
			}
			case 10:
			{
				GameScreen.menuFrame = 5;
				stage.loadResources();
				state = 1;
				return;
			}
			case 1:
			{
				// The graphic slides left 16 pixels a frame: menuFrame 5 draws at x=155, and 0
				// draws at x=75; then menuFrame drops to -1 and state moves to 20.
				graphics.drawImage(loadingImage, 75 + GameScreen.menuFrame * 16, 132, 20);
				GameScreen.menuFrame -= 1;
				if (GameScreen.menuFrame < 0)
				{
					state = 20;
					return;
				}
				break;
			}
			case 20:
			{
				graphics.drawImage(loadingImage, 75, 132, 20);
				stage.loadSounds();
				state = 2;
				return;
			}
			case 2:
			{
				graphics.drawImage(loadingImage, 75, 132, 20);
				GameScreen.cursorFrame += 1;
				if (GameScreen.cursorFrame == 10)
				{
					// The loading images are released before the stage takes over, and state -100
					// sends later frames to the stage.
					titleImage = null;
					loadingImage = null;
					System.gc();
					GameScreen.requestState(7);
					state = -100;
					break;
				}
				break;
			}
		}
	}

	public static void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Clips to the destination rectangle and offsets the image so pixel (srcX,srcY) lands on
	 * (x,y); anchor 20 is TOP|LEFT. Afterwards the clip is the full screen, not the earlier clip.
	 */
	public static void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(0, 0, 176, 208);
	}

	public static void playSound(SoundPlayer sound)
	{
		if (soundVolume == 0)
		{
			return;
		}
		// The current sound stops even if the new one is null, and a sound becomes current only if
		// prepare and playLoop both succeed.
		stopSound();
		try
		{
			if (sound == null)
			{
				return;
			}
			if (sound.prepare() && sound.playLoop())
			{
				currentSound = sound;
				soundPending = true;
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void resumeSound()
	{
		if (soundVolume == 0)
		{
			return;
		}
		if (currentSound == null)
		{
			return;
		}
		if (soundPending)
		{
			// Restarts the looping sound that was playing when the canvas was hidden; playSound
			// stops it first.
			playSound(currentSound);
		}
	}

	public static void playMusic(SoundPlayer sound)
	{
		if (soundVolume == 0)
		{
			return;
		}
		stopSound();
		try
		{
			if (sound == null)
			{
				return;
			}
			// One-shot music leaves soundPending false, because stopSound cleared it.
			if (sound.prepare() && sound.playOnce())
			{
				currentSound = sound;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static void stopSound()
	{
		if (currentSound != null)
		{
			try
			{
				currentSound.stop();
			}
			catch (Exception ex)
			{
			}
			currentSound = null;
		}
		soundPending = false;
	}

	public static void toggleSound(SoundPlayer sound)
	{
		soundVolume = soundVolume != 0 ? 0 : 255;
		if (soundVolume == 0)
		{
			stopSound();
		}
		else if (sound != null)
		{
			playMusic(sound);
		}
	}

	public static int randomRange(int min, int max)
	{
		// Bounds are inclusive: randomRange(3, 5) gives |random| % 3 + 3, which is 3, 4 or 5.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public static int nextRandom()
	{
		return Math.abs(random.nextInt());
	}

	/**
	 * Reads 91 cosine entries for 0 to 90 degrees and 90 tangent entries for 0 to 89; the
	 * 90-degree tangent is set to Integer.MAX_VALUE.
	 */
	public static void loadTrigTables(DataInputStream stream)
		throws Exception
	{
		cosTable = new int[91];
		tanTable = new int[91];
		for (int i = 0; i < 91; i++)
		{
			cosTable[i] = stream.readUnsignedShort();
		}
		for (int i = 0; i < 90; i++)
		{
			tanTable[i] = stream.readUnsignedShort();
		}
		tanTable[90] = Integer.MAX_VALUE;
	}

	/**
	 * For example, -30 becomes 330 and 725 becomes 5.
	 */
	public static int normalizeAngle(int angle)
	{
		while (angle < 0)
		{
			angle += 360;
		}
		return angle % 360;
	}

	/**
	 * Expects 0 to 359 and folds the angle into the 0 to 90 table, so cos(120) is -cosTable[60];
	 * 360 and above return 0.
	 */
	public static int cos(int angle)
	{
		switch (angle / 90)
		{
			case 0:
				return cosTable[angle];

			case 1:
			{
				return -cosTable[180 - angle];
			}
			case 2:
				return -cosTable[angle - 180];

			case 3:
				return cosTable[360 - angle];

		}
		return 0;
	}

	/**
	 * Uses cos(90-a) for the first quadrant, so sin(30) reads cosTable[60] and sin(200) gives
	 * -cosTable[70].
	 */
	public static int sin(int angle)
	{
		switch (angle / 90)
		{
			case 0:
				return cosTable[90 - angle];

			case 1:
				return cosTable[angle - 90];

			case 2:
				return -cosTable[270 - angle];

			case 3:
				return -cosTable[angle - 270];

		}
		return 0;
	}

	/**
	 * Returns 1048576 divided by the signed cosine. When the table gives zero, the result is
	 * ±134217727: quadrant 1 gives (1-(2&2)) = -1, and quadrants 0 and 3 give +1.
	 */
	public static int sec(int angle)
	{
		int value;
		int quadrant;
		value = 0;
		switch (quadrant = angle / 90)
		{
			case 0:
			{
				value = cosTable[angle];
				break;
			}
			case 1:
			{
				value = -cosTable[180 - angle];
				break;
			}
			case 2:
			{
				value = -cosTable[angle - 180];
				break;
			}
			case 3:
			{
				value = cosTable[360 - angle];
				break;
			}
		}
		if (value != 0)
		{
			return 1048576 / value;
		}
		return (1 - (quadrant + 1 & 2)) * 134217727;
	}

	/**
	 * Past the limit it wraps to 0 or stays at limit-1: value 4 with limit 5 gives 0 or 4.
	 */
	public static int wrapIncrement(int value, int limit, boolean wrap)
	{
		if (++value >= limit)
		{
			value = wrap ? 0 : limit - 1;
		}
		return value;
	}

	public static int wrapDecrement(int value, int limit, boolean wrap)
	{
		if (--value < 0)
		{
			value = wrap ? limit - 1 : 0;
		}
		return value;
	}

	/**
	 * The left and top edges are inside and the right and bottom edges are outside.
	 */
	public static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh)
	{
		if (x < rx)
		{
			return false;
		}
		if (y < ry)
		{
			return false;
		}
		if (x >= rx + rw)
		{
			return false;
		}
		if (y >= ry + rh)
		{
			return false;
		}
		return true;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean inRange(int value, int min, int max)
	{
		if (value < min)
		{
			return false;
		}
		if (value > max)
		{
			return false;
		}
		return true;
	}

	/**
	 * Overwrites record 1, which loadRecords creates on first run; any failure leaves the store
	 * unchanged, and the store is always closed.
	 */
	public static void saveRecords()
	{
		RecordStore store = null;
		try
		{
			if ((store = RecordStore.openRecordStore("build_va", true))
				== null)
			{
				return;
			}
			store.setRecord(1, recordData, 0, recordData.length);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	public static void loadRecords()
	{
		RecordStore store = null;
		try
		{
			if ((store = RecordStore.openRecordStore("build_va", true))
				== null)
			{
				return;
			}
			if (store.getNumRecords() == 0)
			{
				// On first run a zeroed 568-byte buffer is added; in a new store the first added
				// record gets ID 1, the ID used by getRecord and setRecord.
				recordData = new byte[568];
				store.addRecord(recordData, 0, 568);
			}
			else
			{
				recordData = store.getRecord(1);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	// Addresses pack the byte offset in the upper bits and the field width in bytes in the low 4 bits
	public static byte readByte(int address)
	{
		int index;
		// Only the offset is used; the width bits are ignored.
		if ((index = address >> 4) < 568)
		{
			return recordData[index];
		}
		return 0;
	}

	/**
	 * stride indexes an array of width-byte fields: address 0x1A2 (offset 26, width 2) with stride
	 * 3 starts at byte 32 and joins bytes 32 and 33. A read past byte 567 is cut short, and a
	 * start past it gives 0.
	 */
	public static int readBits(int address, int stride)
	{
		int result;
		int width;
		int start;
		int pos;
		int k;
		result = 0;
		width = (address & 0xf);
		if ((start = (address >> 4) + stride * width) >= 568)
		{
			return 0;
		}
		// Little-endian read of 'width' bytes
		for (k = 0, pos = start; ((pos < 568) && (k < width)); k++, pos++)
		{
			result |= (0xff & recordData[pos]) << (k << 3);
		}
		return result;
	}

	public static void writeByte(byte value, int address)
	{
		int index;
		if ((index = address >> 4) < 568)
		{
			recordData[index] = value;
		}
	}

	/**
	 * Writes the low width bytes of value least significant first, using the same addressing as
	 * readBits; bytes past the buffer end are dropped.
	 */
	public static void writeBits(int value, int address, int stride)
	{
		int width;
		int start;
		int pos;
		int k;
		width = (address & 0xf);
		if ((start = (address >> 4) + stride * width) >= 568)
		{
			return;
		}
		for (k = 0, pos = start; ((pos < 568) && (k < width)); k++, pos++)
		{
			recordData[pos] = ((byte) (0xff & value));
			value >>= 8;
		}
	}
}
