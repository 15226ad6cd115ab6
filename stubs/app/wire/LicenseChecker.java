/*
 * Stand-in for the outside licence library. The licence server cannot be had, so this checker
 * always refuses: isValid() is false, and check() shows a plain screen saying so and never calls
 * the listener. The game's own start (gm2010.initGame) stays behind it.
 */
package app.wire;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class LicenseChecker {
    public LicenseChecker(boolean silent) {
    }

    public boolean isValid() {
        return false;
    }

    public void setTextColor(int index, int color) {
    }

    public void setBackgroundColor(int index, int color) {
    }

    public void setBorderColor(int index, int color) {
    }

    public void check(Object key, LicenseListener listener, MIDlet midlet) {
        Form form = new Form("Licence");
        form.append("The licence was refused.");
        Display.getDisplay(midlet).setCurrent(form);
    }
}
