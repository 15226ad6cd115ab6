/*
 * Starts the game behind a license check. The constructor records the single instance and asks the
 * checker whether the license is valid. If it is not, a check starts whose listener calls initGame
 * once validated. If it is, the checker is dropped and initGame runs at once. startApp and
 * pauseApp forward to the base class only while zz reports no pending check.
 */
package unnamed;

import base.GameMIDlet;

import javax.microedition.lcdui.Display;

import app.wire.LicenseChecker;
import app.wire.LicenseListener;

public class gm2010 extends GameMIDlet {
    private LicenseChecker checker;
    private static gm2010 instance;

    public gm2010() {
        try {
            instance = this;
            this.checker = new LicenseChecker(false);
            if (!this.checker.isValid()) {
                this.checker.setTextColor(0, 16777215);
                this.checker.setBackgroundColor(0, 16777215);
                this.checker.setBorderColor(0, 16777215);
                this.checker.check(null, new LicenseListener() {
                    public final void onValidated() {
                        gm2010.getInstance().initGame();
                    }
                }, instance);
                return;
            }

            this.checker = null;
            this.initGame();
        } catch (Exception ex) {
            // Any failure during construction ends the MIDlet.
            this.notifyDestroyed();
        }

    }

    /**
     * Clears the current display, runs the base initialization, then starts the base app, ignoring
     * exceptions from the start.
     */
    public final void initGame() {
        Display.getDisplay(this).setCurrent(null);
        super.old_init();

        try {
            super.startApp();
        } catch (Exception ex) {
        }

    }

    public void startApp() {
        if (!zz()) {
            try {
                super.startApp();
            } catch (Exception ex) {
            }

        }
    }

    public void pauseApp() {
        if (!zz()) {
            try {
                super.pauseApp();
            } catch (Exception ex) {
            }

        }
    }

    /**
     * zz reads the static instance, so the constructor must have run first. It is true only while
     * a checker exists and reports invalid.
     */
    public static boolean zz() {
        if (instance.checker == null) {
            return false;
        } else {
            return !instance.checker.isValid();
        }
    }

    static gm2010 getInstance() {
        return instance;
    }
}
