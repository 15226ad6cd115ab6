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
        dialog.setMessage(text, display);
        dialog.setPosition(GameCanvas.getViewWidth() - 176 >> 1, GameCanvas.getViewHeight() - dialog.height >> 1);
        dialog.setButtons(timeout, animDuration);
        canvas.setScreen(dialog);
        if (push) {
            // When push is set, the previous pending screen is saved on the screen stack.
            canvas.screens.push(canvas.pendingScreen);
        }
        while (true) {
            int key = canvas.lastKey;
            // Keys 32 and 16 confirm unless timeout is -1, and key 64 cancels unless animDuration
            // is -1.
            if (timeout != -1 && (key == 32 || key == 16)) {
                canvas.consumeKey();
                return true;
            }
            if (animDuration != -1 && key == 64) break;
            dialog.handleKey(key);
            canvas.flushFrame();
            try {
                // Polls about every 20 ms.
                Thread.sleep(20L);
            }
            catch (Exception e) {}
        }
        canvas.consumeKey();
        return false;
    }

}
