/*
 * A MIDlet that, on its first start, builds one form listing named entries read from binary files
 * on two storage roots, under a phone heading and a card heading. showInfo loads two icons and
 * appends the phone section, then parses the file on root a. Next it looks on root b for the first
 * subdirectory and parses the file of the same name inside it. decodeFile appends one StringItem
 * per used slot to the shared frmMain. Both methods add exception text to errMessage, which
 * becomes a ticker, and show an error form.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class MidletsList extends MIDlet implements CommandListener {
    private Form frmMain = new Form("Список приложений");
    private int formWidth = frmMain.getWidth();
    private Command exit = new Command("Выход", Command.EXIT, 3);
    /**
     * Collects each exception's text followed by a space; any non-empty value is shown as a ticker
     * on frmMain.
     */
    private String errMessage = "";
    /**
     * Holds the whole of the last file read; each decodeFile call replaces it.
     */
    private byte []data;
    Display display;

    public MidletsList() {
    }

    public void startApp() {
        // startApp can run again after a pause, and showInfo appends items, so this guard keeps
        // the list from being built twice.
        if (display != null)
            return;
        display = Display.getDisplay(this);
        showInfo();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {

        if(c == exit)
            destroyApp(false);
    }

    void showInfo() {

        Image imgPhone = null, imgCard = null;
        String nameDirectory = "";
        int flag = 0;

        try {
            // A missing icon makes createImage throw; the null image then leaves the ImageItem
            // showing only its label.
            imgPhone = Image.createImage("/Icons/Phone.png");
        } catch (IOException ex) {
            imgPhone = null;
        }
        try {
            imgCard = Image.createImage("/Icons/Card.png");
        } catch (IOException ex) {
            imgCard = null;
        }

        ImageItem itemPhone = new ImageItem("Телефон", imgPhone, ImageItem.LAYOUT_LEFT, "");
        ImageItem itemCard = new ImageItem("Карта", imgCard, ImageItem.LAYOUT_LEFT, "");

        frmMain.append(itemPhone);
        // decodeFile appends to the end of frmMain, so phone entries land between the phone and
        // card headings.
        decodeFile("a/mobile/kjava/J2MEST");

        frmMain.append(itemCard);

        try {
            FileConnection fileconn = (FileConnection)Connector.open("file://localhost/b/mobile/kjava/");
            if (fileconn.exists()) {
                // Pick the first subdirectory on the card
                for (Enumeration e = fileconn.list("*",true);e.hasMoreElements();) {
                    nameDirectory = (String) e.nextElement();
                    // Directory entries from list end in '/', so the first such entry, e.g. "x/",
                    // gives the path b/mobile/kjava/x/J2MEST.
                    if (nameDirectory.charAt(nameDirectory.length()-1) == '/') {
                        flag = 1;
                        break;
                    }
                }
            }
            fileconn.close();
        } catch (Exception ex) {
            // Execution continues after this, so the later setCurrent of frmMain replaces the
            // error form, while the text still reaches the ticker.
            errMessage += ex + " ";
            Form form = new Form("Error");
            form.append(new StringItem(null, ex.getMessage()));
            form.addCommand(exit);
            form.setCommandListener(this);
            display.setCurrent(form);
        }

        // flag stays 0 when the directory is absent, holds no subdirectory, or opening it threw.
        if (flag != 0) {
            decodeFile("b/mobile/kjava/"+nameDirectory+"J2MEST");
        }

        if (!errMessage.equals("")) {
            frmMain.setTicker(new Ticker(errMessage));
        }

        frmMain.addCommand(exit);
        frmMain.setCommandListener(this);
        display.setCurrent(frmMain);
    }

    void decodeFile(String fileName) {

        InputStream input = null;
        int i, j;
        int len, position;

        try {
            FileConnection fileconn = (FileConnection)Connector.open("file://localhost/"+fileName);

            if (fileconn.exists()) {
                input = fileconn.openInputStream();
                // The file size, cast to int, sizes the buffer, and the whole file is read in one
                // call.
                len = (int)fileconn.fileSize();
                data = new byte[len];
                input.read(data,0,len);
                input.close();
                // Records are 708 bytes apart. For slot i the flag byte is at 1+708*(i-1) and the
                // name starts at 6+708*(i-1), so slot 2 has its flag at 709 and its name at 714.
                position = 6;

                // 30 fixed-size records; a non-zero flag byte marks a used slot, name is up to 32 bytes
                for (i = 1; i <= 30; i++) {
                    if (data[position-5] != 0) {
                        // The name ends at the first zero byte or after 32 bytes, and j ends as
                        // its length.
                        for (j = 0; j < 32; j++)
                            if (data[j+position] == 0)
                                break;
                        String st = new String(data,position,j);
                        // Names shorter than 6 bytes get four spaces appended.
                        if (j < 6)
                            st = st+"    ";
                        // The label uses the zero-based slot number, so slot i=1 shows as "j2me0".
                        frmMain.append(new StringItem( "j2me"+Long.toString(i-1),
                        " : "+st));
                    }
                    position = position + 708;
                }
            }
            fileconn.close();
        } catch (Exception ex) {
            errMessage += ex + " ";
            Form form = new Form("Error");
            form.append(new StringItem(null, ex.getMessage()));
            form.addCommand(exit);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
    }

}
