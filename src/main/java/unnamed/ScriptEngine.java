package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the event script of the current map, /map/s&lt;id&gt;.dat. A missing file means no events.
 * The script stays loaded until the next load or clear, so trigger 0 runs again after each
 * battle.
 * <p>
 * Layout (big-endian, as DataInputStream reads it):
 * <pre>
 * u8   eventCount
 * eventCount events of:
 *   u8   trigger     0 map set up (and again after each battle), 1 action key, 2 every frame
 *   u16  length      byte count of the ops that follow
 *   ops  each an u8 opcode, then its arguments in parameter order, each as DataInputStream
 *        writes its type: byte 1 byte, boolean 1 byte (0 false), short 2, int 4, long 8,
 *        String writeUTF (u16 length + modified UTF-8)
 * </pre>
 * run(trigger) runs the events of that trigger in file order, and each event's ops in order.
 * A condition (opcodes 1-22) that returns false ends its event. Opcode 0 ends the whole run.
 * <p>
 * Opcodes (s = static GameScreen method, called as GameScreen.x; the others are ScriptHost
 * methods). Conditions:
 * <pre>
 *  1 isLeaderAt(byte x, byte y)
 *  2 isTalkingTo(byte actorId)
 *  3 flagIs(byte flagId, byte value)
 *  4 hasPartyMember(byte partyId)
 *  5 s isHpAtMost(byte actorId, byte threshold)
 *  6 s isFacing(byte actorId, byte direction)
 *  7 flagLess(byte flagId, byte value)
 *  8 flagGreater(byte flagId, byte value)
 *  9 openChest(byte targetX, byte targetY, byte eventType, short itemId, short amount)
 * 10 tryPickup(byte actorId, byte mode)
 * 11 tryReward(byte actorId)
 * 12 hasItems(short item, byte amount)
 * 13 hasEquip(byte memberId, short item)
 * 14 partyFull(byte size)
 * 15 canBuy()
 * 16 s hasSkill(byte actorId, short skill)
 * 17 s isLeftOf(int actorId, int column)
 * 18 s isRightOf(int actorId, int column)
 * 19 s isAbove(int actorId, int row)
 * 20 s isBelow(int actorId, int row)
 * 21 checkCondition(int id)
 * 22 confirmPrompt(String message)
 * </pre>
 * Actions:
 * <pre>
 *  0 END: stops this run
 * 30 MENU(boolean on): sets menuEnabled
 * 32 enterArea(byte mapId, int x, int y, byte direction)
 * 33 s addSwap(String name, int actorId, byte kind, byte x, byte y, byte facing, byte headId)
 * 34 addEnemy(String name, int actorId, int enemyType, byte x, byte y, byte facing, boolean faceRight,
 *      byte headId)
 * 35 talk(int actorId, String text, byte side, byte mood)
 * 36 finishTalk()
 * 37 addShopItem(short itemId)
 * 38 showShop()
 * 39 setFlag(byte flagId, byte value)
 * 40 joinParty(String dialog, byte actorId)
 * 41 endGame()
 * 42 transition(boolean fadeIn)
 * 43 sleep(long ms)
 * 44 s setFace(byte actorId, byte faceId)
 * 45 s setDirection(byte actorId, byte direction)
 * 46 moveActorTo(byte actorId, boolean follow, byte direction, byte distance, byte stepSpeed)
 * 47 walkActorTo(byte actorId, boolean follow, byte targetX, byte targetY, byte stepSpeed)
 * 48 s removeActor(byte actorId)
 * 49 startBattle(short battleId)
 * 50 changeItem(short item, byte delta)
 * 51 addGold(int hundreds)
 * 52 setMapName(String name)
 * 53 s setCharName(byte actorId, String name)
 * 54 removeMember(byte partyId)
 * 55 chooseOption(byte flag, byte firstValue, String help, String options)
 * 56 checkGold(short amount, byte flag, byte base)
 * 57 endBattle()
 * 58 changeMemberSkill(byte memberId, short skillId, byte action)
 * 59 randomFlag(byte flag, byte max)
 * 60 showText(String text)
 * 61 returnToTitle()
 * 62 raiseLevel(byte memberId, byte levels)
 * 63 moveActorPath(byte actorId, byte targetX, byte targetY, byte endDirection, byte stepSpeed)
 * 64 finishPaths()
 * 65 s placeActor(byte actorId, byte x, byte y)
 * 66 addFlag(byte flag, byte delta)
 * 67 animateActor(byte actorId, byte action, byte repeats)
 * 68 animateActorFull(byte actorId, byte motion, byte repeats)
 * 69 restoreTile(byte x, byte y)
 * 70 resetVisited()
 * 71 clearMapImage()
 * 72 loadMapImage(String asset)
 * 73 showMessage(String text)
 * 74 s playMidi(byte id, byte loop)
 * 75 centerOn(byte actorId, int speed): the actor is looked up by id
 * 76 equipItem(int memberId, int itemId)
 * </pre>
 * An op may load another script (enterArea) while a run is going on: load and clear bump a
 * generation counter, and a run stops when it sees it change.
 */
public class ScriptEngine {

	/**
	 * Whether key 32 opens the main menu; true again on each load.
	 */
	public static boolean menuEnabled = true;

	/**
	 * Set by load; every op that is not a static GameScreen call goes to it.
	 */
	private static ScriptHost host;

	/**
	 * Parallel to events, one trigger per event; null while no script is loaded, which run treats
	 * as no events.
	 */
	private static byte[] triggers;

	private static byte[][] events;

	/**
	 * Bumped by load and clear; run compares it after every op to notice a script change.
	 */
	private static int generation;

	public static void load(String path, ScriptHost scriptHost) {
		// Clearing first bumps the generation even if the new file turns out to be missing.
		clear();
		host = scriptHost;
		// Every new map starts with the menu on, whatever the last script set.
		menuEnabled = true;
		InputStream stream = ScriptEngine.class.getResourceAsStream(path);
		if (stream == null) {
			return;
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			// Read unsigned, so up to 255 events.
			int count = in.readUnsignedByte();
			byte[] eventTriggers = new byte[count];
			byte[][] eventOps = new byte[count][];
			for (int i = 0; i < count; i++) {
				eventTriggers[i] = in.readByte();
				// Unsigned, so an event holds up to 65535 bytes of ops.
				eventOps[i] = new byte[in.readUnsignedShort()];
				in.readFully(eventOps[i]);
			}
			// Stored only once every event has been read, so a truncated file leaves no script
			// rather than part of one.
			triggers = eventTriggers;
			events = eventOps;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Gfx.closeQuietly(in);
	}

	public static void clear() {
		generation++;
		triggers = null;
		events = null;
	}

	public static void run(byte trigger) {
		if (triggers == null) {
			return;
		}
		// The arrays are kept in locals, so a load during an op cannot swap them under the loop;
		// the generation check then ends the run.
		int current = generation;
		byte[] eventTriggers = triggers;
		byte[][] eventOps = events;
		try {
			for (int i = 0; i < eventTriggers.length; i++) {
				if (eventTriggers[i] != trigger) {
					continue;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(eventOps[i]));
				// A ByteArrayInputStream reports exactly the bytes left, so this ends at the end
				// of the event.
				while (in.available() > 0) {
					int result = step(in);
					// The generation is checked first, so an op that loaded another script stops
					// the run even though it returned 0.
					if (generation != current || result == 2) {
						return;
					}
					// Only this event ends; later events with the same trigger still run.
					if (result == 1) {
						break;
					}
				}
			}
		} catch (IOException e) {
			// Reading past an event's end throws EOFException, which ends the whole run, not only
			// that event.
			e.printStackTrace();
		}
	}

	/**
	 * Runs one op. Returns 0 to go on, 1 to end the event, 2 to end the run.
	 */
	private static int step(DataInputStream in) throws IOException {
		ScriptHost h = host;
		boolean ok = true;
		// Unassigned opcodes read no arguments and return 0, so the next byte is taken as an
		// opcode.
		switch (in.readUnsignedByte()) {
			case 0:
				return 2;
			case 1:
				// Java evaluates arguments left to right, so the reads follow the parameter order
				// the file is written in.
				ok = h.isLeaderAt(in.readByte(), in.readByte());
				break;
			case 2:
				ok = h.isTalkingTo(in.readByte());
				break;
			case 3:
				ok = h.flagIs(in.readByte(), in.readByte());
				break;
			case 4:
				ok = h.hasPartyMember(in.readByte());
				break;
			case 5:
				ok = GameScreen.isHpAtMost(in.readByte(), in.readByte());
				break;
			case 6:
				ok = GameScreen.isFacing(in.readByte(), in.readByte());
				break;
			case 7:
				ok = h.flagLess(in.readByte(), in.readByte());
				break;
			case 8:
				ok = h.flagGreater(in.readByte(), in.readByte());
				break;
			case 9:
				ok = h.openChest(in.readByte(), in.readByte(), in.readByte(), in.readShort(), in.readShort());
				break;
			case 10:
				ok = h.tryPickup(in.readByte(), in.readByte());
				break;
			case 11:
				ok = h.tryReward(in.readByte());
				break;
			case 12:
				ok = h.hasItems(in.readShort(), in.readByte());
				break;
			case 13:
				ok = h.hasEquip(in.readByte(), in.readShort());
				break;
			case 14:
				ok = h.partyFull(in.readByte());
				break;
			case 15:
				ok = h.canBuy();
				break;
			case 16:
				ok = GameScreen.hasSkill(in.readByte(), in.readShort());
				break;
			case 17:
				ok = GameScreen.isLeftOf(in.readInt(), in.readInt());
				break;
			case 18:
				ok = GameScreen.isRightOf(in.readInt(), in.readInt());
				break;
			case 19:
				ok = GameScreen.isAbove(in.readInt(), in.readInt());
				break;
			case 20:
				ok = GameScreen.isBelow(in.readInt(), in.readInt());
				break;
			case 21:
				ok = h.checkCondition(in.readInt());
				break;
			case 22:
				ok = h.confirmPrompt(in.readUTF());
				break;
			case 30:
				menuEnabled = in.readBoolean();
				break;
			case 32:
				// If this loads another script, run stops right after this op.
				h.enterArea(in.readByte(), in.readInt(), in.readInt(), in.readByte());
				break;
			case 33:
				GameScreen.addSwap(in.readUTF(), in.readInt(), in.readByte(), in.readByte(), in.readByte(),
						in.readByte(), in.readByte());
				break;
			case 34:
				h.addEnemy(in.readUTF(), in.readInt(), in.readInt(), in.readByte(), in.readByte(), in.readByte(),
						in.readBoolean(), in.readByte());
				break;
			case 35:
				h.talk(in.readInt(), in.readUTF(), in.readByte(), in.readByte());
				break;
			case 36:
				h.finishTalk();
				break;
			case 37:
				h.addShopItem(in.readShort());
				break;
			case 38:
				h.showShop();
				break;
			case 39:
				h.setFlag(in.readByte(), in.readByte());
				break;
			case 40:
				h.joinParty(in.readUTF(), in.readByte());
				break;
			case 41:
				h.endGame();
				break;
			case 42:
				h.transition(in.readBoolean());
				break;
			case 43:
				h.sleep(in.readLong());
				break;
			case 44:
				GameScreen.setFace(in.readByte(), in.readByte());
				break;
			case 45:
				GameScreen.setDirection(in.readByte(), in.readByte());
				break;
			case 46:
				h.moveActorTo(in.readByte(), in.readBoolean(), in.readByte(), in.readByte(), in.readByte());
				break;
			case 47:
				h.walkActorTo(in.readByte(), in.readBoolean(), in.readByte(), in.readByte(), in.readByte());
				break;
			case 48:
				GameScreen.removeActor(in.readByte());
				break;
			case 49:
				h.startBattle(in.readShort());
				break;
			case 50:
				h.changeItem(in.readShort(), in.readByte());
				break;
			case 51:
				h.addGold(in.readInt());
				break;
			case 52:
				h.setMapName(in.readUTF());
				break;
			case 53:
				GameScreen.setCharName(in.readByte(), in.readUTF());
				break;
			case 54:
				h.removeMember(in.readByte());
				break;
			case 55:
				h.chooseOption(in.readByte(), in.readByte(), in.readUTF(), in.readUTF());
				break;
			case 56:
				h.checkGold(in.readShort(), in.readByte(), in.readByte());
				break;
			case 57:
				h.endBattle();
				break;
			case 58:
				h.changeMemberSkill(in.readByte(), in.readShort(), in.readByte());
				break;
			case 59:
				h.randomFlag(in.readByte(), in.readByte());
				break;
			case 60:
				h.showText(in.readUTF());
				break;
			case 61:
				h.returnToTitle();
				break;
			case 62:
				h.raiseLevel(in.readByte(), in.readByte());
				break;
			case 63:
				h.moveActorPath(in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
				break;
			case 64:
				h.finishPaths();
				break;
			case 65:
				GameScreen.placeActor(in.readByte(), in.readByte(), in.readByte());
				break;
			case 66:
				h.addFlag(in.readByte(), in.readByte());
				break;
			case 67:
				h.animateActor(in.readByte(), in.readByte(), in.readByte());
				break;
			case 68:
				h.animateActorFull(in.readByte(), in.readByte(), in.readByte());
				break;
			case 69:
				h.restoreTile(in.readByte(), in.readByte());
				break;
			case 70:
				h.resetVisited();
				break;
			case 71:
				h.clearMapImage();
				break;
			case 72:
				h.loadMapImage(in.readUTF());
				break;
			case 73:
				h.showMessage(in.readUTF());
				break;
			case 74:
				GameScreen.playMidi(in.readByte(), in.readByte());
				break;
			case 75:
				h.centerOn(Character.findById(in.readByte()), in.readInt());
				break;
			case 76:
				h.equipItem(in.readInt(), in.readInt());
				break;
		}
		// Actions leave ok true, so only a condition can end an event.
		return ok ? 0 : 1;
	}
}
