package unnamed;

public class DialogLoop {
    /**
     * Shows 3 lines with select key 0, so the confirm keys are accepted.
     */
    public static boolean showDialog(String text, byte cancelKey, GameCanvas canvas, boolean drawScene) {
        return DialogLoop.runDialog(text, 3, (byte)0, cancelKey, canvas, drawScene);
    }

    // blocks until the dialog is confirmed (true) or cancelled (false)
    public static boolean runDialog(String text, int lines, byte selectKey, byte cancelKey, GameCanvas canvas, boolean drawScene) {
        DialogBox dialog = new DialogBox(canvas);
        dialog.setSize(176, 320);
        dialog.layoutText(text, lines);
        dialog.setPosition(GameCanvas.getScreenWidth() - 176 >> 1, GameCanvas.getScreenHeight() - dialog.height >> 1);
        dialog.setSoftKeys(selectKey, cancelKey);
        canvas.pushComponent(dialog);
        if (drawScene) {
            // When drawScene is set, the scene is drawn once under the dialog.
            canvas.scene.draw(canvas.bufferGraphics);
        }
        while (true) {
            int key = canvas.keyState;
            // Keys 32 and 16 confirm unless selectKey is -1, and key 64 cancels unless cancelKey
            // is -1.
            if (selectKey != -1 && (key == 32 || key == 16)) {
                canvas.popComponent();
                return true;
            }
            if (cancelKey != -1 && key == 64) break;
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
