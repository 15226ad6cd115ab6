package unnamed;

public class DialogLoop {
    /**
     * Uses display mode 3 and timeout 0, so the confirm keys are accepted.
     */
    public static boolean showDialog(String text, byte animDuration, GameCanvas canvas, boolean push) {
        return DialogLoop.runDialog(text, 3, (byte)0, animDuration, canvas, push);
    }

    // blocks until the dialog is confirmed (true) or cancelled (false)
    public static boolean runDialog(String text, int display, byte timeout, byte animDuration, GameCanvas canvas, boolean push) {
        DialogBox dialog = new DialogBox(canvas);
        dialog.setSize(176, 320);
        dialog.layoutText(text, display);
        dialog.setPosition(GameCanvas.getScreenWidth() - 176 >> 1, GameCanvas.getScreenHeight() - dialog.height >> 1);
        dialog.setSoftKeys(timeout, animDuration);
        canvas.pushComponent(dialog);
        if (push) {
            // When push is set, the scene is drawn once under the dialog.
            canvas.scene.draw(canvas.bufferGraphics);
        }
        while (true) {
            int key = canvas.keyState;
            // Keys 32 and 16 confirm unless timeout is -1, and key 64 cancels unless animDuration
            // is -1.
            if (timeout != -1 && (key == 32 || key == 16)) {
                canvas.popComponent();
                return true;
            }
            if (animDuration != -1 && key == 64) break;
            dialog.handleKey(key);
            canvas.flushGraphics();
            try {
                // Polls about every 20 ms.
                Thread.sleep(20L);
            }
            catch (Exception e) {}
        }
        canvas.popComponent();
        return false;
    }

}
