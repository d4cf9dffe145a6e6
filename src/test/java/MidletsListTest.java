/*
 * Tests the MidletsList MIDlet end to end: each test writes J2MEST slot files under a fresh
 * temporary home, starts the MIDlet through Headless, then reads back its main form. The
 * constructor must set user.home before start() runs, so that the emulator finds these files.
 * screen() and the ticker check both go through display(), which waits for the titled form to
 * become current.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Starts MidletsList in MicroEmulator's Headless host on J2MEST files written under a temporary user.home
public class MidletsListTest {
    /**
     * Root of the emulated file system under the temporary home; every j2mest path is relative to
     * it.
     */
    File root;

    // A J2MEST of size bytes: 30 slots of 708 bytes, slot i used and named names[i-1] unless that is null
    void j2mest(String path, int size, String... names) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                // Byte 1 of a slot marks it used; a null name leaves the slot all zero, so j2me1,
                // j2me3 and j2me4 are absent in listsPhoneApplications.
                data[1 + 708 * i] = 1;
                // The name goes at offset 6 + 708 * i, so Jimm in slot 2 starts at byte 1422.
                System.arraycopy(names[i].getBytes(), 0, data, 6 + 708 * i, names[i].length());
            }
        }
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public MidletsListTest() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // JUnit builds a new instance per test, so each test gets its own home.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem");
    }

    // Starts the MIDlet and returns its main form's items, one "label|text" a line
    String start() throws Exception {
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "MidletsList"});
        return screen();
    }

    String screen() throws Exception {
        Form form = (Form) display().getCurrent();
        String screen = "";
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Items that are not StringItems, such as the section headers, give only their label.
            screen += item.getLabel() + (item instanceof StringItem ? "|" + ((StringItem) item).getText() : "") + "\n";
        }
        return screen;
    }

    DisplayAccess display() throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Polls up to 100 times at 50 ms, about 5 seconds, and returns the display even if the
        // wait runs out.
        for (int i = 0; i < 100 && (display.getCurrent() == null || !"Список приложений".equals(display.getCurrent().getTitle())); i++) {
            Thread.sleep(50);
        }
        return display;
    }

    @Test
    public void listsPhoneApplications() throws Exception {
        j2mest("a/mobile/kjava/J2MEST", 30 * 708, "Opera Mini", null, "Jimm", null, null, "GoogleMaps");
        String screen = start();
        assertEquals("Телефон\nj2me0| : Opera Mini\nj2me2| : Jimm    \nj2me5| : GoogleMaps\nКарта\n", screen);
        // Pausing and resuming must rebuild the same screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(screen, screen());
    }

    @Test
    public void listsCardApplicationsOfFirstFolder() throws Exception {
        j2mest("b/mobile/kjava/file", 1);
        j2mest("b/mobile/kjava/games/J2MEST", 30 * 708, null, "CardGame");
        assertEquals("Телефон\nКарта\nj2me1| : CardGame\n", start());
    }

    @Test
    public void reportsUnreadableFileAndFolderOnTicker() throws Exception {
        // 1000 bytes holds slot 0 but ends inside slot 1 (bytes 708 to 1415), giving the
        // ArrayIndexOutOfBounds; a file named kjava, where a folder is expected, gives the Not a
        // directory error.
        j2mest("a/mobile/kjava/J2MEST", 1000, "Opera Mini");
        j2mest("b/mobile/kjava", 1);
        assertEquals("Телефон\nj2me0| : Opera Mini\nКарта\n", start());
        String ticker = ((Form) display().getCurrent()).getTicker().getString();
        assertTrue(ticker, ticker.matches("java.lang.ArrayIndexOutOfBounds.*IOException: Not a directory .*"));
    }

    @Test
    public void exits() throws Exception {
        start();
        DisplayAccess display = display();
        Vector commands = display.getCurrentUI().getCommandsUI();
        // Fires the form's first command; afterwards MidletsList must no longer be the current
        // MIDlet.
        display.commandAction(((CommandUI) commands.get(0)).getCommand(), display.getCurrent());
        assertNotEquals("MidletsList", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
