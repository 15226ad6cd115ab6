package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StoryEvent {
    public short id;
    private byte[] kinds = new byte[3];
    private short[][] params = new short[3][2];
    public static StoryEvent[] events;

    /**
     * Each record reads an id, a skipped string, three (kind, param0, param1) triples and a
     * trailing skipped string.
     */
    private StoryEvent(DataInputStream in) {
        try {
            this.id = in.readShort();
            in.readUTF();
            for (int i = 0; i < 3; ++i) {
                this.kinds[i] = in.readByte();
                this.params[i][0] = in.readShort();
                this.params[i][1] = in.readShort();
            }
            in.readUTF();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // all three conditions must hold
    public final boolean matches(GameScreen gameScreen) {
        boolean holds = false;
        // An unknown kind, such as 0, leaves the previous result, so an event whose first kind is
        // unknown fails.
        for (int i = 0; i < 3; ++i) {
            switch (this.kinds[i]) {
                case 1: {
                    // Kinds 1 and 2 are minimum thresholds on counters and items; 3 to 5 compare
                    // flags for ==, > and <.
                    holds = gameScreen.defeatCounts[this.params[i][0]] >= this.params[i][1];
                    break;
                }
                case 2: {
                    holds = gameScreen.itemCounts[this.params[i][0]] >= this.params[i][1];
                    break;
                }
                case 3: {
                    holds = gameScreen.flags[this.params[i][0]] == this.params[i][1];
                    break;
                }
                case 4: {
                    holds = gameScreen.flags[this.params[i][0]] > this.params[i][1];
                    break;
                }
                case 5: {
                    holds = gameScreen.flags[this.params[i][0]] < this.params[i][1];
                }
            }
            if (holds) continue;
            return false;
        }
        return holds;
    }

    public static void loadAll() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(StoryEvent.class.getResourceAsStream("/title.dat"));
            // The count is a leading short, followed by that many records.
            int count = in.readShort();
            events = new StoryEvent[count];
            for (int i = 0; i < count; ++i) {
                StoryEvent.events[i] = new StoryEvent(in);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {}
        }
    }
}
