/*
 * Checks the opening of the real game through Phone: the sound prompt, the title, the main menu's
 * five items, help paging and the paused screen. Each of these tests starts the game afresh and
 * reads menu and canvas fields by reflection. The last test needs no emulator: it feeds a TextList
 * the layout MakeResources.text writes, split across two streams.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void loadsThenAsksForSoundThenShowsTitleAndMenu() throws Exception {
        Phone.start(false);
        // LEFT_SOFT answers the prompt with sound on: state 0 and volume 255.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.state());
        assertEquals(255, Phone.get("GameCanvas", "soundVolume"));
        Phone.frames(40);
        byte[] decorations = (byte[]) Phone.get(Phone.get(Phone.get(Phone.game, "canvas"), "stage"), "slotItem");
        // After 40 frames at least one of the four slots holds an item, a value of 0 or more.
        assertTrue(decorations[0] >= 0 || decorations[1] >= 0 || decorations[2] >= 0 || decorations[3] >= 0);
        Phone.press('7');
        assertEquals(2, Phone.state());
    }

    @Test
    public void mainMenuCyclesAndOpensEachItem() throws Exception {
        Phone.toMainMenu();
        Object stage = Phone.get(Phone.get(Phone.game, "canvas"), "stage");
        // LEFT from item 0 wraps to 4 and RIGHT wraps back to 0.
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.get(stage, "selected"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(stage, "selected"));
        Phone.press(Phone.SELECT);
        assertEquals(52, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.state());
        Phone.press(Phone.RIGHT);
        // '5' acts as SELECT, opening item 1 in state 64.
        Phone.press('5');
        assertEquals(64, Phone.state());
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        // Item 3 toggles sound: toMainMenu turned it off, the first SELECT turns it on and the
        // second off again.
        assertEquals(255, Phone.get("GameCanvas", "soundVolume"));
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.get("GameCanvas", "soundVolume"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Object game = Phone.game;
        // tap, not press, because press waits on the Display and canvas of the game that is
        // exiting.
        Phone.tap(Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpTurnsPagesAndStopsAtTheEnds() throws Exception {
        Phone.toMainMenu();
        Object stage = Phone.get(Phone.get(Phone.game, "canvas"), "stage");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(4, Phone.state());
        int pages = (Integer) Phone.get(stage, "pageCount");
        assertTrue(pages > 1);
        // LEFT on the first page stays at 0; one RIGHT per page, one more than needed, stops at
        // the last page, pages - 1.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get(stage, "topLine"));
        for (int page = 1; page <= pages; page++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(pages - 1, Phone.get(stage, "topLine"));
        Phone.press(Phone.LEFT);
        assertEquals(pages - 2, Phone.get(stage, "topLine"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.state());
    }

    @Test
    public void pauseShowsThePausedScreenUntilResumed() throws Exception {
        Phone.toMainMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.frames(3);
        // While paused, pixel (2, 60) is black and SELECT leaves it so; LEFT_SOFT resumes drawing.
        assertEquals(0, Phone.pixel(2, 60));
        Phone.press(Phone.SELECT);
        assertEquals(0, Phone.pixel(2, 60));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.pixel(2, 60) != 0);
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.frames(3);
        // After a second pause, startApp alone brings the drawing back in state 2.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.frames(3);
        assertTrue(Phone.pixel(2, 60) != 0);
        assertEquals(2, Phone.state());
    }

    @Test
    public void textListReadsTextThatArrivesInPieces() throws Exception {
        byte[] text = "第一行second".getBytes("UTF-8");
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeShort(2);
        out.writeByte(3);
        out.writeByte(6);
        out.writeInt(text.length);
        // The first stream carries only four text bytes, splitting the second three-byte
        // character, so TextList must read the whole byte count across both streams.
        out.write(text, 0, 4);
        TextList list = new TextList(new DataInputStream(new SequenceInputStream(
            new ByteArrayInputStream(head.toByteArray()), new ByteArrayInputStream(text, 4, text.length - 4))));
        assertEquals("第一行", list.getLine(0));
        assertEquals("second", list.getLine(1));
    }
}
