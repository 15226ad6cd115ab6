/*
 * Runs the game's field and battle modes on one screen and acts as the host that map scripts call
 * into. setOwner must come first: it takes the canvas and builds the first map through enterMap.
 * Each tick then goes through keyPressed, which either moves the leader and runs the map script or
 * steps a turn-based battle. A battle is queued by startBattle and built on the next call, and it
 * returns to the field through winBattle or resetMap. The methods share story flags, item counts,
 * six equipment slots per member id and packed map-event keys, all written to and read from
 * per-slot record stores. The static settings bytes and save names live in a separate store named
 * "grlb_" and are shared by every instance.
 */
package unnamed;

import base.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
implements Screen, Interactive, ScriptHost {

	/**
	 * Set by setOwner. Used for flushing frames, reading keys, setting soft keys and pushing or
	 * popping overlay components.
	 */
	public GameCanvas gameCanvas;

	private GameMIDlet midlet;

	/**
	 * Replaced by enterMap, resetMap and startBattle, and set to null by clearBattleState, so a
	 * new map must be built before the next draw.
	 */
	public GameMap map;

	public int screenWidth;

	public int screenHeight;

	/**
	 * Set to 0 in enterMap and startBattle. moveCamera reads it as its start point, and it is
	 * subtracted from actor positions when cursors, hit points and floating numbers are placed.
	 */
	public int cameraX;

	public int cameraY;

	private ChatOverlay messageBox;

	private MainMenu mainMenu;

	private TradePanel tradePanel;

	private IconMenu battleMenu;

	private Graphics graphics;

	/**
	 * Four slots. Indexes below partySize are filled, and slot 0 is the leader, whose look follows
	 * flags[101].
	 */
	public PartyMember[] party;

	/**
	 * Runs parallel to party, with -1 in free slots. It is saved with the slot, and each member's
	 * own record is record 2 + id.
	 */
	private byte[] partyIds;

	/**
	 * Number of filled party slots. joinParty stops adding at 3, and loadGame recounts it from the
	 * saved ids.
	 */
	public byte partySize = 1;

	/**
	 * Story flags, saved and loaded as one 256-byte block. Index 101 picks the leader's look,
	 * setting index 102 heals the actor with that id, and 147 and 148 hold 1 or 2 depending on the
	 * purchase prompts in joinParty and startBattle.
	 */
	public byte[] flags = new byte[256];

	/**
	 * Packed keys: map id << 24 | x << 16 | y << 8 | type. Type 1 marks an opened tile that
	 * applyMapEvents restores, and type 0x11 (17) marks a map enemy that addEnemy will no longer
	 * spawn. Each append copies the array into one that is one entry longer.
	 */
	private int[] eventFlags;

	/**
	 * Actor ids taken through tryPickup mode 0 on the current map, up to 64. addEnemy skips them,
	 * and resetVisited clears them when the map id changes.
	 */
	private byte[] visitedIds;

	/**
	 * Indexed by item id. Index 0 counts gold, as addGold, checkGold and openChest with item id 0
	 * show.
	 */
	public int[] itemCounts = new int[256];

	/**
	 * Six slots per member id, so ids 0 to 5 fill 36 entries. An item goes to slot memberId * 6 +
	 * item.type - 1.
	 */
	public int[] equipSlots = new int[36];

	/**
	 * Per enemy id, raised once for each enemy placed when a battle starts.
	 */
	public int[] defeatCounts = new int[256];

	/**
	 * -1 while the game has not been saved or loaded. It picks the store "grlb_" + slot that
	 * loadGame, enterMap and joinParty read.
	 */
	public static byte saveSlot = -1;

	/**
	 * Labels of the three save slots. The save command replaces one with Gfx.timestamp(), and they
	 * are stored after the settings bytes.
	 */
	public static String[] saveNames = { "无", "无", "无" };

	/**
	 * Index 0 bit 0 turns audio on. Indexes 1 to 3 are set to 1 once the matching save slot holds
	 * data. Index 4 is the walking speed and index 5 the experience bonus.
	 */
	public static byte[] settings = { 17, 0, 0, 0, 0, 0 };

	/**
	 * Last numbered map track, kept even with audio off so setAudio can restart it.
	 */
	private static byte musicId;

	private static byte musicLoop;

	/**
	 * Last file-based track, such as battle, win or game-over music, replayed by setAudio while
	 * inBattle is true.
	 */
	private static String musicFile;

	/**
	 * Set by clearBattleState, after which the leader's sprites are gone. enterMap then calls
	 * setLook again even if roleId already matches flags[101].
	 */
	private boolean needRefresh;

	private int visitedCount;

	private Sprite cursorSprite;

	private Sprite talkSprite;

	/**
	 * Map that setOwner enters first. loadGame overwrites it with the saved map id.
	 */
	private byte startMap = 1;

	private byte currentMapId;

	/**
	 * Set by showMessage. draw keeps painting the message box until it reports no messages.
	 */
	private boolean messageVisible;

	/**
	 * Party slot that useItemOn chose. addHp and addMp heal this member.
	 */
	private byte selectedMember;

	/**
	 * Collects the names of skills learned during levelUp until winBattle shows them after the
	 * level-up line and clears it.
	 */
	private String learnText;

	/**
	 * Battler whose turn is running. keyPressed picks it, the turn-ending paths set it back to
	 * null, and a non-null actor makes keyPressed reopen the battle menu.
	 */
	public Character actor;

	public int hintIndex;

	private boolean targetMode;

	private int targetIndex;

	private boolean targetConfirmed;

	/**
	 * Indexed by skill animation id. The pixel offset is added to a party member's cast point, and
	 * ids past the table use 0, 0.
	 */
	private static byte[][] partyCastOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 24, 0 }, { 48, 24 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 48 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 48, -24 }, { 0, 0 }, { -16, 0 },
			{ -8, 0 }, { 0, 0 } };

	/**
	 * Same as partyCastOffsets but for enemy casters.
	 */
	private static byte[][] enemyCastOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 48, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { -12, 0 },
			{ -12, 0 }, { -12, 0 } };

	/**
	 * Set when a script removes actor 0. While it is set, keyPressed turns every positive key
	 * except 16 into 0 for the leader. enterMap and resetMap clear it.
	 */
	private static boolean inputLocked;

	/**
	 * Skill animation being played on a single target or a group of targets. castOnTarget clears
	 * it once the animation ends.
	 */
	public Sprite spriteOverlay;

	/**
	 * Counts frames of the full energy-gauge flash in drawBattle. It loops from 0 to 7.
	 */
	private int flashFrame;

	public int hintCount = 6;

	/**
	 * True while the combo key pad is shown, which also makes pointerPressed turn taps into digit
	 * keys.
	 */
	private boolean showCountdown;

	private String[] overlayLines;

	/**
	 * Together with lastHintTime, this limits showHint to rewrapping text only for a new tip and
	 * at most once every 10 seconds.
	 */
	public byte lastHintId = -1;

	public long lastHintTime;

	/**
	 * Font number of the cached digit sheet in numImage. -1 forces the first drawText call to load
	 * it.
	 */
	private int numFont = -1;

	private Image numImage;

	private int numWidth = 5;

	private int numHeight = 8;

	/**
	 * fadeStep and fadeState form a shared state machine (0 start, 1 and 2 running, 3 done) used
	 * by drawTransition and fadeScreen. Both reset them to 0 when they finish.
	 */
	private int fadeStep;

	private int fadeState;

	/**
	 * Set to false by enterMap. isLeaderAt answers false until something outside this class sets
	 * it again.
	 */
	public boolean playerReady;

	/**
	 * Packed event key of type 0x11 for the enemy the leader engaged. winBattle appends it to
	 * eventFlags, so the enemy stays gone only after a win.
	 */
	private int pendingEventKey = 0;

	/**
	 * Stock collected by addShopItem. showShop uses it and then sets it back to null, so each shop
	 * starts empty.
	 */
	private PackedIntList shopItems;

	/**
	 * Members taken out by removeMember, keyed by id. joinParty takes them back first, and a save
	 * writes their records too.
	 */
	private IntHashTable reserveParty;

	public boolean gameOver = false;

	/**
	 * draw paints the map or battle scene only while this is 0.
	 */
	private byte screenState = 0;

	public boolean inBattle;

	/**
	 * pendingBattle and pendingBattleId carry a battle request from the first startBattle call to
	 * the second.
	 */
	private boolean pendingBattle;

	private byte pendingBattleId;

	/**
	 * Enemies still standing. It is set in startBattle and lowered in animateTargets when one
	 * falls, and keyPressed ends the battle at 0.
	 */
	private int enemyCount;

	/**
	 * Party members still standing in battle. It sizes the target arrays of castStatus and
	 * castHeal and the ally list of enemy turns.
	 */
	private int livingCount;

	/**
	 * savedCol, savedRow and savedDir hold the leader's field position from startBattle, so
	 * resetMap can put him back.
	 */
	private byte savedCol;

	private byte savedRow;

	private byte savedDir;

	/**
	 * Taken from bit 0 of the war entry flags byte. tryEscape can only succeed when it is set.
	 */
	private boolean canEscape;

	public Image numImageA;

	public Image numImageB;

	public Image missImage;

	private Image[] hpMpImages;

	private Image powLeftImage;

	private Image powRightImage;

	private Image timeImage;

	private Image[] numButtonImages;

	private Image[] battleFaces;

	/**
	 * Sum of the exp values of the enemies placed in this battle. winBattle shares it out and
	 * resetMap clears it.
	 */
	private int battleExp;

	/**
	 * dropIds and dropChances run in parallel, one entry per possible drop. buildLootMessage
	 * combines them.
	 */
	private PackedIntList dropIds;

	private PackedIntList dropChances;

	private Image timeBg;

	private Image timeScroller;

	/**
	 * Six tile points on the battle map. Indexes 0 to 2 hold enemies and 3 to 5 hold party
	 * members, so promptTarget uses ranges 0..2 and 3..5.
	 */
	private byte[][] formationPoints = { { 2, 8 }, { 4, 5 }, { 4, 11 }, { 12, 8 }, { 10, 5 }, { 10, 11 } };

	/**
	 * Actors given a queued path by moveActorPath. finishPaths waits for all of them.
	 */
	private TextLines pendingActors;

	public boolean actorsBusy;

	private boolean paused;

	/**
	 * True when bit 1 of the war entry flags is clear. In that case losing every party member ends
	 * the game instead of going through winBattle.
	 */
	private boolean bossBattle;

	/**
	 * When set, draw shows this image in place of the field map.
	 */
	private Image background;

	private Image barImage;

	/**
	 * First party slot that fights. removeMember(0) sets it to 1 so the leader sits out, and
	 * joinParty(0) sets it back to 0.
	 */
	public int firstMember;

	public GameScreen() {
		// The leader's id 0 fills the first slot, and the other three slots start as -1 (empty).
		this.partyIds = new byte[] { 0, -1, -1, -1 };
		if (saveSlot != -1) {
			// A chosen save slot is read before setOwner, so startMap and partyIds are known when
			// the first map is entered.
			loadGame(saveSlot);
		} else {
			// A new game starts without the experience bonus.
			settings[5] = 0;
		}
		// The party-member purchase flags start as 1. joinParty and startBattle only prompt when
		// they hold another value.
		this.flags[148] = 1;
		this.flags[147] = 1;
	}

	public static void loadSettings(DataInputStream stream) {
		try {
			// Version byte 2 marks a valid settings record. Anything else resets the speed to 1
			// and rewrites the record in the current format.
			if (stream.readByte() == 2) {
				// Number of settings bytes written by saveSettings, which is settings.length.
				byte count = stream.readByte();
				for (int i = 0; i < count; i++) {
					settings[i] = stream.readByte();
				}
				// Three UTF names follow the settings bytes, in the same order saveSettings writes
				// them.
				saveNames = new String[3];
				for (int j = 0; j < saveNames.length; j++) {
					saveNames[j] = stream.readUTF();
				}
			} else {
				setWalkSpeed((byte) 1);
				saveSettings();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes version byte 2, the settings length, each settings byte and the three save names into
	 * record 1 of whatever store is open. Every caller opens "grlb_" before calling it and closes
	 * the store afterwards.
	 */
	private static void saveSettings() {
		try {
			ByteArrayOutputStream byteArrayOutputStream;
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
			dos.writeByte(2);
			dos.writeByte(settings.length);
			for (int i = 0; i < settings.length; i++) {
				dos.writeByte(settings[i]);
			}
			for (int i = 0; i < saveNames.length; i++)
				dos.writeUTF(saveNames[i]);
			RecordStoreManager.saveRecord(byteArrayOutputStream.toByteArray(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAudioOn() {
		// Only bit 0 counts. setAudio stores 1 or 0, so the initial 17 still reads as on.
		return (settings[0] & 1) != 0;
	}

	public static byte getWalkSpeed() {
		return settings[4];
	}

	public static void setAudio(boolean on, boolean battle) {
		// The whole byte is overwritten with 1 or 0, not just bit 0.
		settings[0] = (byte) (on ? 1 : 0);
		// At least one record is needed so saveSettings can write record 1.
		RecordStoreManager.openWithMinRecords("grlb_", 1);
		saveSettings();
		RecordStoreManager.closeStore();
		// The battle argument picks between replaying the last file-based track (battle) and the
		// last numbered map track.
		if (on) {
			if (battle)
				playMidiFile(musicFile, musicLoop);
			else
				playMidi(musicId, musicLoop);
		} else {
			MidiPlayer.fadeOutAndClose();
		}
	}

	public static void setWalkSpeed(byte speed) {
		settings[4] = speed;
		RecordStoreManager.openWithMinRecords("grlb_", 1);
		saveSettings();
		RecordStoreManager.closeStore();
		// Actors already on the map take the new step at once. Members added later get it in
		// enterMap.
		if (Character.actors != null) {
			Enumeration elements = Character.actors.elements();
			while (elements.hasMoreElements()) {
				Character member;
				if ((member = (Character) elements.nextElement()) instanceof PartyMember) {
					// Walking speed doubles per step: 0 gives 2, 1 gives 4, 2 gives 8.
					member.moveStep = 2 << speed;
				}
			}
		}
	}

	public static void playMidi(byte id, byte loop) {
		// The id and loop are stored even when audio is off, so setAudio can start this track when
		// sound is turned on.
		musicId = id;
		musicLoop = loop;
		if ((settings[0] & 1) != 0) {
			// Tracks are read from the resource path "/" + id + ".mid".
			MidiPlayer.play("/" + id + ".mid", loop);
		}
	}

	private static void playMidiFile(String path, byte loop) {
		musicFile = path;
		musicLoop = loop;
		if ((settings[0] & 1) != 0)
			MidiPlayer.play(path, loop);
	}

	/**
	 * Reads record 1 of store "grlb_" + slot. Its layout is version 2, map id, 256 flag bytes, 256
	 * item ints, 36 equipment ints, 256 defeat ints, member count and ids, then the event count
	 * and event ints. That is the order the save commands in handleCommand write. Member stats are
	 * read later from records 2 + id in enterMap.
	 */
	private void loadGame(int slot) {
		DataInputStream stream = null;
		try {
			// Five records are required: the main state and member records for ids 0 to 3.
			RecordStoreManager.openWithMinRecords("grlb_" + slot, 5);
			if ((stream = RecordStoreManager.readRecordStream(1)).readByte() == 2) {
				this.startMap = stream.readByte();
				int length = this.flags.length;
				for (int i = 0; i < length; i++) {
					this.flags[i] = stream.readByte();
				}
				// The item and skill tables are loaded here in case no screen has loaded them yet.
				if (ItemData.getCount() == 0) {
					ItemData.loadAll();
				}
				if (Skill.getCount() == 0) {
					Skill.loadAll();
				}
				for (int j = 0; j < 256; j++) {
					this.itemCounts[j] = stream.readInt();
				}
				for (int k = 0; k < this.equipSlots.length; k++) {
					this.equipSlots[k] = stream.readInt();
				}
				for (int l = 0; l < this.defeatCounts.length; l++) {
					this.defeatCounts[l] = stream.readInt();
				}
				// The party list is rebuilt from the saved ids. A repeated id is kept once, so
				// saved ids 0, 2, 2 give a party of two.
				this.partySize = 0;
				for (int l = 0; l < this.partyIds.length; l++) {
					this.partyIds[l] = -1;
				}
				byte memberCount = stream.readByte();
				for (int i = 0; i < memberCount; i++) {
					byte memberId = stream.readByte();
					boolean known = false;
					for (int j = 0; j < this.partySize; j++) {
						if (this.partyIds[j] == memberId) {
							known = true;
							break;
						}
					}
					if (!known) {
						this.partyIds[this.partySize] = memberId;
						this.partySize++;
					}
				}
				int eventCount;
				// The count is read as unsigned, so up to 255 saved event keys load. Zero keeps
				// eventFlags as it was.
				if ((eventCount = 0xFF & stream.readByte()) > 0) {
					this.eventFlags = new int[eventCount];
					for (int i = 0; i < eventCount; i++) {
						this.eventFlags[i] = stream.readInt();
					}
				}
			} else {
				// A record without version 2 turns the game back into an unsaved one, so enterMap
				// creates a fresh leader.
				saveSlot = -1;
			}
			RecordStoreManager.closeStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Gfx.closeQuietly(stream);
	}

	public final void setOwner(GameCanvas canvas) {
		// Later drawing uses the canvas back buffer through this field. resume fetches it again.
		this.gameCanvas = canvas;
		this.graphics = canvas.bufferGraphics;
		this.midlet = canvas.midlet;
		this.screenWidth = GameCanvas.screenWidth;
		this.screenHeight = GameCanvas.screenHeight;
		this.messageBox = new ChatOverlay();
		if (ItemData.getCount() == 0)
			ItemData.loadAll();
		if (Skill.getCount() == 0) {
			Skill.loadAll();
		}
		// The map is built only on the first call, so calling this again keeps the current map.
		if (this.map == null) {
			enterMap(this.startMap);
		}
		this.flags[148] = 1;
		this.flags[147] = 1;
		// The flags are set again here, as the constructor already does.
		canvas.setSoftKeys((byte) 5, (byte) -1);
	}

	private static String[] nameList(int[] keys) {
		// Turns command ids into their menu labels, so one array serves as both the labels and the
		// values a menu returns.
		String[] labels = new String[keys.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = UiText.menuLabels[keys[i]];
		return labels;
	}

	/**
	 * Reads "/role" + classId + ".dat". The first byte is the row count, and each level has a row
	 * of seven shorts (14 bytes). Level 1 is row 0, so level 3 skips 28 bytes. The last short is
	 * the skill learned at that level. Null means the level is past the table or reading failed.
	 */
	private short[] loadSkillRow(int classId, int level) {
		short[] row;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("/role" + classId + ".dat"));
			if (level - 1 >= (stream.readByte() & 0xff)) {
				return null;
			}
			if (level - 1 > 0) {
				stream.skip(14 * (level - 1));
			}
			row = new short[7];
			for (int j = 0; j < row.length; j++)
				row[j] = stream.readShort();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Gfx.closeQuietly(stream);
		}
		return row;
	}

	/**
	 * Reads "/war.dat": a count byte followed by 8-byte entries, with the battle id in byte 0.
	 * startBattle uses byte 1 as the map, byte 2 as the music number, byte 4 as the flags and
	 * bytes 5 to 7 as enemy ids. Null means no entry matches.
	 */
	private byte[] findWarEntry(int warId) {
		DataInputStream s = null;
		try {
			s = new DataInputStream(getClass().getResourceAsStream("/war.dat"));
			byte count = s.readByte();
			byte buf[] = new byte[8];
			for (int i = 0; i < count; i++) {
				s.read(buf);
				if (warId == buf[0])
					return buf;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Gfx.closeQuietly(s);
		}
	}

	/**
	 * Loads a field map in a fixed order. The map and its script come first, then the party (made
	 * once per game), then the leader is added, events applied, the camera centered, and script
	 * block 0 runs last so it sees the finished scene.
	 */
	private void enterMap(byte id) {
		inputLocked = false;
		// Picked-up ids belong to one map, so they are cleared only when the map id changes and
		// not when the same map reloads.
		if (this.currentMapId != id) {
			this.currentMapId = id;
			resetVisited();
		}
		// Maps 59, 61 and 62 run without the normal input mode, matching the checks in
		// restoreSoftKeys and keyPressed.
		if (this.currentMapId == 59 || this.currentMapId == 61 || this.currentMapId == 62) {
			this.gameCanvas.clearSoftKeys();
		}
		// The music of the previous map is stopped. A new track is left to the script.
		MidiPlayer.fadeOutAndClose();
		this.cameraY = 0;
		this.cameraX = 0;
		this.map = new GameMap(id + "", this);
		// The old map can be collected before the script and the party are loaded.
		System.gc();
		sleepMs(50L);
		Character.setScreen(this);
		Character.setMapModel(this.map);
		ScriptEngine.load("/map/s" + id + ".dat", this);
		System.gc();
		sleepMs(50L);
		// The party survives map changes. Only the first entry after a new game or a load builds
		// it.
		if (this.party == null) {
			this.party = new PartyMember[4];
			if (saveSlot == -1) {
				// A new game gets a level 1 leader, with stats from row 1 of role file 0, placed
				// at tile 8, 9 facing direction 1.
				this.party[0] = new PartyMember((byte) 0, "李白", (byte) 0, loadSkillRow(0, 1), true);
				this.party[0].column = 8;
				this.party[0].row = 9;
				this.party[0].setDirection(1);
				this.party[0].refresh();
			} else {
				// A loaded game builds each member from record 2 + its id in the slot store.
				RecordStoreManager.openWithMinRecords("grlb_" + saveSlot, 5);
				for (int i = 0; i < this.partySize; i++) {
					DataInputStream stream = RecordStoreManager.readRecordStream(2 + this.partyIds[i]);
					this.party[i] = new PartyMember(stream, i == 0);
				}
				RecordStoreManager.closeStore();
			}
		}
		// The walking speed setting (see setWalkSpeed) also holds for a new or loaded party.
		this.party[0].moveStep = 2 << settings[4];
		// The look is applied again when sprites were dropped or when flags[101] names another
		// role. The direction is set again so the new frames face the same way.
		if (this.needRefresh || this.party[0].roleId != this.flags[101]) {
			this.party[0].setLook(this.flags[101]);
			this.party[0].setDirection(this.party[0].direction);
			this.needRefresh = false;
		}
		this.talkSprite = Sprite.loadSprite("talk", null, false);
		this.map.setViewSize(this.screenWidth, this.screenHeight);
		// The leader is added after the script has loaded its own actors.
		Character.addActor(this.party[0]);
		applyMapEvents();
		centerOn(this.party[0], 0);
		// Script block 0 runs once per entry. keyPressed runs block 2 on each field tick.
		ScriptEngine.run((byte) 0);
		this.playerReady = false;
	}

	private void applyMapEvents() {
		// Every type 1 key of this map puts the opened tile back on the fresh map, so opened
		// chests stay open after a reload.
		if (this.eventFlags != null && this.eventFlags.length > 0) {
			for (int i = 0; i < this.eventFlags.length; i++) {
				// map id in the top byte, tile x/y in the middle bytes, event type in the low byte
				if (this.eventFlags[i] >>> 24 == this.currentMapId && (this.eventFlags[i] & 0xFF) == 1) {
					// For a key 0x05030701, x is 3 and y is 7.
					int x = 0xFF & this.eventFlags[i] >> 16 & 0xFF;
					int y = 0xFF & this.eventFlags[i] >> 8 & 0xFF;
					this.map.setTile(x, y, this.map.openedTile);
				}
			}
		}
	}

	/**
	 * Used after a battle ends. It rebuilds the field map from currentMapId, puts the leader back
	 * on the spot startBattle saved, and runs script block 0 again. Battle images are dropped
	 * first so both maps are not held at once.
	 */
	private void resetMap() {
		drawTransition(this.graphics);
		if (this.messageBox != null)
			this.messageBox.clear();
		inputLocked = false;
		Character.battleActive = false;
		this.inBattle = false;
		// Battle actors and cached sprites go before the field map is built.
		this.map.release();
		Character.clearAll();
		Sprite.clearCache();
		this.cursorSprite = null;
		this.missImage = null;
		this.dropIds = null;
		this.battleFaces = null;
		this.barImage = null;
		this.battleExp = 0;
		sleepMs(100L);
		this.map = new GameMap(this.currentMapId + "", this);
		Character.setMapModel(this.map);
		this.map.setViewSize(this.screenWidth, this.screenHeight);
		this.talkSprite = Sprite.loadSprite("talk", null, false);
		// The battle may have changed the leader's frames, so the look, position, direction and
		// idle state are all set again.
		this.party[0].setLook(this.flags[101]);
		this.party[0].column = this.savedCol;
		this.party[0].row = this.savedRow;
		this.party[0].animating = false;
		this.party[0].state = 0;
		this.party[0].setDirection(this.savedDir);
		this.party[0].refresh();
		Character.addActor(this.party[0]);
		centerOn(this.party[0], 0);
		this.screenState = 0;
		applyMapEvents();
		ScriptEngine.run((byte) 0);
		restoreSoftKeys();
	}

	/**
	 * Scrolls the map from one camera point to another. Each frame moves steps pixels along the
	 * straight line and redraws. If Gfx.distance gives 50 and steps is 20, the frames land at
	 * 20/50 and 40/50 of the way and then at 60/50, which is clamped to the end point. A distance
	 * of 0 draws nothing.
	 */
	private void moveCamera(int sx, int sy, int sx2, int sy2, int steps) {
		int dx = sx2 - sx;
		int dy = sy2 - sy;
		int dist = Gfx.distance(dx, dy);
		int i = 0;
		do {
			if (i >= dist)
				break;
			i += steps;
			int x = sx + (dx * i) / dist;
			int y = sy + (dy * i) / dist;
			// The overshoot test depends on the direction of travel, so the last step clamps to
			// the target from either side.
			if (sx2 < sx ? x < sx2 : sx2 < x)
				x = sx2;
			if (sy2 < sy ? y < sy2 : sy2 < y)
				y = sy2;
			this.map.scrollTo(x, y);
			Character.updateAll();
			draw(this.graphics);
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		} while (true);
	}

	/**
	 * Centers the camera on a character. If the centered view fits inside the map, only the map
	 * scrolls. Otherwise each axis is clamped to the map edge and the character is drawn off
	 * center through offsetX and offsetY. With speed above 0 the camera glides there first.
	 */
	public final void centerOn(Character focus, int speed) {
		if (focus == null) {
			return;
		}
		int targetX = focus.column * GameMap.tileWidth;
		int targetY = focus.row * GameMap.tileHeight;
		int camX = targetX - (this.screenWidth - focus.width >> 1);
		int camY = targetY - (this.screenHeight - focus.height >> 1);
		focus.offsetX = 0;
		focus.offsetY = 0;
		// A view that touches the map edge exactly also goes to the clamped path below, because
		// the tests use a strict less-than.
		if (camX >= 0 && camX + this.screenWidth < this.map.pixelWidth && camY >= 0
				&& camY + this.screenHeight < this.map.pixelHeight) {
			if (speed > 0) {
				moveCamera(this.cameraX, this.cameraY, camX, camY, speed);
			}
			this.map.scrollTo(camX, camY);
			focus.setViewX(this.screenWidth - focus.width >> 1);
			focus.setViewY(this.screenHeight - focus.height >> 1);
			return;
		}
		int scrollX;
		int viewX;
		// Near the left edge the map stays at 0 and the sprite moves left of center. With a 240 px
		// screen, a 16 px sprite and column 2 on 16 px tiles, targetX is 32, viewX is 32 and
		// offsetX is -(120 - 8 - 32) = -80.
		if (camX < 0) {
			scrollX = 0;
			viewX = targetX;
			focus.offsetX = -(this.screenWidth / 2 - focus.width / 2 - viewX);
		} else if (camX + this.screenWidth >= this.map.pixelWidth) {
			scrollX = this.map.pixelWidth - this.screenWidth;
			focus.offsetX = targetX - (scrollX + this.screenWidth / 2 - focus.width / 2);
			viewX = focus.offsetX + this.screenWidth / 2 - focus.width / 2;
		} else {
			scrollX = camX;
			viewX = this.screenWidth / 2 - focus.width / 2;
		}
		int scrollY;
		int viewY;
		if (camY < 0) {
			// A map shorter than the screen gets a negative scroll of half the gap, which centers
			// it vertically.
			if (this.map.pixelHeight < this.screenHeight) {
				scrollY = this.map.pixelHeight - this.screenHeight >> 1;
				viewY = targetY - scrollY;
			} else {
				scrollY = 0;
				viewY = targetY;
			}
			focus.offsetY = -(this.screenHeight / 2 - focus.height / 2 - viewY);
		} else if (camY + this.screenHeight >= this.map.pixelHeight) {
			if (this.map.pixelHeight < this.screenHeight) {
				scrollY = this.map.pixelHeight - this.screenHeight >> 1;
			} else {
				scrollY = this.map.pixelHeight - this.screenHeight;
			}
			focus.offsetY = targetY - (scrollY + this.screenHeight / 2 - focus.height / 2);
			viewY = focus.offsetY + this.screenHeight / 2 - focus.height / 2;
		} else {
			scrollY = camY;
			viewY = this.screenHeight / 2 - focus.height / 2;
		}
		// Offsets are cut to a whole number of moveStep pixels, so stepping by moveStep lands back
		// on zero. Java's remainder keeps the sign, so -78 with step 4 becomes -76.
		focus.offsetX -= focus.offsetX % focus.moveStep;
		focus.offsetY -= focus.offsetY % focus.moveStep;
		if (speed > 0) {
			moveCamera(this.cameraX, this.cameraY, scrollX, scrollY, speed);
		}
		this.map.scrollTo(scrollX, scrollY);
		focus.setViewX(viewX);
		focus.setViewY(viewY);
	}

	private PartyMember findPartyMember(int id) {
		// Searches only the filled slots by member id and returns null if the id is not in the
		// party.
		for (int i = 0; i < this.partySize; i++) {
			if (this.party[i].id == id)
				return this.party[i];
		}
		return null;
	}

	private void closeOverlay() {
		// Removes all overlays and forgets the main menu, so addHp and addMp will not push it
		// back.
		this.gameCanvas.closeAllComponents();
		this.mainMenu = null;
	}

	/**
	 * Synchronized because messages may come from script code while the paint loop reads the box.
	 */
	public final synchronized void showMessage(String text) {
		this.messageBox.addMessage(text);
		this.messageVisible = true;
	}

	public final void addItems(int id, int count) {
		this.itemCounts[id] += count;
	}

	private void consumeItem(int id, int count) {
		// Asking for 0, or for more than is held, clears the whole count. With 3 held, consuming 5
		// leaves 0.
		if (count == 0 || this.itemCounts[id] < count)
			this.itemCounts[id] = 0;
		else
			this.itemCounts[id] -= count;
	}

	/**
	 * Only an item held in the inventory can be equipped. The old item in that slot goes back
	 * first, then the new one leaves the inventory. For member 2 and an item of type 3 the slot is
	 * index 2 * 6 + 2 = 14.
	 */
	public final void equipItem(int memberId, int itemId) {
		if (this.itemCounts[itemId] > 0) {
			ItemData item = ItemData.getById(itemId);
			int j = item.type - 1;
			unequipSlot(memberId, item.type);
			this.equipSlots[memberId * 6 + j] = itemId;
			this.itemCounts[itemId]--;
		}
	}

	private void unequipSlot(int memberId, byte slotIndex) {
		// slotIndex is the item type from 1 to 6, so it is turned into an offset from 0 to 5.
		byte index = (byte) (slotIndex - 1);
		int itemId = this.equipSlots[memberId * 6 + index];
		this.equipSlots[memberId * 6 + index] = 0;
		// Removing gear can lower the maxima, so HP and MP are clamped to the new maxima.
		if (itemId != 0) {
			addItems(itemId, 1);
			PartyMember member = findPartyMember(memberId);
			short hpMax = member.getMaxHp();
			if (member.hp > hpMax) {
				member.hp = hpMax;
			}
			short mpMax = member.getMaxMp();
			if (member.mp > mpMax) {
				member.mp = mpMax;
			}
		}
	}

	public final String[] memberNames() {
		// Always four entries. Empty slots read "-", so a menu can list all four.
		String[] names = new String[4];
		for (int i = 0; i < 4; i++) {
			names[i] = this.party[i] == null ? "-" : this.party[i].name;
		}
		return names;
	}

	public final int[] memberIds() {
		// Always four entries, with -1 for empty slots.
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			ids[i] = this.party[i] != null ? this.party[i].id : -1;
		}
		return ids;
	}

	/**
	 * Runs a command id. The ids double as indexes into UiText.menuLabels and as the values menus
	 * return, so a menu choice feeds back into this method. Submenus call it again with the chosen
	 * id.
	 */
	public final void handleCommand(byte command) {
		switch (command) {
			case 3: {
				// The system menu offers save (4), load (5), settings (6) and return to title (7).
				showChoice(new int[] { 4, 5, 6, 7 }, UiText.menuLabels[3]);
				return;
			}
			case 4: {
				showSaveSlots(true);
				return;
			}
			case 5: {
				showSaveSlots(false);
				return;
			}
			case 6: {
				showSettingsMenu();
				return;
			}
			case 7: {
				// The dialog returns 0 for yes. The two pops remove this choice menu and the menu
				// that opened it.
				if (promptChoice("\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", (byte) 1, true) == 0) {
					this.gameCanvas.popComponent();
					this.gameCanvas.popComponent();
					drawTransition(this.graphics);
					Character.battleActive = false;
					returnToTitle();
					return;
				}
				break;
			}
			case 8:
			case 9:
			case 10: {
				// With a charge mode above 0, slots 1 and 2 need purchase 18 to return 2. Slot 0
				// needs nothing.
				if (SmsOrderForm.getChargeMode() > 0 && command - 8 > 0
						&& SmsOrderForm.purchase((byte) 18, this.midlet) != 2) {
					break;
				}
				int slot = command - 8;
				// A used slot (settings byte 1) asks first. The save goes ahead unless the dialog
				// returns 1.
				if (settings[slot + 1] != 1
						|| promptChoice("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?",
								(byte) 1, true) != 1) {
					try {
						// The store is prepared before writing. An unsaved game creates fresh
						// slots, a game from another slot copies its store so member records not
						// rewritten below are carried over, and the same slot simply opens.
						if (saveSlot == -1) {
							RecordStoreManager.openAndInitSlots("grlb_" + slot);
						} else if (saveSlot != slot) {
							RecordStoreManager.copyRecordStore("grlb_" + saveSlot, "grlb_" + slot);
						} else {
							RecordStoreManager.openWithMinRecords("grlb_" + slot, 5);
						}
						ByteArrayOutputStream outputStream;
						DataOutputStream dos = new DataOutputStream(outputStream = new ByteArrayOutputStream());
						// The main record must match the order loadGame reads. Version 2 comes
						// first, then the map, flags, items, equipment, defeats, party ids and
						// event keys.
						dos.writeByte(2);
						dos.writeByte(this.currentMapId);
						for (int i = 0; i < this.flags.length; i++) {
							dos.writeByte(this.flags[i]);
						}
						for (int i = 0; i < 256; i++) {
							dos.writeInt(this.itemCounts[i]);
						}
						for (int i = 0; i < this.equipSlots.length; i++) {
							dos.writeInt(this.equipSlots[i]);
						}
						for (int i = 0; i < this.defeatCounts.length; i++) {
							dos.writeInt(this.defeatCounts[i]);
						}
						dos.writeByte(this.partySize);
						for (int i = 0; i < this.partySize; i++) {
							dos.writeByte(this.partyIds[i]);
						}
						if (this.eventFlags == null) {
							dos.writeByte(0);
						} else {
							dos.writeByte(this.eventFlags.length);
							for (int i = 0; i < this.eventFlags.length; i++) {
								dos.writeInt(this.eventFlags[i]);
							}
						}
						RecordStoreManager.saveRecord(outputStream.toByteArray(), 1);
						// Each member, in the party or in reserve, is written to record 2 + id,
						// where enterMap and joinParty read it back.
						for (int i = 0; i < this.partySize; i++) {
							ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
							this.party[i].save(new DataOutputStream(arrayOutputStream));
							RecordStoreManager.saveRecord(arrayOutputStream.toByteArray(), 2 + this.party[i].id);
						}
						if (this.reserveParty != null) {
							Enumeration reserve = this.reserveParty.elements();
							while (reserve.hasMoreElements()) {
								PartyMember member = (PartyMember) reserve.nextElement();
								ByteArrayOutputStream arrayOutputStream2 = new ByteArrayOutputStream();
								member.save(new DataOutputStream(arrayOutputStream2));
								RecordStoreManager.saveRecord(arrayOutputStream2.toByteArray(), 2 + member.id);
							}
						}
						RecordStoreManager.closeStore();
						// The slot is marked as used, and its label becomes a timestamp in the
						// settings store.
						settings[slot + 1] = 1;
						RecordStoreManager.openWithMinRecords("grlb_", 1);
						saveNames[slot] = Gfx.timestamp();
						saveSettings();
						RecordStoreManager.closeStore();
						promptChoice("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) -1, true);
						// saveSlot is set last. Later loads of members come from this slot's
						// store.
						saveSlot = (byte) slot;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reserve members are now held in the slot's records, which joinParty reads, so
				// the table is dropped.
				this.reserveParty = null;
				return;
			}
			case 11:
			case 12:
			case 13: {
				// Commands 11 to 13 load slots 0 to 2. An empty slot does nothing.
				byte slot = (byte) (command - 11);
				if (settings[slot + 1] == 1) {
					this.gameCanvas.popComponent();
					this.gameCanvas.popComponent();
					drawTransition(this.graphics);
					// The party and events are cleared so enterMap rebuilds the party from the
					// loaded slot. clearBattleState drops the current map and actors first.
					this.party = null;
					this.eventFlags = null;
					clearBattleState();
					// Items are cleared before loading, although loadGame then reads all 256
					// counts.
					for (int i = 0; i < 256; i++) {
						this.itemCounts[i] = 0;
					}
					saveSlot = slot;
					loadGame(slot);
					enterMap(this.startMap);
					this.gameCanvas.setSoftKeys((byte) 0, (byte) -1);
					this.reserveParty = null;
					return;
				}
				break;
			}
			case 14: {
				// The inBattle flag decides whether the battle track or the map track resumes.
				setAudio(false, this.inBattle);
				return;
			}
			case 15: {
				setAudio(true, this.inBattle);
				return;
			}
			case 16: {
				// Along with the labels showSettingsMenu shows, these three commands cycle the
				// walking speed 0 to 1, 1 to 2 and 2 to 0.
				setWalkSpeed((byte) 1);
				return;
			}
			case 17: {
				setWalkSpeed((byte) 0);
				return;
			}
			case 18: {
				setWalkSpeed((byte) 2);
				return;
			}
			case 26: {
				// A plain attack uses the actor's first skill.
				useSkill(this.actor.skills[0]);
				return;
			}
			case 27: {
				openSkillList();
				return;
			}
			case 28: {
				TextLines items;
				String[] nameLines;
				String[] descLines;
				int[] itemIds;
				// An empty inventory shows one placeholder line with id -1.
				if ((items = filterItems(null, (byte) 0)).size == 0) {
					nameLines = new String[] { "\u7a7a" };
					descLines = new String[] { "\u65e0\u7269\u54c1" };
					itemIds = new int[] { -1 };
				} else {
					nameLines = itemNames(items);
					descLines = itemDescriptions(items);
					itemIds = itemIds(items);
				}
				ListMenu itemMenu;
				(itemMenu = new ListMenu(this.screenWidth, 4, null, nameLines, itemIds)).setPosition(0, 0);
				itemMenu.setSoftKeys((byte) 0, (byte) 1);
				int selection;
				if ((selection = ListMenu.showWithHelp(true, itemMenu, descLines, true, this.gameCanvas)) != -1) {
					// The chosen item id is used on the acting member's own party slot.
					useItemOn(memberSlot((byte) this.actor.id), selection);
					return;
				}
				break;
			}
			case 29: {
				// The shop has a fixed stock. showShop skips ids with no item data.
				addShopItem((short) 26);
				addShopItem((short) 27);
				addShopItem((short) 28);
				addShopItem((short) 1);
				addShopItem((short) 2);
				addShopItem((short) 3);
				addShopItem((short) 4);
				addShopItem((short) 5);
				addShopItem((short) 11);
				addShopItem((short) 12);
				addShopItem((short) 13);
				addShopItem((short) 14);
				addShopItem((short) 15);
				addShopItem((short) 21);
				addShopItem((short) 22);
				addShopItem((short) 23);
				addShopItem((short) 24);
				addShopItem((short) 25);
				showShop();
				return;
			}
			case 30: {
				// Resting restores a twentieth of each base maximum, at least 2. A base of 100
				// gives 5, and a base of 30 gives 1, raised to 2.
				int hp = this.actor.baseMaxHp / 20;
				this.actor.healHp(hp < 2 ? 2 : hp);
				int mp = this.actor.baseMaxMp / 20;
				this.actor.healMp(mp < 2 ? 2 : mp);
				this.actor.endTurn();
				this.actor.updateStatus();
				this.actor = null;
				return;
			}
			case 31: {
				tryEscape();
				return;
			}
			case 36: {
				// Commands 36 to 42 grant their rewards only when SmsOrderForm.purchase returns 2.
				if (SmsOrderForm.purchase((byte) 10, this.gameCanvas.midlet) == 2) {
					// Turns on the experience bonus, which doubles winBattle's shared exp, and
					// stores it at once.
					settings[5] = 1;
					RecordStoreManager.openWithMinRecords("grlb_", 1);
					saveSettings();
					RecordStoreManager.closeStore();
					return;
				}
				break;
			}
			case 37: {
				if (SmsOrderForm.purchase((byte) 11, this.gameCanvas.midlet) == 2) {
					this.flags[88] = 1;
					return;
				}
				break;
			}
			case 38: {
				if (SmsOrderForm.purchase((byte) 12, this.gameCanvas.midlet) == 2) {
					this.itemCounts[0] += 10000;
					return;
				}
				break;
			}
			case 39: {
				if (SmsOrderForm.purchase((byte) 13, this.gameCanvas.midlet) == 2) {
					addItems(200, 100);
					return;
				}
				break;
			}
			case 40: {
				if (SmsOrderForm.purchase((byte) 14, this.gameCanvas.midlet) == 2) {
					for (int member = 0; member < this.partySize; member++) {
						// Up to three levels per member, stopping at 30. Each round adds exactly
						// the exp the next level needs.
						for (int times = 0; times < 3 && this.party[member].level < 30; times++) {
							this.party[member].exp += this.party[member].expToNext();
							levelUp(this.party[member], true);
						}
					}
				}
				break;
			}
			case 41: {
				if (SmsOrderForm.purchase((byte) 15, this.gameCanvas.midlet) == 2) {
					addItems(201, 1);
					return;
				}
				break;
			}
			case 42: {
				if (SmsOrderForm.purchase((byte) 16, this.gameCanvas.midlet) == 2) {
					addItems(204, 1);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public final boolean confirmPrompt(String message) {
		// True when the dialog returns 0, that is, when DialogLoop.runDialog returns true.
		return promptDialog(3, message, (byte) 0, (byte) 1, true) == 0;
	}

	private int promptChoice(String message, byte cancelKey, boolean drawScene) {
		return promptDialog(3, message, (byte) 0, cancelKey, drawScene);
	}

	/**
	 * lines sets the dialog height in text lines. The result is 0 when runDialog returns true and
	 * 1 otherwise.
	 */
	private int promptDialog(int lines, String message, byte selectKey, byte cancelKey, boolean drawScene) {
		return DialogLoop.runDialog(message, lines, selectKey, cancelKey, this.gameCanvas, drawScene) ? 0 : 1;
	}

	public static void sleepMs(long ms) {
		// Interruption is ignored, so a wait may end early.
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * The battle menu is popped before its command runs, so the command can push its own list or
	 * target prompt.
	 */
	public final void onConfirm(Component component) {
		if (component == this.tradePanel) {
			this.tradePanel.confirmTrade();
		} else if (component == this.battleMenu) {
			this.gameCanvas.popComponent();
			handleCommand(this.battleMenu.selectedIcon());
			System.out.println("battleMenu.getSelection()" + this.battleMenu.selectedIcon());
			this.battleMenu = null;
		}
	}

	/**
	 * Cancelling the main menu fades the field back in, and cancelling the shop also ends the talk
	 * that opened it.
	 */
	public final void onCancel(Component component) {
		if (component == this.mainMenu) {
			this.mainMenu = null;
			this.gameCanvas.popComponent();
			fadeScreen(this.graphics, false);
		} else if (component == this.tradePanel) {
			this.tradePanel = null;
			this.gameCanvas.popComponent();
			finishTalk();
		} else if (component == this.battleMenu) {
			this.battleMenu = null;
			this.gameCanvas.popComponent();
		}
	}

	public final void onSelect(Component component) {
		// A select on a shop screen confirms nothing, so only other components go through
		// onConfirm.
		if (!(component instanceof ShopScreen)) {
			onConfirm(component);
		}
	}

	public final void restoreSoftKeys() {
		// The normal field soft keys are shown only outside battle and off maps 59, 61 and 62.
		if (!this.inBattle && this.currentMapId != 59 && this.currentMapId != 61 && this.currentMapId != 62) {
			this.gameCanvas.setSoftKeys((byte) 4, (byte) -1);
		} else {
			this.gameCanvas.clearSoftKeys();
		}
	}

	public final void release() {
		clearBattleState();
		if (this.reserveParty != null) {
			this.reserveParty.clear();
			this.reserveParty = null;
		}
	}

	/**
	 * Drops everything tied to the current map: music, sprite cache, every actor's frames, battle
	 * images, actors, script and the map. It is used before loading a slot or changing area and by
	 * release. Afterwards map is null until enterMap runs.
	 */
	private void clearBattleState() {
		MidiPlayer.fadeOutAndClose();
		Sprite.clearCache();
		// Sprites are dropped, so enterMap must reload the leader's look.
		this.needRefresh = true;
		Enumeration elements = Character.actors.elements();
		while (elements.hasMoreElements()) {
			Character member = (Character) elements.nextElement();
			member.currentAnim = null;
			member.frames = null;
		}
		this.powRightImage = null;
		this.powLeftImage = null;
		this.numImageB = null;
		this.numImageA = null;
		this.numImage = null;
		this.timeImage = null;
		this.numButtonImages = null;
		Character.clearAll();
		ScriptEngine.clear();
		this.map.release();
		this.map = null;
		System.gc();
	}

	private static boolean[] unusableFlags(int[] skillIds, Character caster) {
		// Marks menu entries the caster cannot use: ids with no skill data and skills costing more
		// MP than the caster has.
		boolean[] flags = new boolean[skillIds.length];
		for (int i = 0; i < flags.length; i++) {
			Skill skill;
			if ((skill = Skill.getById(skillIds[i])) == null || skill.mpCost > caster.mp) {
				flags[i] = true;
			}
		}
		return flags;
	}

	/**
	 * Adds items with a nonzero count in id order. A typeFilter of -1 takes every type, and 0
	 * takes consumables. The result can be appended to a list passed in.
	 */
	public final TextLines filterItems(TextLines result, byte typeFilter) {
		if (result == null) {
			result = new TextLines();
		}
		for (int i = 0; i < 256; i++) {
			ItemData item = ItemData.getById(i);
			if (this.itemCounts[i] != 0 && item != null && (item.type == typeFilter || typeFilter == -1)) {
				result.add(item);
			}
		}
		return result;
	}

	public final String[] itemNames(TextLines items) {
		String[] names = new String[items.size];
		for (int i = 0; i < items.size; i++) {
			ItemData item = (ItemData) items.get(i);
			// The count is shown after the name.
			names[i] = item.name + "   \u00d7 " + this.itemCounts[item.id];
		}
		return names;
	}

	public final String[] itemCountLabels(TextLines items) {
		String[] labels = new String[items.size];
		for (int i = 0; i < items.size; i++) {
			ItemData item = (ItemData) items.get(i);
			labels[i] = this.itemCounts[item.id] + "   " + item.name;
		}
		return labels;
	}

	private static String[] itemDescriptions(TextLines items) {
		String[] descriptions = new String[items.size];
		for (int i = 0; i < items.size; i++) {
			descriptions[i] = ((ItemData) items.get(i)).description;
		}
		return descriptions;
	}

	public static int[] itemIds(TextLines items) {
		int[] ids = new int[items.size];
		for (int i = 0; i < items.size; i++) {
			ids[i] = ((ItemData) items.get(i)).id;
		}
		return ids;
	}

	/**
	 * Uses an item from the given party slot. Consumables (type 0) heal HP or MP or revive, in
	 * battle on a chosen party target and in the field on the selected member. Types other than 0
	 * and 7 are equipped if the user qualifies. The consumed flag makes sure one use takes one
	 * item even when an item does several things.
	 */
	public final void useItemOn(byte memberSlot, int itemId) {
		ItemData item = ItemData.getById(itemId);
		if (memberSlot < 0 || item == null) {
			return;
		}
		PartyMember user = this.party[memberSlot];
		this.selectedMember = memberSlot;
		if (item.type == 0) {
			boolean consumed = false;
			Character target = null;
			// Effect 5 in battle revives a target in state 60, the state the battle code counts as
			// knocked out, and raises livingCount again.
			if (item.effect == 5 && this.inBattle) {
				if ((target = promptTarget(3, 5, null)) == null) {
					return;
				}
				if (target.state == 60) {
					target.resetIdle();
					this.livingCount++;
					consumed = true;
					consumeItem(itemId, 1);
				}
			}
			if (item.hpGain != 0) {
				// In battle a target is asked for, unless the revive step already chose one. The
				// loop draws frames until the floating number is gone.
				if (this.inBattle) {
					if (item.effect != 5) {
						target = promptTarget(3, 5, null);
					}
					if (target == null) {
						return;
					}
					if (!consumed) {
						consumed = true;
						consumeItem(itemId, 1);
					}
					target.popNumber(target.healHp(item.hpGain), true);
					while (target.messages.size > 0) {
						Character.updateAll();
						draw(this.graphics);
						this.gameCanvas.flushGraphics();
						sleepMs(18L);
					}
					target.updateStatus();
				} else {
					if (!consumed) {
						consumed = true;
						consumeItem(itemId, 1);
					}
					// Outside battle the heal goes to selectedMember through addHp, which shows
					// the amount over the leader.
					addHp(item.hpGain);
				}
			}
			if (item.mpGain != 0) {
				if (this.inBattle) {
					// An item that gives only MP asks for its target here. One that gives both
					// reuses the HP target.
					if (item.hpGain == 0) {
						target = promptTarget(3, 5, null);
					}
					if (target == null) {
						return;
					}
					if (!consumed) {
						consumeItem(itemId, 1);
					}
					target.popNumber(target.healMp(item.mpGain), false);
					while (target.messages.size > 0) {
						Character.updateAll();
						draw(this.graphics);
						this.gameCanvas.flushGraphics();
						sleepMs(18L);
					}
					target.updateStatus();
				} else {
					if (!consumed) {
						consumeItem(itemId, 1);
					}
					addMp(item.mpGain);
				}
			}
			// Using an item takes the battler's turn.
			if (this.inBattle) {
				this.actor.endTurn();
				this.actor = null;
			}
		} else if (item.type != 7) {
			// Other types are gear. Type 7 items cannot be used from here.
			if (item.isUsableBy(user)) {
				equipItem(user.id, itemId);
				promptChoice(user.name + "\u5df2\u7ecf\u88c5\u5907\u4e86" + item.name, (byte) -1, true);
			} else {
				promptChoice(user.name + "\u8fd8\u6ca1\u6709\u8fbe\u5230\u88c5\u5907" + item.name + "\u7684\u6761\u4ef6",
						(byte) -1, true);
			}
		}
	}

	/**
	 * Adds levels while the member is below 30 and has enough exp, so one large gain can add
	 * several levels. If expToNext gives 100 and then 120, an exp of 250 gives two levels with 30
	 * left. Each level applies row level of the role file. A nonzero last entry teaches a skill,
	 * and its name is added to learnText.
	 */
	private boolean levelUp(Character member, boolean full) {
		boolean leveled = false;
		while (member.level < 30 && member.exp >= member.expToNext()) {
			leveled = true;
			member.exp -= member.expToNext();
			member.level++;
			short[] row = loadSkillRow(member.id, member.level);
			member.applyLevelRow(row);
			short skillId;
			if ((skillId = row[row.length - 1]) != 0) {
				Skill skill = Skill.getById(skillId);
				if (this.learnText == null) {
					this.learnText = "\u5df2\u4e60\u5f97#r" + skill.name + "#";
				} else {
					this.learnText = this.learnText + "\u3001#r" + skill.name + "#";
				}
				member.learnSkill(skillId);
			}
		}
		return leveled;
	}

	/**
	 * Walks a character through a list of tile points, one step per point, skipping points equal
	 * to the current tile. Each step blocks, drawing frames until the character's state returns to
	 * 0. With follow set, the walking character gets an extra update per frame.
	 */
	private void walkTarget(Character character, TextLines stepPoints, boolean follow) {
		int count = stepPoints.size;
		for (int i = 0; i < count; i++) {
			byte[] point = (byte[]) stepPoints.get(i);
			if (point[0] == character.column && point[1] == character.row) {
				continue;
			}
			character.startStep(stepDirection(character.column, character.row, point[0], point[1]));
			while (character.state != 0) {
				sleepMs(20L);
				if (follow) {
					character.update();
				}
				Character.updateAll();
				draw(this.graphics);
				this.gameCanvas.flushGraphics();
			}
		}
		character.state = 0;
		character.startWalking();
		sleepMs(20L);
	}

	/**
	 * Gives the step direction between neighbouring tiles: 0 when the target row is smaller, 1
	 * when larger, 2 when the target column is smaller, 3 when larger. A diagonal pair gives 0.
	 */
	private static byte stepDirection(int sx, int sy, int tx, int ty) {
		if (sx == tx) {
			return (byte) (sy > ty ? 0 : 1);
		}
		if (sy == ty) {
			return (byte) (sx > tx ? 2 : 3);
		}
		return 0;
	}

	private void showChoice(int[] labelKeys, String message) {
		String[] labels = nameList(labelKeys);
		ListMenu menu;
		(menu = new ListMenu((this.screenWidth >> 1) + (this.screenWidth >> 2),
				labels.length + (message != null ? 1 : 0), message, labels, labelKeys)).setSoftKeys((byte) 0, (byte) 1);
		// The chosen label id goes straight back into handleCommand.
		handleCommand((byte) ListMenu.show(true, menu, this.gameCanvas));
	}

	public final void showSaveSlots(boolean saving) {
		String[] labels = new String[] { saveNames[0], saveNames[1], saveNames[2] };
		// The same three names lead to commands 8 to 10 when saving and 11 to 13 when loading.
		int[] actions = saving ? new int[] { 8, 9, 10 } : new int[] { 11, 12, 13 };
		ListMenu menu;
		(menu = new ListMenu((this.screenWidth >> 1) + (this.screenWidth >> 2), labels.length + 1,
				UiText.menuLabels[saving ? 4 : 5], labels, actions)).setSoftKeys((byte) 0, (byte) 1);
		handleCommand((byte) ListMenu.show(true, menu, this.gameCanvas));
	}

	public final void showSettingsMenu() {
		byte speed = getWalkSpeed();
		// Speed 0 shows label 16, 1 shows 18 and 2 shows 17. Choosing a label runs the
		// matching command.
		int speedLabel = speed == 0 ? 16 : speed == 1 ? 18 : 17;
		int[] entries;
		if (this.inBattle) {
			// In battle the settings menu also offers command 7, return to title.
			entries = new int[] { isAudioOn() ? 14 : 15, speedLabel, 7 };
		} else {
			entries = new int[] { isAudioOn() ? 14 : 15, speedLabel };
		}
		String[] labels = nameList(entries);
		ListMenu menu;
		(menu = new ListMenu((this.screenWidth >> 1) + (this.screenWidth >> 2), labels.length + 1,
				UiText.menuLabels[6], labels, entries)).setSoftKeys((byte) 0, (byte) 1);
		handleCommand((byte) ListMenu.show(true, menu, this.gameCanvas));
	}

	private void openBattleMenu() {
		// The icon menu comes from the battle map's ring data. This screen is its listener, so
		// onConfirm runs the chosen icon as a command.
		this.battleMenu = new IconMenu(this, this.gameCanvas, this.map.battleRing);
		this.battleMenu.setSoftKeys((byte) 0, (byte) -1);
		this.battleMenu.listener = this;
		this.gameCanvas.pushComponent(this.battleMenu);
	}

	/**
	 * Finds the party slot of a member id. A missing id gives slot 0.
	 */
	public final byte memberSlot(byte id) {
		for (byte i = 0; i < this.party.length; i++) {
			if (this.party[i] != null && this.party[i].id == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Lists the actor's skills with the last one used first and the rest in their stored order.
	 * Skills {5, 9, 12} with lastSkill 9 list as {9, 5, 12}. Entries with id 0 show "-". Skills
	 * the actor cannot pay for are greyed out through unusableFlags.
	 */
	private void openSkillList() {
		int[] skills = new int[this.actor.skills.length];
		int i = 0;
		if (this.actor.lastSkill != 0) {
			skills[0] = this.actor.lastSkill;
			i = 1;
		}
		for (int j = 0; j < skills.length; j++) {
			if (this.actor.lastSkill != this.actor.skills[j]) {
				skills[i] = this.actor.skills[j];
				i++;
			}
		}
		String[] labels = new String[skills.length];
		for (int k = 0; k < labels.length; k++) {
			if (skills[k] != 0)
				labels[k] = ((Skill) Skill.table.get(skills[k])).name;
			else
				labels[k] = "-";
		}
		int menuWidth = (this.screenWidth >> 1) + (this.screenWidth >> 2);
		String name = this.actor.name;
		// In battle 67 this actor's menu shows a different title string.
		if ("郭子仪".equals(name) && this.pendingBattleId == 67)
			name = "\u767d\u864e\u661f";
		ListMenu skillMenu;
		(skillMenu = new ListMenu(menuWidth, 6, name, labels, skills)).drawStaticFrame = true;
		skillMenu.animateFrame = false;
		skillMenu.disabled = unusableFlags(skills, this.actor);
		skillMenu.setSoftKeys((byte) 0, (byte) 1);
		short selection;
		// Only a positive skill id is used, so cancel and empty entries do nothing.
		if ((selection = (short) ListMenu.show(true, skillMenu, this.gameCanvas)) > 0) {
			useSkill(selection);
		}
	}

	/**
	 * Escape succeeds when a roll from 0 to 99 is at most 65 + actor speed - the highest
	 * escapeResist among enemies, and the battle allows escape. With speed 20 and resist 30 the
	 * chance is 55, which passes on 56 of 100 rolls. The turn ends whether or not it works.
	 */
	private void tryEscape() {
		short maxEnemyResist = 0;
		Enumeration elements = Character.actors.elements();
		while (elements.hasMoreElements()) {
			Character member;
			if ((member = (Character) elements.nextElement()).type == 2) {
				maxEnemyResist = maxEnemyResist < member.escapeResist ? member.escapeResist : maxEnemyResist;
			}
		}
		int chance = 65 + this.actor.getSpeed() - maxEnemyResist;
		int roll = Math.abs(Gfx.random.nextInt() % 100);
		this.actor.endTurn();
		this.actor = null;
		if (roll <= chance && this.canEscape) {
			promptChoice("\u9003\u8dd1\u6210\u529f", (byte) -1, true);
			// Knocked-out members get a tenth of base HP back before the field returns.
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state == 60) {
					this.party[i].hp += this.party[i].baseMaxHp / 10;
					this.party[i].state = 0;
				}
			}
			resetMap();
			return;
		}
		promptChoice("\u9003\u8dd1\u5931\u8d25", (byte) -1, true);
	}

	/**
	 * Turns touch input into battle input. In target mode only the three enemy points are
	 * hit-tested, with a box 32 px wide reaching 32 px above and 8 px below each point's center.
	 * The first tap selects a point and a second tap on it confirms. On the combo pad a tap
	 * becomes a digit key.
	 */
	public final boolean pointerPressed(int x, int y) {
		if (this.targetMode) {
			for (int i = 0; i < 3; i++) {
				int tx = this.formationPoints[i][0] * GameMap.tileWidth + 8;
				int ty = this.formationPoints[i][1] * GameMap.tileHeight + 8;
				if (x >= tx - 16 && x < tx + 16 && y >= ty - 32 && y < ty + 8) {
					if (this.targetIndex == i) {
						this.targetConfirmed = true;
					} else {
						this.targetIndex = i;
					}
					return true;
				}
			}
		} else if (this.showCountdown) {
			// Same grid origin as drawKeyPad, so taps match the drawn buttons. A 240 px wide
			// screen gives (240 - 120) >> 1 = 60.
			int ox = this.screenWidth - 96 - 24 >> 1;
			int oy = this.screenHeight - 78 - 24 >> 1;
			for (int i = 0; i < 9; i++) {
				// The 3 x 3 pad has cells 44 px apart across and 38 px down. A tap is stored as
				// key code KEY_NUM1 + i, which are the digit keys '1' to '9'.
				int cx = ox + i % 3 * 44 + 16;
				int cy = oy + i / 3 * 38 + 13;
				if (cx - 16 <= x && cx + 16 >= x && cy - 13 < y && cy + 13 > y) {
					this.gameCanvas.lastKey = GameCanvas.KEY_NUM1 + i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Blocks until a formation point from low to high is chosen, skipping points with no actor.
	 * Key bit 1 moves forward, 2 moves back, 16 or 32 or a confirming tap accepts, and 64 cancels
	 * with null. Group skills (targetType 1 or 2) accept the first occupied point at once. Empty
	 * points are skipped in the last direction moved, wrapping from high to low and back.
	 */
	private Character promptTarget(int low, int high, Skill skill) {
		this.gameCanvas.setSoftKeys((byte) 0, (byte) 1);
		this.targetIndex = low;
		int step = 1;
		this.targetMode = true;
		this.targetConfirmed = false;
		while (true) {
			Character target;
			if ((target = Character.getActorAt(this.formationPoints[this.targetIndex][0],
					this.formationPoints[this.targetIndex][1])) != null) {
				int key = this.gameCanvas.keyState;
				if (skill != null && (skill.targetType == 1 || skill.targetType == 2)) {
					key = 16;
				}
				this.gameCanvas.resetKeys();
				if (key == 1) {
					step = 1;
				} else if (key == 2) {
					step = -1;
				} else {
					if (this.targetConfirmed || key == 16 || key == 32) {
						this.gameCanvas.clearSoftKeys();
						this.targetMode = false;
						return target;
					}
					if (key == 64) {
						this.targetMode = false;
						this.gameCanvas.clearSoftKeys();
						return null;
					}
					Character.updateAll();
					draw(this.graphics);
					// The cursor is drawn where the target's screen position falls after the
					// camera and map origin.
					int cx = target.screenX - this.cameraX - GameMap.originX;
					int cy = target.screenY - this.cameraY;
					if (this.cursorSprite == null) {
						this.graphics.setColor(255);
						this.graphics.drawRect(cx, cy, 8, 4);
					} else {
						this.cursorSprite.draw(cx, cy, this.graphics);
						this.cursorSprite.nextFrame();
					}
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					Gfx.drawText(target.name, 1, 1, 16777215, this.graphics);
					this.gameCanvas.flushGraphics();
					sleepMs(20L);
					continue;
				}
			}
			this.targetIndex += step;
			if (this.targetIndex > high) {
				this.targetIndex = low;
				continue;
			}
			if (this.targetIndex < low) {
				this.targetIndex = high;
			}
		}
	}

	/**
	 * Offensive skills (kind 0) pick an enemy and go through castOnTarget, which ends the turn
	 * itself. Other kinds work on the party side. Status effect 5 goes through castStatus and the
	 * rest heal through castHeal, and the caster's turn ends here with MP paid afterwards.
	 */
	private void useSkill(short skillId) {
		Skill skill;
		if ((skill = Skill.getById(skillId)) == null) {
			return;
		}
		if (skill.kind == 0) {
			Character target;
			if ((target = promptTarget(0, 2, skill)) != null) {
				this.actor.mp -= skill.mpCost;
				castOnTarget(target, skill);
			}
		} else if (skill.targetType == 0) {
			Character target;
			if ((target = promptTarget(3, 5, skill)) != null) {
				if (skill.statusEffect == 5) {
					castStatus(target, skill);
				} else {
					castHeal(target, skill);
				}
				this.actor.endTurn();
				this.actor.mp -= skill.mpCost;
				this.actor.updateStatus();
				this.actor = null;
			}
		} else {
			if (skill.statusEffect == 5) {
				castStatus(null, skill);
			} else {
				castHeal(null, skill);
			}
			this.actor.endTurn();
			this.actor.mp -= skill.mpCost;
			this.actor.updateStatus();
			this.actor = null;
		}
	}

	/**
	 * Works out who an attack reaches. Single-target skills hit only the chosen character. For
	 * group skills, a party caster using a kind other than 1 hits every enemy actor, while an
	 * enemy caster, or kind 1, hits each party member from firstMember on who is not in state 60.
	 */
	private Character[] targetsFor(Character primary, Skill skill, boolean partySide) {
		Character[] targets;
		if (skill.targetType != 1 && skill.targetType != 2) {
			targets = new Character[] { primary };
		} else if (partySide && (!partySide || skill.kind != 1)) {
			targets = new Character[this.enemyCount];
			int index = 0;
			Enumeration enumeration = Character.actors.elements();
			while (enumeration.hasMoreElements()) {
				Character member;
				if ((member = (Character) enumeration.nextElement()).type == 2) {
					targets[index++] = member;
				}
			}
		} else {
			int count = 0;
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state != 60) {
					count++;
				}
			}
			targets = new Character[count];
			int index = 0;
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state != 60 && this.party[i] != null) {
					targets[index++] = this.party[i];
				}
			}
		}
		return targets;
	}

	/**
	 * A target is settled when its floating numbers are gone, no fail text shows, and its state is
	 * 0 or 60. castOnTarget waits for this before ending the turn.
	 */
	private static boolean allDone(Character[] targets) {
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].messages.size > 0 || targets[i].showFailText
					|| (targets[i].state != 0 && targets[i].state != 60)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Plays the skill animation over every target, then applies the skill's status effect to those
	 * not in state 60. A group cast from a party member (type 0) covers living party members, and
	 * from an enemy it covers living enemies. The party array is sized by livingCount, so that
	 * count must match the members found.
	 */
	private void castStatus(Character primary, Skill skill) {
		Character[] targets;
		if (skill.targetType == 0) {
			targets = new Character[] { primary };
		} else if (this.actor.type == 0) {
			targets = new Character[this.livingCount];
			int index = 0;
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state != 60) {
					targets[index++] = this.party[i];
				}
			}
		} else {
			targets = new Character[this.enemyCount];
			int index = 0;
			Enumeration enumeration = Character.actors.elements();
			while (enumeration.hasMoreElements()) {
				Character member;
				if ((member = (Character) enumeration.nextElement()).type == 2 && member.state != 60) {
					targets[index++] = member;
				}
			}
		}
		skill.startAnimation();
		// Blocks until every frame is drawn. The scene is redrawn under each frame.
		while (skill.animation.frameIndex < skill.animation.frameCount) {
			draw(this.graphics);
			for (int i = 0; i < targets.length; i++) {
				int dx = targets[i].screenX + GameMap.originX;
				int dy = targets[i].screenY - GameMap.tileHeight - GameMap.originY;
				skill.animation.draw(dx, dy, this.graphics);
			}
			skill.nextFrame();
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		}
		skill.animation = null;
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].state != 60) {
				targets[i].pendingSkill = skill;
				targets[i].applySpecialEffect(skill.statusEffect);
			}
		}
	}

	/**
	 * Works like castStatus, but heals each target still standing by the skill's power and shows
	 * the amount.
	 */
	private void castHeal(Character primary, Skill skill) {
		Character[] targets;
		if (skill.targetType == 0) {
			targets = new Character[] { primary };
		} else if (this.actor.type == 0) {
			targets = new Character[this.livingCount];
			int index = 0;
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state != 60) {
					targets[index++] = this.party[i];
				}
			}
		} else {
			targets = new Character[this.enemyCount];
			int index = 0;
			Enumeration enumeration = Character.actors.elements();
			while (enumeration.hasMoreElements()) {
				Character member;
				if ((member = (Character) enumeration.nextElement()).type == 2 && member.state != 60) {
					targets[index++] = member;
				}
			}
		}
		skill.startAnimation();
		while (skill.animation.frameIndex < skill.animation.frameCount) {
			draw(this.graphics);
			for (int i = 0; i < targets.length; i++) {
				int dx = targets[i].screenX + GameMap.originX;
				int dy = targets[i].screenY - GameMap.tileHeight - GameMap.originY;
				// Skill ids 61 to 69 are drawn two tiles lower than other heals.
				if (skill.id >= 61 && skill.id <= 69) {
					dy += GameMap.tileHeight << 1;
				}
				skill.animation.draw(dx, dy, this.graphics);
			}
			skill.nextFrame();
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		}
		skill.animation = null;
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].state != 60) {
				targets[i].popNumber(targets[i].healHp(skill.power), true);
				targets[i].updateStatus();
			}
		}
	}

	/**
	 * Runs one attack turn and blocks until it ends. It finds targets, may step the attacker up to
	 * the primary target, and resolves hits through animateTargets once per new animation frame,
	 * or per attack frame in state 30 when there is no animation. A 5% roll can add a combo strike
	 * after the first hit settles. When every target is settled, the turn ends: defeated enemies
	 * are removed and the attacker goes back to its tile.
	 */
	private void castOnTarget(Character primary, Skill skill) {
		int originX = this.actor.column;
		int originY = this.actor.row;
		Character[] targets = targetsFor(primary, skill, this.actor instanceof PartyMember);
		if (skill.moveType == 1) {
			moveActor(primary);
		}
		this.actor.setCastPose(skill.moveType);
		boolean hasAnimation = false;
		int[][] castTargets = null;
		boolean markTargets = false;
		// Cast points are screen coordinates that include the camera, map origin and the
		// per-animation offset. Type 1 uses a fixed point beside the formation, type 0 the primary
		// target, and type 2 each target, and these last two are also marked as hit points.
		if (skill.animationId > 0) {
			skill.startAnimation();
			hasAnimation = true;
			if (this.actor instanceof PartyMember) {
				byte offX = 0;
				byte offY = 0;
				if (skill.animationId < partyCastOffsets.length) {
					offX = partyCastOffsets[skill.animationId][0];
					offY = partyCastOffsets[skill.animationId][1];
				}
				if (skill.targetType == 1) {
					castTargets = new int[1][2];
					castTargets[0][0] = (this.formationPoints[0][0] + 2) * GameMap.tileWidth + GameMap.originX
							- this.cameraX + offX;
					castTargets[0][1] = this.formationPoints[0][1] * GameMap.tileHeight + GameMap.originY
							- this.cameraY + offY;
				} else if (skill.targetType == 0) {
					castTargets = new int[1][2];
					castTargets[0][0] = primary.screenX - this.cameraX + GameMap.tileWidth + GameMap.originX + offX;
					castTargets[0][1] = primary.screenY - this.cameraY + GameMap.tileHeight + offY;
					primary.setHitPoint(castTargets[0][0], castTargets[0][1]);
					this.spriteOverlay = skill.animation;
				} else if (skill.targetType == 2) {
					castTargets = new int[targets.length][2];
					for (int i = 0; i < targets.length; i++) {
						castTargets[i][0] = targets[i].screenX - this.cameraX + GameMap.tileWidth + GameMap.originX
								+ offX;
						castTargets[i][1] = targets[i].screenY - this.cameraY + GameMap.tileHeight + offY;
						targets[i].setHitPoint(castTargets[i][0], castTargets[i][1]);
					}
					this.spriteOverlay = skill.animation;
					markTargets = true;
				}
			} else {
				byte offX = 0;
				byte offY = 0;
				if (skill.animationId < enemyCastOffsets.length) {
					offX = enemyCastOffsets[skill.animationId][0];
					offY = enemyCastOffsets[skill.animationId][1];
				}
				if (skill.targetType == 1) {
					castTargets = new int[1][2];
					castTargets[0][0] = (this.formationPoints[3][0] - 1) * GameMap.tileWidth - GameMap.originX
							- this.cameraX + offX;
					castTargets[0][1] = this.formationPoints[3][1] * GameMap.tileHeight + GameMap.originY
							- this.cameraY + offY;
				} else if (skill.targetType == 0) {
					castTargets = new int[1][2];
					castTargets[0][0] = primary.screenX - this.cameraX + GameMap.tileWidth + offX;
					castTargets[0][1] = primary.screenY - this.cameraY + GameMap.tileHeight + offY;
					primary.setHitPoint(castTargets[0][0], castTargets[0][1]);
					this.spriteOverlay = skill.animation;
				} else if (skill.targetType == 2) {
					castTargets = new int[targets.length][2];
					for (int i = 0; i < targets.length; i++) {
						castTargets[i][0] = targets[i].screenX - this.cameraX + GameMap.tileWidth + GameMap.originX
								+ offX;
						castTargets[i][1] = targets[i].screenY - this.cameraY + GameMap.tileHeight + offY;
						targets[i].setHitPoint(castTargets[i][0], castTargets[i][1]);
					}
					this.spriteOverlay = skill.animation;
					markTargets = true;
				}
			}
		}
		this.actor.lastSkill = skill.id;
		TextLines defeated = new TextLines();
		boolean comboMode = false;
		int[] pattern = null;
		int comboCount = 0;
		int keysLeft = 3;
		int phase = 0;
		long timeLimit = 5000L;
		long phaseStart = 0L;
		// Each turn has one 5% chance of a combo strike.
		boolean comboChance = Math.abs(Gfx.random.nextInt() % 100) < 5;
		GameCanvas.resetBlink();
		if (skill.targetType == 0 && skill.animationId > 0) {
			primary.showHit();
		}
		this.actor.gaugeDraining = true;
		byte lastFrame = -1;
		int powStage = 0;
		byte powHold = 0;
		int powSpeed = 24;
		int powX = -24;
		while (true) {
			// Hits are resolved only outside the combo, or during its strike phase 2.
			if (!comboMode || phase == 2) {
				if (hasAnimation) {
					byte frame;
					if ((frame = skill.animation.frameIndex) != lastFrame && frame < skill.animation.frameCount) {
						animateTargets(targets, skill, castTargets, defeated);
						lastFrame = frame;
					}
				} else if (this.actor.state == 30 && this.actor.frameIndex != lastFrame) {
					animateTargets(targets, skill, null, defeated);
					lastFrame = this.actor.frameIndex;
				}
			}
			Character.updateAll();
			draw(this.graphics);
			if (comboMode) {
				switch (phase) {
					// Phase 0 slides the two pow images in from opposite sides, faster each frame,
					// holds them for 10 frames with map animation stopped, then slides them out.
					// After that a party attacker gets the key pad with 3 keys, and an enemy
					// strikes at once.
					case 0: {
						int topY = (this.screenHeight >> 1) - 10;
						int bottomY = (this.screenHeight >> 1) + 10;
						boolean finished = false;
						if (powStage == 0) {
							this.graphics.drawImage(this.powLeftImage, powX, topY, Graphics.BOTTOM | Graphics.HCENTER);
							this.graphics.drawImage(this.powRightImage, this.screenWidth - powX, bottomY, Graphics.TOP | Graphics.HCENTER);
							powX += powSpeed;
							powSpeed += 2;
							if (powX > this.screenWidth >> 1) {
								powX = this.screenWidth >> 1;
								powStage = 1;
							}
						} else if (powStage == 1) {
							this.graphics.drawImage(this.powLeftImage, powX, topY, Graphics.BOTTOM | Graphics.HCENTER);
							this.graphics.drawImage(this.powRightImage, this.screenWidth - powX, bottomY, Graphics.TOP | Graphics.HCENTER);
							if (++powHold == 10) {
								this.map.animationEnabled = false;
								powStage = 2;
								powSpeed = 24;
							}
						} else if (powStage == 2) {
							this.graphics.drawImage(this.powLeftImage, powX, topY, Graphics.BOTTOM | Graphics.HCENTER);
							this.graphics.drawImage(this.powRightImage, this.screenWidth - powX, bottomY, Graphics.TOP | Graphics.HCENTER);
							powX -= powSpeed;
							powSpeed++;
							if (powX < -24) {
								finished = true;
							}
						}
						if (finished) {
							if (this.actor instanceof PartyMember) {
								phase = 1;
								keysLeft = 3;
								pattern = Gfx.randomPattern(3);
								phaseStart = System.currentTimeMillis();
								this.showCountdown = true;
							} else {
								phase = 2;
								this.actor.setCastPose((byte) 1);
								lastFrame = -1;
								comboCount = 1;
							}
							// The extra strike always uses skill 127, with the attacker standing
							// next to the primary target and no animation.
							if (skill.id != 127) {
								skill = Skill.getById(127);
								moveActor(primary);
								hasAnimation = false;
							}
						}
						break;
					}
					case 1: {
						// Phase 1 needs the digits of the lit cells. Each right key clears its
						// cell, and a wrong key sets keysLeft to -1, which ends the combo at once.
						int pressed = this.gameCanvas.lastKey;
						this.gameCanvas.resetKeys();
						if (pressed >= GameCanvas.KEY_NUM1 && pressed <= GameCanvas.KEY_NUM9) {
							int cell = pressed - GameCanvas.KEY_NUM1;
							if (pattern[cell] == 1) {
								pattern[cell] = 0;
								keysLeft--;
							} else {
								keysLeft = -1;
							}
						}
						if (keysLeft == 0) {
							comboCount++;
							phase = 2;
							this.actor.startSkill();
							lastFrame = -1;
							this.showCountdown = false;
						} else if (keysLeft == -1) {
							this.map.animationEnabled = true;
							comboMode = false;
							this.showCountdown = false;
							break;
						}
						if (keysLeft > 0) {
							drawKeyPad(pattern, this.graphics);
							if (this.actor.type == 0) {
								long elapsed;
								// Only a party attacker (type 0) is timed. With a 5000 ms limit
								// and 2000 ms gone, 3 is shown and the bar clip is 40% of the
								// scroller width.
								if ((elapsed = System.currentTimeMillis() - phaseStart) >= timeLimit) {
									this.map.animationEnabled = true;
									comboMode = false;
									this.showCountdown = false;
								}
								this.graphics.drawImage(this.timeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
								drawNumber((timeLimit - elapsed) / 1000L + "", this.numImageB,
										this.timeImage.getWidth() + 2, 0 + (this.timeImage.getHeight() >> 1), 13, 13, 6);
								int barX = this.screenWidth - this.timeBg.getWidth() >> 1;
								int barY = this.screenHeight - 96;
								this.graphics.drawImage(this.timeBg, barX, barY, Graphics.TOP | Graphics.LEFT);
								this.graphics.setClip(barX + 4, barY + 4,
										(int) (this.timeScroller.getWidth() * elapsed * 100L / timeLimit / 100L),
										this.timeScroller.getHeight());
								this.graphics.drawImage(this.timeScroller, barX + 4, barY + 4, Graphics.TOP | Graphics.LEFT);
							}
						}
						break;
					}
					default:
						break;
				}
			}
			step: {
				if (!comboMode || phase == 2) {
					if (hasAnimation && skill.animation.frameIndex < skill.animation.frameCount) {
						// The effect starts only once the attacker is within its last three pose
						// frames, so the spell follows the cast motion.
						if (this.actor.frameIndex > this.actor.currentAnim.frameCount - 3) {
							if (skill.targetType == 1) {
								// A type 1 animation is drawn here at its fixed point. The others
								// only advance here, since spriteOverlay carries them, and that is
								// cleared when they end.
								skill.animation.draw(castTargets[0][0], castTargets[0][1], this.graphics);
								skill.nextFrame();
							} else {
								skill.nextFrame();
								if (skill.animation.frameIndex == skill.animation.frameCount) {
									this.spriteOverlay = null;
								}
							}
							if (skill.animation.frameIndex == skill.animation.frameCount && this.actor.state == 45) {
								this.actor.setIdle();
							}
							// Group targets get their hit mark once, on the first frame the effect
							// shows.
							if (markTargets) {
								for (int i = 0; i < targets.length; i++) {
									targets[i].showHit();
								}
								markTargets = false;
							}
						}
					} else if (allDone(targets) && this.actor.state != 30) {
						// A knocked-out primary target rules out a combo.
						if (primary.state == 60) {
							this.map.animationEnabled = true;
						} else {
							if (comboChance && !comboMode) {
								comboMode = true;
								comboChance = false;
								break step;
							}
							if (comboMode) {
								if (comboCount < 1) {
									phase = 1;
									pattern = Gfx.randomPattern(keysLeft = 3 + (comboCount << 1));
									timeLimit -= 1000L;
									phaseStart = System.currentTimeMillis();
									this.showCountdown = true;
									break step;
								}
								this.map.animationEnabled = true;
							}
						}
						this.actor.endTurn();
						int wait = 0;
						// Eight frames let floating numbers and poses finish before defeated
						// enemies are removed.
						while (wait++ < 8) {
							Character.updateAll();
							draw(this.graphics);
							this.gameCanvas.flushGraphics();
							sleepMs(20L);
						}
						for (int i = 0; i < defeated.size; i++) {
							Character.removeActor((Character) defeated.get(i));
						}
						skill.animation = null;
						Character.moveActorTo(this.actor, originX, originY);
						this.actor.refresh();
						this.actor.updateStatus();
						this.actor = null;
						return;
					}
				}
			}
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		}
	}

	/**
	 * Places the attacker next to the target: two tiles to its right for a party member, two to
	 * its left for an enemy, matching the sides of formationPoints.
	 */
	private void moveActor(Character primary) {
		Character.moveActorTo(this.actor, primary.column, primary.row);
		this.actor.refresh();
		if (this.actor instanceof PartyMember) {
			this.actor.screenX += GameMap.tileWidth << 1;
			return;
		}
		this.actor.screenX -= GameMap.tileWidth << 1;
	}

	/**
	 * Resolves one frame of hits. With cast points, a target counts only if the skill's area
	 * reaches it. Without them, the attacker's body must touch the target, apart from a fixed
	 * range for a few enemy attacks. A hit needs a roll under attacker speed + skill hitBonus.
	 * Each target is added to results, or counted down, only on the first knockout, guarded by its
	 * dead flag.
	 */
	private void animateTargets(Character[] targets, Skill skill, int[][] casts, TextLines results) {
		int chance = this.actor.getSpeed() + skill.hitBonus;
		for (int i = 0; i < targets.length; i++) {
			if (casts != null) {
				if (skill.targetType == 2 ? !skill.hits(casts[i][0], casts[i][1], targets[i])
						: !skill.hits(casts[0][0], casts[0][1], targets[i])) {
					continue;
				}
			} else if (!this.actor.collidesWith(targets[i])) {
				boolean skip = true;
				byte frame = this.actor.frameIndex;
				// certain enemy attacks also reach targets inside a fixed area in front of them
				if ((skill.id == 201 && this.actor.id == 251 && frame == 7
						|| (this.actor.id == 248 || this.actor.id == 249) && frame == 12)
						&& 14 + this.actor.pixelX() <= targets[i].pixelX()
						&& 320 + this.actor.pixelX() > targets[i].pixelX()
						&& -120 + this.actor.pixelY() <= targets[i].pixelY() - GameMap.tileHeight
						&& 20 + this.actor.pixelY() > targets[i].pixelY() - GameMap.tileHeight) {
					skip = false;
				}
				if (skip) {
					continue;
				}
			}
			if (Gfx.randomInt(100) < chance) {
				Character target = targets[i];
				// An effect 4 on the attacker halves its damage base, and on the target it halves
				// defense.
				int baseDamage = this.actor.getAttack() + skill.power;
				int defense = target.getDefense();
				if (this.actor.effectId == 4) {
					baseDamage >>= 1;
				}
				if (target.effectId == 4) {
					defense >>= 1;
				}
				// Defense takes away def / (def + 250) of the base in fixed point. Base 100 with
				// defense 250 gives 50, and defense 0 gives the full 100.
				int net = baseDamage - baseDamage * (defense * 10000 / (defense + 250)) / 10000;
				int variance;
				// The spread is a tenth of the result, at least 1. Java's signed remainder gives
				// 50 a range of 46 to 54, and any damage below 1 becomes 1.
				if ((variance = net / 10) <= 0) {
					variance = 1;
				}
				int damage;
				if ((damage = net + Gfx.random.nextInt() % variance) <= 0) {
					damage = 1;
				}
				System.out.println(target.hp + " , " + damage);
				boolean specialHit = false;
				if (skill.statusEffect != 0) {
					// Hits of skills with a status effect mark a special hit on a roll under 50 +
					// attacker speed - target speed.
					int specialChance = 50 + this.actor.getSpeed() - target.getSpeed();
					if (Gfx.randomInt(100) < specialChance) {
						specialHit = true;
					}
				}
				target.hp -= damage;
				target.showHitNumber(damage, skill, specialHit);
				if (targets[i].hp <= 0) {
					targets[i].hp = 0;
					if (!targets[i].dead) {
						if (targets[i].type == 2) {
							results.add(targets[i]);
							this.enemyCount--;
						} else {
							this.livingCount--;
						}
						targets[i].dead = true;
					}
				}
				targets[i].updateStatus();
			} else {
				targets[i].startMissAnim();
			}
		}
	}

	/**
	 * Runs one game tick for a key code. In battle it checks for the end first, updates speed
	 * energy, then gives the turn to the first actor in state 20 without effect 2: a party member
	 * gets the battle menu, an enemy attacks at random. In the field, key 32 opens the main menu,
	 * key 64 is ignored, and other keys drive the leader before script block 2 runs. Both modes
	 * then draw.
	 */
	public final void keyPressed(int keyCode) {
		if (this.inBattle) {
			int living = 0;
			for (int i = this.firstMember; i < this.partySize; i++) {
				if (this.party[i].state != 60 && this.party[i] != null)
					living++;
			}
			// With nobody left standing, a boss battle ends the game. Any other battle goes
			// through winBattle without the victory alert.
			if (living <= 0) {
				if (this.bossBattle) {
					endGame();
					return;
				}
				winBattle(false);
				return;
			}
			if (this.enemyCount <= 0) {
				winBattle(true);
				return;
			}
			Character.updateSpeedEnergy();
			if (this.actor == null) {
				Enumeration enumeration = Character.actors.elements();
				while (enumeration.hasMoreElements()) {
					Character member;
					if ((member = (Character) enumeration.nextElement()).state == 20 && member.effectId != 2) {
						this.actor = member;
						break;
					}
				}
				if (this.actor != null) {
					if (this.actor instanceof PartyMember) {
						openBattleMenu();
					} else {
						// An enemy turn picks a random living party member and a random skill from
						// the nonzero entries at the front of its list.
						byte[] allies = new byte[this.livingCount];
						int idx = 0;
						for (int i = this.firstMember; i < this.partySize; i++) {
							if (this.party[i].state != 60 && this.party[i] != null)
								allies[idx++] = (byte) this.party[i].id;
						}
						int targetIdx = Gfx.randomInt(idx);
						short[] skills = this.actor.skills;
						int count = 0;
						for (int i = 0; i < skills.length && skills[i] != 0; i++) {
							count++;
						}
						int skillIdx = Gfx.randomInt(count);
						Skill skill = Skill.getById(this.actor.skills[skillIdx]);
						castOnTarget(Character.findById(allies[targetIdx]), skill);
					}
				}
			} else {
				// An actor still set means the menu was cancelled, so it opens again.
				openBattleMenu();
			}
			Character.updateAll();
		} else {
			if (keyCode == 32) {
				// Maps 59, 61 and 62 and script-disabled menus never show the main menu.
				if (this.currentMapId != 59 && this.currentMapId != 61 && this.currentMapId != 62
						&& ScriptEngine.menuEnabled) {
					this.mainMenu = new MainMenu(this, this.gameCanvas, this.screenWidth, this.screenHeight);
					this.gameCanvas.pushComponent(this.mainMenu);
				}
			} else if (keyCode != 64) {
				PartyMember leader = this.party[0];
				// In state 10 the leader keeps moving without reading keys.
				if (leader.state == 10) {
					leader.update();
				} else {
					if (keyCode > 0 && keyCode != 16 && inputLocked) {
						keyCode = 0;
					}
					leader.handleKey(keyCode);
				}
				// A battle queued by the leader's step starts here, before the script tick runs.
				if (this.pendingBattle) {
					startBattle(this.pendingBattleId);
					return;
				}
			}
			Character.updateAll();
			ScriptEngine.run((byte) 2);
		}
		draw(this.graphics);
		// A battle queued by script block 2 starts after this frame is drawn.
		if (this.pendingBattle) {
			startBattle(this.pendingBattleId);
		}
	}

	/**
	 * Clears the frame to black and draws the battle scene or the field. A background image takes
	 * the field map's place: one 200 px high on a 320 px screen is drawn at 60 with black bands
	 * above and below. Messages are painted over everything until the box empties.
	 */
	public final void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if (this.screenState == 0) {
			if (this.inBattle) {
				this.map.drawBattleScene(g);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				drawBattle(g);
			} else {
				if (this.background != null) {
					int h = this.background.getHeight();
					int y = 0;
					if (h < this.screenHeight) {
						int band;
						y = band = this.screenHeight - h >> 1;
						g.setColor(0);
						g.fillRect(0, 0, this.screenWidth, band);
						g.fillRect(0, this.screenHeight - band, this.screenWidth, band);
					}
					g.drawImage(this.background, 0, y, 0);
				} else {
					this.map.draw(g);
				}
				this.map.animate();
			}
		}
		if (this.messageVisible) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.messageBox.paint(g);
			this.messageVisible = this.messageBox.hasMessages();
		}
	}

	/**
	 * Draws the party panel along the bottom 80 px, one column per fighting member, each
	 * (screenWidth - 10) / 3 wide (76 px on 240). Energy runs from 0 to 800 and fills 58 px, so
	 * 400 fills 29. A full gauge flashes white for 4 frames and coloured for 3. A draining gauge
	 * loses 32 per frame, emptying from 800 in 25 frames.
	 */
	public final void drawBattle(Graphics g) {
		int y = this.screenHeight - 80;
		Component.drawFrame(0, y, this.screenWidth, 80, g);
		y += 4;
		int spacing = (this.screenWidth - 10) / 3;
		int dx = 10;
		int member = this.firstMember;
		while (member < this.partySize) {
			PartyMember c;
			if ((c = this.party[member]).gaugeDraining) {
				c.energy -= 32;
				if (c.energy <= 0) {
					c.energy = 0;
					c.gaugeDraining = false;
				}
			}
			int curY = y;
			int id;
			if ((id = c.id) < this.battleFaces.length && this.battleFaces[id] != null) {
				g.drawImage(this.battleFaces[id], dx + 5, curY + 14, Graphics.BOTTOM | Graphics.LEFT);
			}
			g.drawImage(this.barImage, dx, curY + 12, 0);
			curY += 28;
			if (c.energy == 800) {
				if (this.flashFrame++ < 4) {
					g.setColor(-1);
					g.fillRect(dx + 6, curY, 58, 4);
				} else {
					if (this.flashFrame >= 7) {
						this.flashFrame = 0;
					}
					g.setColor(15983941);
					g.fillRect(dx + 6, curY, 58, 4);
				}
			} else {
				g.setColor(15983941);
				g.fillRect(dx + 6, curY, c.energy * 58 / 800, 4);
			}
			curY += 10;
			drawBar(dx, curY, c.hpBarWidth, 0, g);
			drawText(c.hpText, dx + 2, curY - 4, 0);
			curY += 4;
			curY += 8;
			drawBar(dx, curY, c.mpBarWidth, 1, g);
			drawText(c.mpText, dx + 4, curY - 4, 0);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			member++;
			dx += spacing;
		}
	}

	/**
	 * Shows the HP or MP strip (row 0 or 1) clipped to width, so the bar length is set by
	 * clipping, not by scaling.
	 */
	private void drawBar(int x, int y, int width, int row, Graphics g) {
		int clipX = x + 4;
		int clipY = y + 1;
		g.setClip(clipX, clipY, width, 12);
		g.drawImage(this.hpMpImages[row], clipX, clipY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the lit cells of the 3 x 3 pad, each with its digit 1 to 9. Cells are 44 px apart
	 * across and 38 px down, and the button frame follows the canvas blink.
	 */
	private void drawKeyPad(int[] pattern, Graphics g) {
		int startX = this.screenWidth - 96 - 24 >> 1;
		int startY = this.screenHeight - 78 - 24 >> 1;
		Image button = this.numButtonImages[GameCanvas.tickBlink() ? 0 : 1];
		for (int i = 0; i < 9; i++) {
			if (pattern[i] != 0) {
				int x = startX + i % 3 * 44 + 16;
				int y = startY + i / 3 * 38 + 13;
				g.drawImage(button, x, y, Graphics.HCENTER | Graphics.VCENTER);
				drawNumber((i + 1) + "", this.numImageB, x, y - 4, 13, 13, 3);
			}
		}
	}

	public final void showHint(int tip, int progress, int total) {
		// Text is rewrapped only for a new tip 10 s after the last one. loadingStep(0) resets both
		// so the first hint of a load always wraps.
		if (this.lastHintId != tip && System.currentTimeMillis() - this.lastHintTime >= 10000L) {
			TextLines lines = Gfx.wrapText("\u5c0f\u63d0\u793a:\n      " + UiText.hintTexts[tip],
					this.screenWidth - 4);
			this.overlayLines = new String[lines.size];
			for (int i = 0; i < this.overlayLines.length; i++) {
				this.overlayLines[i] = (String) lines.get(i);
			}
			this.lastHintId = (byte) tip;
			this.lastHintTime = System.currentTimeMillis();
		}
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(16777215);
		int y = 1;
		for (int i = 0; i < this.overlayLines.length; i++) {
			this.graphics.drawString(this.overlayLines[i], 4, y, Graphics.TOP | Graphics.LEFT);
			y += Gfx.fontHeight + 1;
		}
		// The grey bar grows with progress, for example 240 * 4 / 8 = 120 px at stage 4 of 8. The
		// frame is flushed only when a total is given.
		if (total != 0) {
			int barY = this.screenHeight - 16;
			int fill = this.screenWidth * progress / total;
			this.graphics.setColor(8947848);
			this.graphics.fillRect(0, barY, fill, 16);
			this.gameCanvas.flushGraphics();
		}
	}

	/**
	 * Caches one digit sheet at a time from "/num" + font + ".png", taking glyph width as image
	 * width / 11. Text is drawn from the top left (anchor 20) and the x after the last glyph is
	 * returned.
	 */
	public final int drawText(String text, int x, int y, int font) {
		if (this.numImage == null || this.numFont != font) {
			this.numImage = Gfx.loadImage("/num" + font + ".png");
			this.numWidth = this.numImage.getWidth() / 11;
			this.numHeight = this.numImage.getHeight();
			this.numFont = font;
		}
		return drawNumber(text, this.numImage, x, y, this.numWidth, this.numHeight, 20);
	}

	/**
	 * align uses Graphics anchor sums: 17 centers across, 24 right-aligns, 3 centers both ways and
	 * 6 centers down. Text "12" with 5 px glyphs and align 24 at x 100 starts at 90.
	 */
	public final int drawNumber(String numberText, Image sprite, int x, int y, int glyphW, int glyphH,
			int align) {
		int length = numberText.length();
		if (align == 17) {
			x -= length * glyphW >> 1;
		} else if (align == 24) {
			x -= length * glyphW;
		} else if (align == 3) {
			x -= length * glyphW >> 1;
			y -= glyphH >> 1;
		} else if (align == 6) {
			y -= glyphH >> 1;
		}
		for (int i = 0; i < length; i++) {
			char ch = numberText.charAt(i);
			// Each glyph is shown by clipping a one-glyph window and shifting the sheet left. '/'
			// and '+' share glyph 10, '-' uses glyph 11, and any other character shows glyph 0.
			int sheetOffset = 0;
			if (ch >= '0' && ch <= '9') {
				sheetOffset = (ch - 48) * glyphW;
			} else if (ch == '/') {
				sheetOffset = glyphW * 10;
			} else if (ch == '+') {
				sheetOffset = glyphW * 10;
			} else if (ch == '-') {
				sheetOffset = glyphW * 11;
			}
			this.graphics.setClip(x, y, glyphW, glyphH);
			this.graphics.drawImage(sprite, x - sheetOffset, y, Graphics.TOP | Graphics.LEFT);
			x += glyphW;
		}
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		return x;
	}

	/**
	 * Closes the screen to black with growing tiles, blocking until fadeTiles reports full cover.
	 * It then leaves the shared fade state at 0 and the buffer black.
	 */
	private void drawTransition(Graphics graphics) {
		while (this.fadeState < 3) {
			switch (this.fadeState) {
				case 0: {
					this.fadeStep = 0;
					this.fadeState = 1;
					break;
				}
				case 1: {
					if (fadeTiles(graphics, this.screenWidth, this.screenHeight, 9, 6, 0, 20, true)) {
						this.fadeState = 3;
						this.fadeStep = 0;
						graphics.setColor(0);
						graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}
					break;
				}
				case 2: {
					this.fadeState = 3;
					break;
				}
				default:
					break;
			}
			this.fadeStep++;
			this.gameCanvas.flushGraphics();
			sleepMs(5L);
		}
		this.fadeStep = 0;
		this.fadeState = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Opens the screen from black, redrawing the scene under shrinking tiles. With showTitle the
	 * map name is drawn as a banner, and the loop keeps going until offsetY reaches 48 and a
	 * second has passed. offsetY climbs by 10, 8, 6, 4, then 2 per frame.
	 */
	private void fadeScreen(Graphics graphics, boolean showTitle) {
		int offsetY = 0;
		int padding = 0;
		long startTime = 0L;
		if (showTitle) {
			offsetY = -((Component.getOffsetY() << 1) + Gfx.fontHeight + 2);
			padding = 10;
			startTime = System.currentTimeMillis();
		}
		while (this.fadeState < 3 || showTitle && (offsetY < 48 || System.currentTimeMillis() - startTime < 1000L)) {
			switch (this.fadeState) {
				case 0: {
					this.fadeStep = 0;
					this.fadeState = 1;
					break;
				}
				case 1: {
					draw(graphics);
					this.fadeState = 2;
					this.fadeStep = 0;
					graphics.setColor(0);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					break;
				}
				case 2: {
					draw(graphics);
					if (fadeTiles(graphics, this.screenWidth, this.screenHeight, 9, 6, 0, 20, false)) {
						this.fadeState = 3;
					}
					break;
				}
				default:
					break;
			}
			if (showTitle) {
				if (!this.inBattle) {
					int centerX = this.screenWidth >> 1;
					int centerY = this.screenHeight >> 1;
					graphics.setColor(0);
					graphics.fillRect(0, centerY - Gfx.fontAscent - 2, this.screenWidth, Gfx.fontHeight + 4);
					graphics.setColor(16777215);
					graphics.drawString(this.map.name, centerX, centerY - Gfx.fontAscent, Graphics.TOP | Graphics.HCENTER);
					offsetY += padding;
					if (padding > 3) {
						padding -= 2;
					}
					this.fadeStep++;
					this.gameCanvas.flushGraphics();
				}
				if (offsetY == 0) {
					sleepMs(5L);
				}
				continue;
			}
			this.fadeStep++;
			this.gameCanvas.flushGraphics();
			sleepMs(5L);
		}
		this.fadeStep = 0;
		this.fadeState = 0;
	}

	/**
	 * Draws one fade frame as a grid of rectangles six columns across, each tile a sixth of the
	 * width by a ninth of the height. Size grows with fadeStep at 2 px per step (or more on wide
	 * tiles) and falls by 1 px for each tile drawn, so later tiles trail earlier ones and the
	 * cover sweeps across. Closing fills from nothing, and opening shrinks black rectangles from
	 * full tile size.
	 */
	private boolean fadeTiles(Graphics graphics, int w, int h, int tilesY, int tilesX, int startRadius,
			int startAlpha, boolean closing) {
		graphics.setColor(0);
		int tileW = w / 6;
		int tileH = h / 9;
		int fadeStepX = tileW / 40;
		int fadeStepY = tileH / 40;
		if (fadeStepX <= 0) {
			fadeStepX = 1;
		}
		if (fadeStepY <= 0) {
			fadeStepY = 1;
		}
		int circleW = this.fadeStep * fadeStepX << 1;
		int circleH = this.fadeStep * fadeStepY << 1;
		if (closing) {
			rows: for (int y = 0; y < this.screenHeight; y += tileH) {
				int x = 0;
				while (x < this.screenWidth) {
					// Early in a close, once the shrinking size reaches 0, the remaining tiles are
					// skipped.
					if (circleW <= 0 || circleH <= 0) {
						break rows;
					}
					graphics.fillRect(x + (tileW - circleW >> 1), y + (tileH - circleH >> 1), circleW, circleH);
					x += tileW;
					circleW--;
					circleH--;
				}
			}
			// The result is tested after the last tile's decrements, so it is true only once even
			// the trailing tiles fill their cell.
			return circleW >= tileW && circleH >= tileH;
		}
		int openW = tileW - circleW;
		int openH = tileH - circleH;
		for (int y = 0; y < this.screenHeight; y += tileH) {
			int x = 0;
			while (x < this.screenWidth) {
				if (openW > 0 && openH > 0)
					graphics.fillRect(x + (tileW - openW >> 1), y + (tileH - openH >> 1), openW, openH);
				x += tileW;
				openW++;
				openH++;
			}
		}
		return openW <= 0 && openH <= 0;
	}

	public final boolean isLeaderAt(byte x, byte y) {
		// Scripts see the leader on a tile only when playerReady is set and he is standing still.
		return this.playerReady && this.party[0].state == 0 && this.party[0].column == x && this.party[0].row == y;
	}

	public final boolean isTalkingTo(byte actorId) {
		SwapPanel panel;
		return (panel = (SwapPanel) Character.findById(actorId)) != null && this.party[0].talkTarget == panel;
	}

	public final boolean flagIs(byte flagId, byte value) {
		return this.flags[flagId] == value;
	}

	public final boolean hasPartyMember(byte partyId) {
		for (int i = 0; i < this.partySize; i++)
			if (this.partyIds[i] == partyId)
				return true;
		return false;
	}

	public static boolean isHpAtMost(byte actorId, byte threshold) {
		Character target;
		if ((target = Character.findById(actorId)) == null)
			return true;
		if (threshold < 0) {
			// A negative threshold means a percentage of base max HP. Threshold -25 with 200 base
			// max tests hp <= 50. A missing actor counts as true.
			return target.hp <= -threshold * target.baseMaxHp / 100;
		}
		return target.hp <= threshold;
	}

	public static boolean isFacing(byte actorId, byte direction) {
		return Character.findById(actorId).direction == direction;
	}

	public final boolean flagLess(byte flagId, byte value) {
		return this.flags[flagId] < value;
	}

	public final boolean flagGreater(byte flagId, byte value) {
		return this.flags[flagId] > value;
	}

	/**
	 * Opens a chest only if its tile is the one in front of the leader, checked inside the map
	 * edges. The key map << 24 | x << 16 | y << 8 is recorded with eventType, so map 5, tile 3, 7
	 * and type 1 give 0x05030701. A key already recorded as type 1 or 2 stops a second opening.
	 * Item 0 adds gold, and type 1 also swaps in the opened tile.
	 */
	public final boolean openChest(byte targetX, byte targetY, byte eventType, short itemId, short amount) {
		int bx = this.party[0].column;
		int by = this.party[0].row;
		int direction;
		if ((direction = this.party[0].direction) == 0) {
			if (--by < 0)
				return false;
		} else if (direction == 1) {
			if (++by >= this.map.mapHeight)
				return false;
		} else if (direction == 2) {
			if (--bx < 0)
				return false;
		} else if (direction == 3) {
			if (++bx >= this.map.mapWidth)
				return false;
		}
		if (targetX == bx && targetY == by) {
			int key = this.currentMapId << 24 | (targetX & 0xFF) << 16 | (targetY & 0xFF) << 8;
			if (this.eventFlags == null) {
				this.eventFlags = new int[] { key | eventType };
			} else {
				int opened = key | 1;
				int taken = key | 2;
				for (int i = 0; i < this.eventFlags.length; i++) {
					if (this.eventFlags[i] == opened || this.eventFlags[i] == taken) {
						return false;
					}
				}
				int[] old = this.eventFlags;
				this.eventFlags = new int[this.eventFlags.length + 1];
				System.arraycopy(old, 0, this.eventFlags, 0, old.length);
				this.eventFlags[old.length] = key | eventType;
			}
			String prefix = "\u83b7\u5f97";
			String m;
			if (itemId == 0) {
				this.itemCounts[0] += amount;
				m = prefix + amount + "\u4e24";
			} else {
				ItemData item = ItemData.getById(itemId);
				addItems(itemId, amount);
				m = prefix + item.name + amount + "\u4e2a";
			}
			if (eventType == 1) {
				this.map.setTile(targetX, targetY, this.map.openedTile);
			}
			promptChoice(m, (byte) -1, true);
		}
		return false;
	}

	/**
	 * Acts when the actor stands within one tile of the idle leader, diagonals included. Mode 0
	 * remembers the actor id so addEnemy skips it on this map. Other modes queue a type 0x11 key
	 * from the actor's start tile, which winBattle stores after a win. Either way the actor stops
	 * wandering.
	 */
	public final boolean tryPickup(byte actorId, byte mode) {
		Character target;
		if ((target = Character.findById(0xFF & actorId)) != null) {
			PartyMember hero = this.party[0];
			if (this.party[0].state == 0 && target.column >= hero.column - 1 && target.column <= hero.column + 1
					&& target.row >= hero.row - 1 && target.row <= hero.row + 1) {
				if (mode == 0) {
					this.pendingEventKey = 0;
					this.visitedIds[this.visitedCount++] = actorId;
				} else {
					this.pendingEventKey = this.currentMapId << 24;
					this.pendingEventKey |= (target.startColumn & 0xFF) << 16;
					this.pendingEventKey |= (target.startRow & 0xFF) << 8;
					this.pendingEventKey |= 0x11;
				}
				target.autoWander = false;
				target.state = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues the same 0x11 key as tryPickup, but for the actor the leader is talking to.
	 */
	public final boolean tryReward(byte actorId) {
		SwapPanel panel;
		if ((panel = (SwapPanel) Character.findById(0xFF & actorId)) != null
				&& this.party[0].talkTarget == panel) {
			this.pendingEventKey = this.currentMapId << 24;
			this.pendingEventKey |= (panel.startColumn & 0xFF) << 16;
			this.pendingEventKey |= (panel.startRow & 0xFF) << 8;
			this.pendingEventKey |= 0x11;
			return true;
		}
		return false;
	}

	public final boolean hasItems(short item, byte amount) {
		return this.itemCounts[item] >= amount;
	}

	public final boolean hasEquip(byte memberId, short item) {
		// Checks the member's six slots, starting at memberId * 6.
		int slot = memberId * 6;
		return this.equipSlots[slot] == item
				|| this.equipSlots[++slot] == item
				|| this.equipSlots[++slot] == item
				|| this.equipSlots[++slot] == item
				|| this.equipSlots[++slot] == item
				|| this.equipSlots[++slot] == item;
	}

	public final boolean partyFull(byte size) {
		return this.partySize >= size;
	}

	public final boolean canBuy() {
		// With no charge mode, buying is always allowed.
		if (SmsOrderForm.getChargeMode() > 0) {
			return SmsOrderForm.purchase((byte) 21, this.midlet) == 2;
		}
		return true;
	}

	public static boolean hasSkill(byte actorId, short skill) {
		Character target;
		if ((target = Character.findById(actorId)) == null) {
			return false;
		}
		short[] skills = target.skills;
		for (short known : skills) {
			if (known == skill) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These four checks also need the actor standing still (state 0). A missing actor gives false.
	 */
	public static boolean isLeftOf(int actorId, int column) {
		Character target;
		return (target = Character.findById(actorId)) != null && target.state == 0 && target.column < column;
	}

	public static boolean isRightOf(int actorId, int column) {
		Character target;
		return (target = Character.findById(actorId)) != null && target.state == 0 && target.column > column;
	}

	public static boolean isAbove(int actorId, int row) {
		Character target;
		return (target = Character.findById(actorId)) != null && target.state == 0 && target.row < row;
	}

	public static boolean isBelow(int actorId, int row) {
		Character target;
		return (target = Character.findById(actorId)) != null && target.state == 0 && target.row > row;
	}

	public final boolean checkCondition(int id) {
		// Story events load on first use. The first event with the id decides, and an unknown id
		// gives false.
		if (StoryEvent.events == null) {
			StoryEvent.loadAll();
		}
		int length = StoryEvent.events.length;
		for (int i = 0; i < length; i++) {
			if (StoryEvent.events[i].id == id) {
				return StoryEvent.events[i].matches(this);
			}
		}
		return false;
	}

	/**
	 * Moves to another map. The screen closes, everything of the old map is dropped, the leader is
	 * placed, the new map is entered and any overlays are closed.
	 */
	public final void enterArea(byte mapId, int x, int y, byte direction) {
		this.gameCanvas.resetKeys();
		drawTransition(this.graphics);
		clearBattleState();
		System.gc();
		sleepMs(50L);
		this.party[0].column = x;
		this.party[0].row = y;
		// The frames are dropped, so enterMap turns the leader once his look is loaded again.
		this.party[0].direction = direction;
		System.out.println(direction);
		enterMap(mapId);
		closeOverlay();
	}

	public static void addSwap(String script, int actorId, byte kind, byte x, byte y, byte facing, byte headId) {
		// An id already on the map is not added again. Kind -1 lets the actor turn freely.
		if (Character.findById(actorId) == null) {
			SwapPanel swap;
			(swap = new SwapPanel(script, actorId, kind, x, y, facing, false)).faceId = headId;
			if (kind == -1) {
				swap.directionLock = false;
			}
			Character.addActor(swap);
		}
	}

	/**
	 * Spawns a map enemy unless a type 17 key for this map lists its tile or its id was taken on
	 * this map. Definition field 1 gives its look and field 21 its step.
	 */
	public final void addEnemy(String script, int actorId, int enemyType, byte x, byte y, byte facing,
			boolean faceRight, byte headId) {
		if (this.eventFlags != null && this.eventFlags.length > 0) {
			for (int i = 0; i < this.eventFlags.length; i++) {
				if (this.eventFlags[i] >>> 24 == this.currentMapId && (this.eventFlags[i] & 0xFF) == 17) {
					int prevX = this.eventFlags[i] >> 16 & 0xFF;
					int prevY = this.eventFlags[i] >> 8 & 0xFF;
					if (prevX == x && prevY == y) {
						return;
					}
				}
			}
		}
		for (int i = 0; i < this.visitedCount; i++) {
			if (this.visitedIds[i] == actorId) {
				return;
			}
		}
		Enemy.loadDefinitions();
		String[] definition = Enemy.definitions.lookup(enemyType + "");
		SwapPanel swap;
		(swap = new SwapPanel(script, actorId, Byte.parseByte(definition[1]), x, y, facing, faceRight)).type = 2;
		swap.moveStep = Byte.parseByte(definition[21]);
		swap.faceId = headId;
		Character.addActor(swap);
	}

	/**
	 * Shows a line of dialogue and blocks until key 16 is pressed after the box has finished. A
	 * mood above 0 uses the "head_r" expression sprite, animated while the box is not waiting.
	 * Otherwise the speaker's face image is used. A 200 ms pause follows, and the overlays close
	 * even if the speaker is missing.
	 */
	public final void talk(int actorId, String text, byte side, byte mood) {
		Character speaker;
		if ((speaker = Character.findById(actorId)) != null) {
			DialogBox box = new DialogBox(this.gameCanvas);
			Image face = null;
			Sprite expression = null;
			if (mood > 0) {
				Sprite.loadSprite("head_r" + actorId, null, false);
				expression = Sprite.getSprite("head_r" + actorId + "_" + mood, false);
			}
			if (expression == null && speaker.faceId != -1 && (face = speaker.loadFaceImage()) != null) {
				box.setPortrait(face, side);
			}
			if (face == null && expression != null) {
				box.setPortrait(expression, side);
			}
			box.frameStyle = 1;
			box.listener = this;
			box.layoutText("#r" + speaker.name + "#\uff1a" + text, 3);
			box.setPosition(0, this.screenHeight - box.height);
			speaker.setBubble(this.talkSprite);
			this.gameCanvas.pushComponent(box);
			boolean talking = true;
			while (talking) {
				Character.updateAll();
				draw(this.graphics);
				int key;
				if ((key = this.gameCanvas.keyState) == 16 && box.isFinished()) {
					this.gameCanvas.popComponent();
					talking = false;
				} else {
					if (expression != null && !box.isWaiting()) {
						speaker.animateEffect(expression);
					}
					box.handleKey(key);
				}
				this.gameCanvas.flushGraphics();
				sleepMs(20L);
			}
			speaker.clearOverlay();
		}
		sleepMs(200L);
		closeOverlay();
	}

	public final void finishTalk() {
		if (this.party[0].talkTarget != null) {
			((SwapPanel) this.party[0].talkTarget).closeTalk();
			this.party[0].talkTarget = null;
		}
		closeOverlay();
	}

	public final void addShopItem(short itemId) {
		if (this.shopItems == null) {
			this.shopItems = new PackedIntList((byte) 2);
		}
		this.shopItems.add(itemId);
	}

	public final void showShop() {
		// Stock ids with no item data are left out, and the array is trimmed to the items found.
		ItemData[] purchases = new ItemData[this.shopItems.size];
		int count = 0;
		for (int i = 0; i < this.shopItems.size; i++) {
			ItemData item;
			if ((item = ItemData.getById(this.shopItems.get(i))) != null) {
				purchases[count++] = item;
			}
		}
		if (count != purchases.length) {
			ItemData[] exact = purchases;
			purchases = new ItemData[count];
			System.arraycopy(exact, 0, purchases, 0, count);
		}
		TextLines inventory;
		// The sell side lists every held item. An empty side is passed as null.
		ItemData[] sellOptions = new ItemData[(inventory = filterItems(null, (byte) -1)).size];
		inventory.copyTo(sellOptions);
		this.tradePanel = new TradePanel(this, this.gameCanvas);
		this.tradePanel.items[0] = purchases.length == 0 ? null : purchases;
		this.tradePanel.items[1] = sellOptions.length == 0 ? null : sellOptions;
		this.tradePanel.loadDetails();
		this.tradePanel.setSoftKeys((byte) 0, (byte) 1);
		this.tradePanel.listener = this;
		this.gameCanvas.pushComponent(this.tradePanel);
		// The stock is cleared so the next shop builds its own list.
		this.shopItems = null;
	}

	public final void setFlag(byte flagId, byte value) {
		this.flags[flagId] = value;
		// Setting flag 102 also restores the HP and MP of the actor whose id is the value, and of
		// the party member with that id, who may not be on the map.
		if (flagId == 102) {
			Character target;
			if ((target = Character.findById(value & 0xFF)) != null) {
				target.hp = target.getMaxHp();
				target.mp = target.getMaxMp();
			}
			for (int i = 0; i < this.party.length; i++)
				if (this.party[i] != null && this.party[i].id == (value & 0xFF)) {
					this.party[i].hp = this.party[i].getMaxHp();
					this.party[i].mp = this.party[i].getMaxMp();
				}
		}
	}

	/**
	 * Adds a member to the party. Id 0 only puts the leader back in battle. The party holds at
	 * most three, and an id already present is ignored. The member comes from the reserve, else
	 * from the saved slot record if it holds more than one byte, else as a new level 1 member
	 * named after the map actor. Ids 2 and 3 also set flags 147 or 148 from a purchase prompt: 1
	 * if purchase returns 2, else 2.
	 */
	public final void joinParty(String dialog, byte actorId) {
		if (actorId == 0) {
			this.firstMember = 0;
			return;
		}
		if (this.partySize >= 3) {
			return;
		}
		for (int i = 0; i < this.party.length; i++) {
			if (this.partyIds[i] == actorId) {
				return;
			}
		}
		DataInputStream stream = null;
		if (saveSlot != -1) {
			RecordStoreManager.openWithMinRecords("grlb_" + saveSlot, 5);
			byte[] data = RecordStoreManager.readRecord(actorId + 2);
			RecordStoreManager.closeStore();
			stream = data != null && data.length > 1 ? new DataInputStream(new ByteArrayInputStream(data)) : null;
		}
		if (this.reserveParty != null && this.reserveParty.containsKey(actorId)) {
			this.party[this.partySize] = (PartyMember) this.reserveParty.remove(actorId);
		} else if (stream == null) {
			Character def;
			String name = (def = Character.findById(actorId)) == null ? "" : def.name;
			byte look = def == null ? actorId : def.roleId;
			this.party[this.partySize] = new PartyMember(actorId, name, look, loadSkillRow(actorId, 1), false);
		} else {
			this.party[this.partySize] = new PartyMember(stream, false);
		}
		this.party[this.partySize].faceId = this.party[this.partySize].roleId;
		this.partyIds[this.partySize] = actorId;
		this.partySize++;
		drawTransition(this.graphics);
		sleepMs(500L);
		fadeScreen(this.graphics, false);
		if (dialog.length() > 0) {
			promptChoice(dialog, (byte) -1, false);
		}
		if (actorId == 2 && this.flags[147] != 1) {
			if (SmsOrderForm.purchase((byte) 19, this.gameCanvas.midlet) == 2) {
				this.flags[147] = 1;
				return;
			}
			this.flags[147] = 2;
			return;
		}
		if (actorId == 3 && this.flags[148] != 1) {
			if (SmsOrderForm.purchase((byte) 20, this.gameCanvas.midlet) == 2) {
				this.flags[148] = 1;
				return;
			}
			this.flags[148] = 2;
		}
	}

	/**
	 * Heals selectedMember outside battle and floats the amount over the leader, one pixel higher
	 * each frame for tileHeight frames. A main menu that was open is pushed back and refreshed.
	 */
	public final void addHp(int amount) {
		PartyMember member = this.party[this.selectedMember];
		this.gameCanvas.closeAllComponents();
		int delta = member.healHp(amount);
		PartyMember leader = this.party[0];
		int count = 0;
		boolean running = true;
		while (running) {
			Character.updateAll();
			draw(this.graphics);
			if (count >= GameMap.tileHeight) {
				running = false;
			} else {
				int px = leader.screenX + (GameMap.tileWidth >> 1) - this.cameraX;
				int py = leader.screenY + (GameMap.tileHeight >> 1) - this.cameraY;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				Gfx.drawOutlinedText(delta > 0 ? "+" + delta : "" + delta, px, py - ++count, -1, 16711680, Graphics.BOTTOM | Graphics.HCENTER,
						this.graphics);
			}
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		}
		if (this.mainMenu != null) {
			this.gameCanvas.pushComponent(this.mainMenu);
			this.mainMenu.refresh();
		}
	}

	public final void addMp(int amount) {
		PartyMember member = this.party[this.selectedMember];
		this.gameCanvas.closeAllComponents();
		int delta = member.healMp(amount);
		PartyMember leader = this.party[0];
		int count = 0;
		boolean running = true;
		while (running) {
			Character.updateAll();
			draw(this.graphics);
			if (count >= GameMap.tileHeight) {
				running = false;
			} else {
				int px = leader.screenX + (GameMap.tileWidth >> 1) - this.cameraX;
				int py = leader.screenY + (GameMap.tileHeight >> 1) - this.cameraY;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				count++;
				Gfx.drawOutlinedText("+" + delta, px, py - count, -1, 52224, 33, this.graphics);
			}
			this.gameCanvas.flushGraphics();
			sleepMs(20L);
		}
		if (this.mainMenu != null) {
			this.gameCanvas.pushComponent(this.mainMenu);
			this.mainMenu.refresh();
		}
	}

	/**
	 * Shows the game over sequence. The game-over track plays, one of four texts is picked at
	 * random and revealed one character every 80 ms, while black lines every 2 px cover the scene
	 * 10 px further each frame. Key 32 or 16 reveals everything at once. A second press after that
	 * returns to the title.
	 */
	public final void endGame() {
		this.gameOver = true;
		Character.battleActive = false;
		sleep(1000L);
		playMidiFile("/over.mid", (byte) 1);
		promptChoice("游戏结束", (byte) -1, true);
		draw(this.graphics);
		String[] endings;
		int selected = Gfx.randomInt((endings = new String[] {
				"\u5931\u8d25\u4e43\u6210\u529f\u4e4b\u6bcd\uff0c\u516c\u5b50\u4e0d\u5fc5\u6c14\u9981\uff0c\u518d\u63a5\u518d\u5389\u5b9a\u80fd\u4fee\u5f97\u6b63\u679c\uff01",
				"\u80dc\u8d1f\u4e4b\u6570\uff0c\u5b58\u4ea1\u4e4b\u7406\u672c\u4e0d\u53ef\u9884\u6599\uff0c\u82e5\u7ee7\u7eed\u4fee\u4ed9\uff0c\u8bf7\u5148\u63d0\u9ad8\u4fee\u4e3a\u3002",
				"\u4fee\u4ed9\u96be\uff0c\u96be\u4e8e\u4e0a\u9752\u5929\u554a\uff01\u91cd\u5934\u518d\u6765\uff0c\u5b9a\u6709\u6210\u529f\u4e4b\u65e5\uff01",
				"\u81ea\u53e4\u597d\u4e8b\u5fc5\u591a\u78e8\uff0c\u4e0d\u8981\u7070\u5fc3\uff0c\u8fd9\u4e5f\u662f\u4fee\u884c\u7684\u9879\u76ee\u4e4b\u4e00\u3002" }).length);
		TextLines wrapped;
		String[] displayLines = new String[(wrapped = Gfx.wrapText(endings[selected], this.screenWidth - 8)).size];
		wrapped.copyTo(displayLines);
		this.gameCanvas.setSoftKeys((byte) 0, (byte) -1);
		int revealedLine = 0;
		int revealedChars = 0;
		// The text block is centered as if it had four font heights plus 24 px per extra line.
		int top = (this.screenHeight - ((Gfx.fontHeight << 2) + 24 * (displayLines.length - 1)) >> 1)
				+ Gfx.fontAscent;
		this.gameCanvas.resetKeys();
		int curtain = 0;
		int lastLine = displayLines.length - 1;
		Graphics g = this.graphics;
		while (true) {
			int yOffset = top;
			g.setColor(0);
			for (int i = 0; i < curtain; i += 2) {
				g.drawLine(0, i, this.screenWidth, i);
			}
			if (curtain <= this.screenHeight + 10) {
				curtain += 10;
			}
			for (int i = 0; i <= revealedLine; i++) {
				g.setColor(0);
				g.fillRect(0, yOffset, this.screenWidth, Gfx.fontHeight);
				g.setColor(16777215);
				g.drawString(i == revealedLine ? displayLines[i].substring(0, revealedChars) : displayLines[i],
						this.screenWidth - Gfx.font.stringWidth(displayLines[i]) >> 1, yOffset, 20);
				yOffset += 24;
			}
			int key;
			if ((key = this.gameCanvas.keyState) != 32 && key != 16) {
				if (revealedLine < lastLine) {
					revealedChars++;
					if (revealedChars >= displayLines[revealedLine].length()) {
						revealedLine++;
						revealedChars = 0;
					}
				} else if (revealedChars < displayLines[revealedLine].length()) {
					revealedChars++;
				}
				this.gameCanvas.flushGraphics();
				sleepMs(80L);
				continue;
			}
			if (revealedLine >= lastLine) {
				this.gameCanvas.closeAllComponents();
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, curtain);
				promptChoice("角色已死，请重新开始游戏", (byte) -1, false);
				returnToTitle();
				return;
			}
			revealedLine = lastLine;
			revealedChars = displayLines[lastLine].length();
			curtain = this.screenHeight + 10;
			this.gameCanvas.resetKeys();
		}
	}

	/**
	 * Ends a battle. Members standing get faint, fallen ones get a tenth of base HP back, and the
	 * method waits until no member is in state 70. Exp is shared: battleExp 90, bonus 1 and 3
	 * members show 60 each and add 600, ten times the shown amount. Loot is rolled, levels are
	 * applied, a queued event key is stored, and the field is restored.
	 */
	public final void winBattle(boolean alert) {
		playMidiFile("/win.mid", (byte) 1);
		for (int i = this.firstMember; i < this.partySize; i++) {
			if (this.party[i].state != 60) {
				this.party[i].faint();
			} else {
				// Fallen members are revived with a tenth of maxHp added.
				this.party[i].hp += this.party[i].baseMaxHp / 10;
				this.party[i].state = 0;
			}
		}
		boolean aligned = false;
		while (!aligned) {
			aligned = true;
			for (int i = this.firstMember; i < this.partySize; i++)
				if (this.party[i].state == 70) {
					aligned = false;
					break;
				}
			if (aligned)
				break;
			draw(this.graphics);
			this.gameCanvas.flushGraphics();
			sleepMs(33L);
			Character.updateAll();
		}
		if (alert) {
			promptChoice("\u6218\u6597\u80dc\u5229", (byte) -1, true);
		}
		int battleXp = this.battleExp * (settings[5] + 1) / this.partySize;
		String reward = "\u6240\u6709\u89d2\u8272\u83b7\u5f97\u7ecf\u9a8c#r" + battleXp + "#" + "\u70b9";
		String loot;
		if ((loot = buildLootMessage()) != null) {
			reward = reward + "\n" + loot;
		}
		promptDialog(5, reward, (byte) 0, (byte) -1, true);
		for (int i = this.firstMember; i < this.partySize; i++) {
			this.party[i].exp += battleXp * 10;
			if (levelUp(this.party[i], true)) {
				String levelUpText = this.party[i].name + "\u7684\u7b49\u7ea7\u5347\u5230\u4e86" + "#r"
						+ this.party[i].level + "\u7ea7" + "#";
				if (this.learnText != null) {
					levelUpText = levelUpText + "\n" + this.learnText;
					this.learnText = null;
				}
				promptChoice(levelUpText, (byte) -1, true);
			}
		}
		if (this.pendingEventKey != 0) {
			if (this.eventFlags == null) {
				this.eventFlags = new int[] { this.pendingEventKey };
			} else {
				int[] old = this.eventFlags;
				this.eventFlags = new int[this.eventFlags.length + 1];
				System.arraycopy(old, 0, this.eventFlags, 0, old.length);
				this.eventFlags[old.length] = this.pendingEventKey;
			}
			this.pendingEventKey = 0;
		}
		resetMap();
	}

	public final void transition(boolean fadeIn) {
		// true fades in through fadeScreen, and false closes through drawTransition.
		if (fadeIn) {
			fadeScreen(this.graphics, false);
			return;
		}
		drawTransition(this.graphics);
	}

	public final void sleep(long ms) {
		// Draws one frame before sleeping, so the scene is current during the pause.
		try {
			Character.updateAll();
			draw(this.graphics);
			this.gameCanvas.flushGraphics();
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFace(byte actorId, byte faceId) {
		// The "faces" sheet is loaded only when the face sprite is not cached yet.
		Character target = Character.findById(actorId);
		Sprite head;
		if ((head = Sprite.getSprite("f" + faceId, false)) == null) {
			Sprite.loadSprite("faces", null, false);
			head = Sprite.getSprite("f" + faceId, false);
		}
		target.setOverlay(head);
	}

	public static void setDirection(byte actorId, byte direction) {
		Character target;
		if ((target = Character.findById(actorId)) != null) {
			target.setDirection(direction);
		}
	}

	/**
	 * Walks an actor distance tiles in one direction, built as a straight path. Speed 0 becomes 1.
	 * A negative speed walks through walls at its absolute value. The previous step is restored
	 * afterwards.
	 */
	public final void moveActorTo(byte actorId, boolean follow, byte direction, byte distance, byte stepSpeed) {
		Character c;
		if ((c = Character.findById(actorId)) != null) {
			TextLines path = new TextLines();
			byte px = (byte) c.column;
			byte py = (byte) c.row;
			if (stepSpeed == 0) {
				stepSpeed = 1;
			} else if (stepSpeed < 0) {
				c.throughWalls = true;
				stepSpeed = (byte) -stepSpeed;
			}
			switch (direction) {
				case 0:
					for (int i = 0; i < distance; i++) {
						py--;
						path.add(new byte[] { px, py });
					}
					break;
				case 1:
					for (int i = 0; i < distance; i++) {
						py++;
						path.add(new byte[] { px, py });
					}
					break;
				case 2:
					for (int i = 0; i < distance; i++) {
						px--;
						path.add(new byte[] { px, py });
					}
					break;
				case 3:
					for (int i = 0; i < distance; i++) {
						px++;
						path.add(new byte[] { px, py });
					}
					break;
				default:
					break;
			}
			int old = c.moveStep;
			c.moveStep = stepSpeed;
			walkTarget(c, path, follow);
			c.moveStep = old;
			c.throughWalls = false;
		}
	}

	/**
	 * Walks the path from GameMap.findPath, with the same speed rules as moveActorTo. It blocks
	 * until the walk ends.
	 */
	public final void walkActorTo(byte actorId, boolean follow, byte targetX, byte targetY, byte stepSpeed) {
		Character c;
		if ((c = Character.findById(actorId)) != null) {
			if (stepSpeed == 0) {
				stepSpeed = 1;
			} else if (stepSpeed < 0) {
				stepSpeed = (byte) -stepSpeed;
				c.throughWalls = true;
			}
			TextLines path = this.map.findPath(c.column, c.row, targetX, targetY);
			int old = c.moveStep;
			c.moveStep = stepSpeed;
			c.moveProgress = 0;
			walkTarget(c, path, follow);
			c.moveStep = old;
			c.throughWalls = false;
		}
	}

	public static void removeActor(byte actorId) {
		if (actorId == 0) {
			// Removing actor 0 locks the leader's keys until the next map load.
			inputLocked = true;
		}
		Character.removeActorById(actorId);
	}

	/**
	 * Two calls are needed: the first only queues the id, and keyPressed calls again at a point
	 * where it can take over the loop.
	 */
	public final void startBattle(short battleId) {
		// The first call only queues the battle id. The second builds the battle: the field
		// position is saved, pending purchase prompts run, the map is swapped for the war entry's
		// map, and party and enemies are placed. Loading hints mark stages 1 to 8 along the way.
		try {
			if (!this.pendingBattle) {
				this.pendingBattleId = (byte) battleId;
				this.pendingBattle = true;
				return;
			}
			this.savedCol = (byte) this.party[0].column;
			this.savedRow = (byte) this.party[0].row;
			this.savedDir = (byte) this.party[0].direction;
			this.gameCanvas.clearSoftKeys();
			// A flag of 2 offers the purchase again before each battle.
			if (this.flags[147] == 2
					&& promptChoice("\u662f\u5426\u6fc0\u6d3b-\u6210\u4e3a\u6218\u6597\u961f\u5458\uff1f", (byte) 1,
							true) == 0
					&& SmsOrderForm.purchase((byte) 19, this.gameCanvas.midlet) == 2) {
				this.flags[147] = 1;
			}
			if (this.flags[148] == 2
					&& promptChoice("\u662f\u5426\u6fc0\u6d3b-\u6210\u4e3a\u6218\u6597\u961f\u5458\uff1f", (byte) 1,
							true) == 0
					&& SmsOrderForm.purchase((byte) 20, this.gameCanvas.midlet) == 2) {
				this.flags[148] = 1;
			}
			drawTransition(this.graphics);
			loadingStep(0);
			this.pendingBattle = false;
			this.inBattle = true;
			this.dropIds = new PackedIntList((byte) 2);
			this.dropChances = new PackedIntList((byte) 1);
			this.map.release();
			Character.clearAll();
			Sprite.clearCache();
			this.map = null;
			loadingStep(1);
			byte[] war = findWarEntry(this.pendingBattleId);
			System.gc();
			loadingStep(2);
			Character.battleActive = true;
			this.map = new GameMap(war[1]);
			this.cameraY = 0;
			this.cameraX = 0;
			Character.setMapModel(this.map);
			loadingStep(3);
			playMidiFile("/" + war[2] + ".mid", (byte) -1);
			this.enemyCount = 0;
			this.canEscape = (war[4] & 1) > 0;
			this.bossBattle = (war[4] & 2) == 0;
			loadingStep(4);
			// At most three members take part. With partySize 3 and firstMember 1, slots 1 and 2
			// stand on points 4 and 5, and livingCount ends at 2.
			this.livingCount = this.partySize <= 3 ? this.partySize : 3;
			int slot = this.firstMember;
			int pos = 3 + this.firstMember;
			while (slot < this.livingCount) {
				System.out.println("memeberStart" + this.firstMember);
				if (this.party[slot].id == 0) {
					this.party[slot].roleId = this.flags[101];
				}
				this.party[slot].prepareBattle();
				this.party[slot].column = this.formationPoints[pos][0];
				this.party[slot].row = this.formationPoints[pos][1];
				this.party[slot].refresh();
				this.party[slot].startWalking();
				this.party[slot].talkTarget = null;
				Character.addActor(this.party[slot]);
				this.party[slot].dead = false;
				this.party[slot].energy = 400;
				this.party[slot].updateStatus();
				slot++;
				pos++;
			}
			// livingCount counts the fighters, the members placed from firstMember on.
			this.livingCount -= this.firstMember;
			loadingStep(5);
			Enemy.loadDefinitions();
			for (int i = 0; i < 3; i++) {
				int enemyId;
				// A zero byte leaves that enemy position empty.
				if ((enemyId = 0xFF & war[i + 5]) != 0) {
					this.defeatCounts[enemyId]++;
					this.enemyCount++;
					String[] definition = Enemy.definitions.lookup("" + enemyId);
					// pick the next free actor id for duplicate enemies
					for (; Character.findById(enemyId) != null; enemyId++) {
					}
					Enemy enemy;
					(enemy = new Enemy(enemyId, definition, this.formationPoints[i][0], this.formationPoints[i][1]))
							.prepareBattle();
					enemy.refresh();
					enemy.startWalking();
					Character.addActor(enemy);
					enemy.energy = 400;
					this.battleExp += enemy.exp;
					addDrops(enemy.dropItems, enemy.dropRates);
					enemy.dropItems = null;
				}
			}
			// The definitions are dropped once every enemy is built.
			Enemy.definitions = null;
			loadingStep(6);
			Gfx.loadImage("/warFrame.png");
			this.timeImage = Gfx.loadImage("/time.png");
			this.powLeftImage = Gfx.loadImage("/pow0.png");
			this.powRightImage = Gfx.loadImage("/pow1.png");
			this.numImageA = Gfx.loadImage("/num3.png");
			this.numImageB = Gfx.loadImage("/num4.png");
			loadingStep(7);
			Gfx.loadImage("/hpmpframe.png");
			Gfx.loadImage("/sp.png");
			this.timeBg = Gfx.loadImage("/timebg.png");
			this.timeScroller = Gfx.loadImage("/timescroller.png");
			this.missImage = Gfx.loadImage("/miss.png");
			this.numButtonImages = Gfx.loadFrames("/numButton.png", 32, 26);
			loadingStep(8);
			this.battleFaces = new Image[4];
			for (int i = 0; i < this.battleFaces.length; i++) {
				// A missing face image leaves that entry null, and drawBattle skips it.
				try {
					this.battleFaces[i] = Image.createImage("/battle/f" + i + ".png");
				} catch (Exception e) {
				}
			}
			this.barImage = Gfx.loadImage("/battle/bar.png");
			this.hpMpImages = Gfx.loadFrames("/hpmp.png", 60, 4);
			Sprite.loadSprite("allgui", null, false);
			this.cursorSprite = Sprite.getSprite("cursor", false);
			loadingStep(-1);
			fadeScreen(this.graphics, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only positive ids are recorded, each with its chance at the same index.
	 */
	private void addDrops(short[] itemIds, byte[] rates) {
		for (int i = 0; i < itemIds.length; i++)
			if (itemIds[i] > 0) {
				this.dropIds.add(itemIds[i]);
				this.dropChances.add(rates[i]);
			}
	}

	/**
	 * Sums the chances per item id over all enemies and rolls once per item, so two 30% drops of
	 * one item give one 60% roll for a single copy. Only items won are listed. Null means nothing
	 * dropped.
	 */
	private String buildLootMessage() {
		String out = null;
		int[] chances = new int[256];
		for (int i = 0; i < this.dropIds.size; i++) {
			chances[this.dropIds.get(i)] += this.dropChances.get(i);
		}
		for (int i = 0; i < chances.length; i++) {
			if (chances[i] > 0) {
				ItemData item = ItemData.getById(i);
				if ((Gfx.random.nextInt() >>> 1) % 100 < chances[i]) {
					addItems(i, 1);
					if (out == null) {
						out = "\u83b7\u5f97#r" + item.name + "1" + "\u4e2a" + "#";
					} else {
						out = out + "\n\u83b7\u5f97#r" + item.name + "1" + "\u4e2a" + "#";
					}
				}
			}
		}
		return out;
	}

	/**
	 * Stage 0 picks a random hint and resets its timer, -1 frees memory, and every other stage
	 * draws the hint with a progress bar out of 8.
	 */
	private void loadingStep(int stage) {
		if (stage == 0) {
			this.hintIndex = Gfx.randomInt(this.hintCount);
			this.lastHintId = -1;
			this.lastHintTime = 0L;
			return;
		}
		if (stage == -1) {
			System.gc();
			return;
		}
		showHint(this.hintIndex, stage, 8);
	}

	public final ItemData findEquipment(int memberId, int position) {
		// position runs from 0 to 5, one below the item type.
		return ItemData.getById(this.equipSlots[memberId * 6 + position]);
	}

	public final void changeItem(short item, byte delta) {
		// A negative delta consumes items, so asking for more than is held clears the count.
		if (delta < 0) {
			consumeItem(item, -delta);
			return;
		}
		addItems(item, delta);
	}

	public final void addGold(int hundreds) {
		// Amounts come in hundreds, so 5 adds 500 gold.
		this.itemCounts[0] += hundreds * 100;
	}

	public final void setMapName(String name) {
		this.map.name = name;
		// The name shows as a fade-in banner only while screenState is 0.
		if (this.screenState == 0) {
			fadeScreen(this.graphics, true);
		}
	}

	public static void setCharName(byte actorId, String name) {
		Character target;
		if ((target = Character.findById(actorId)) != null) {
			target.name = name;
		}
	}

	/**
	 * Takes a member out of the party. Id 0 only benches the leader through firstMember. Others
	 * drop their sprites, go to the reserve, and later slots shift down one. The search starts at
	 * slot 1, so the leader never moves.
	 */
	public final void removeMember(byte partyId) {
		if (partyId == 0) {
			this.firstMember = 1;
			return;
		}
		for (int i = 1; i < this.partySize; i++) {
			if (this.partyIds[i] != partyId) {
				continue;
			}
			this.party[i].frames = null;
			this.party[i].currentAnim = null;
			if (this.reserveParty == null) {
				this.reserveParty = new IntHashTable();
			}
			this.reserveParty.put(partyId, this.party[i]);
			int write = i;
			for (int ix = i + 1; ix < this.partySize; ix++) {
				this.party[write] = this.party[ix];
				this.partyIds[write] = this.partyIds[ix];
				write++;
			}
			this.partySize--;
			this.party[this.partySize] = null;
			this.partyIds[this.partySize] = -1;
			System.gc();
			return;
		}
	}

	/**
	 * Shows a list of '#'-separated options and stores the choice in a flag. The option at
	 * position i stores firstValue + 1 + i, so "a#b#c" with firstValue 0 gives 1, 2 or 3. At most
	 * five rows show at once, and each option shows the same help text.
	 */
	public final void chooseOption(byte flag, byte firstValue, String help, String options) {
		int count = 1;
		TextLines parts = new TextLines();
		int start = 0;
		// options are separated by '#'
		for (int i = 0; i < options.length(); i++) {
			if (options.charAt(i) == '#') {
				parts.add(options.substring(start, i));
				start = i + 1;
				count++;
			}
		}
		if (start < options.length()) {
			parts.add(options.substring(start, options.length()));
		}
		String[] labels = new String[count];
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			labels[i] = (String) parts.get(i);
			ids[i] = firstValue + 1 + i;
		}
		ListMenu menu;
		(menu = new ListMenu(this.screenWidth, count > 5 ? 5 : count, null, labels, ids)).setSoftKeys((byte) 0,
				(byte) -1);
		menu.setPosition(0, 0);
		String[] helpLines = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			helpLines[i] = help;
		}
		this.flags[flag] = (byte) ListMenu.showWithHelp(true, menu, helpLines, false, this.gameCanvas);
	}

	public final void checkGold(short amount, byte flag, byte base) {
		// Stores base + 2 when the gold is enough and base + 1 when it is not.
		if (this.itemCounts[0] >= amount) {
			this.flags[flag] = (byte) (base + 2);
			return;
		}
		this.flags[flag] = (byte) (base + 1);
	}

	public final void endBattle() {
		promptChoice("\u6218\u6597\u7ed3\u675f", (byte) -1, true);
		resetMap();
	}

	/**
	 * A positive action teaches the skill, and a negative one removes it and clears lastSkill so
	 * the skill list no longer puts it first. 0 does nothing.
	 */
	public final void changeMemberSkill(byte memberId, short skillId, byte action) {
		for (int i = 0; i < this.partySize; i++) {
			if (this.party[i].id != memberId) {
				continue;
			}
			if (action > 0) {
				this.party[i].learnSkill(skillId);
				return;
			}
			if (action < 0) {
				this.party[i].removeSkill(skillId);
				this.party[i].lastSkill = 0;
				return;
			}
			break;
		}
	}

	public final void randomFlag(byte flag, byte max) {
		// Stores one more than Gfx.randomInt(max).
		this.flags[flag] = (byte) (Gfx.randomInt(max) + 1);
	}

	public final void showText(String text) {
		this.gameCanvas.scrollText(text, 40L);
	}

	public final void returnToTitle() {
		transition(false);
		this.gameCanvas.navigate((byte) 1);
	}

	public final void raiseLevel(byte memberId, byte levels) {
		PartyMember member;
		if ((member = findPartyMember(memberId)) != null) {
			// Levels stop at 30, the last row of a role file, as levelUp does.
			for (int i = 0; i < levels && member.level < 30; i++) {
				member.level++;
				short[] row = loadSkillRow(memberId, member.level);
				member.applyLevelRow(row);
				short learned;
				if ((learned = row[row.length - 1]) != 0) {
					member.learnSkill(learned);
				}
			}
		}
	}

	/**
	 * Queues a path without waiting. Each step becomes a direction in the actor's moveQueue, and
	 * the actor is added to pendingActors. Speed 0 becomes 2 here, and a negative speed walks
	 * through walls. The old step is saved for finishPaths, and endDirection is stored as the
	 * actor's savedDirection.
	 */
	public final void moveActorPath(byte actorId, byte targetX, byte targetY, byte endDirection, byte stepSpeed) {
		Character actor;
		if ((actor = Character.findById(actorId)) != null) {
			if (stepSpeed < 0) {
				stepSpeed = (byte) -stepSpeed;
				actor.throughWalls = true;
			} else if (stepSpeed == 0) {
				stepSpeed = 2;
			}
			int startX = actor.column;
			int startY = actor.row;
			TextLines path = this.map.findPath(startX, startY, targetX, targetY);
			actor.followingPath = true;
			actor.savedMoveStep = actor.moveStep;
			actor.moveStep = stepSpeed;
			actor.savedDirection = endDirection;
			int length = path.size;
			for (int i = 0; i < length; i++) {
				byte[] move;
				if ((move = (byte[]) path.get(i))[0] != startX || move[1] != startY) {
					byte facing = stepDirection(startX, startY, move[0], move[1]);
					actor.moveQueue.enqueue(facing);
					startX = move[0];
					startY = move[1];
				}
			}
			if (this.pendingActors == null) {
				this.pendingActors = new TextLines();
			}
			this.pendingActors.add(actor);
		}
	}

	/**
	 * Blocks until every queued actor has left its path and stands still, redrawing every 20 ms.
	 * It then restores their steps and wall checks and clears the queue.
	 */
	public final void finishPaths() {
		if (this.pendingActors == null) {
			return;
		}
		this.actorsBusy = true;
		waiting: while (true) {
			for (int i = 0; i < this.pendingActors.size; i++) {
				Character actor;
				if ((actor = (Character) this.pendingActors.get(i)).followingPath || actor.state != 0) {
					sleepMs(20L);
					Character.updateAll();
					draw(this.graphics);
					this.gameCanvas.flushGraphics();
					continue waiting;
				}
			}
			break;
		}
		for (int i = 0; i < this.pendingActors.size; i++) {
			Character done;
			(done = (Character) this.pendingActors.get(i)).moveStep = done.savedMoveStep;
			done.throughWalls = false;
		}
		this.pendingActors = null;
		this.actorsBusy = false;
	}

	public static void placeActor(byte actorId, byte x, byte y) {
		Character target;
		if ((target = Character.findById(actorId)) != null) {
			Character.moveActorTo(target, x, y);
			target.refresh();
		}
	}

	public final void addFlag(byte flag, byte delta) {
		// The byte sum wraps, so 127 + 1 stores -128.
		this.flags[flag] += delta;
	}

	/**
	 * Plays an action repeats times and blocks until done. State 81 marks the end of one play, and
	 * a repeat count of 0 or 1 plays once.
	 */
	public final void animateActor(byte actorId, byte action, byte repeats) {
		Character target;
		if ((target = Character.findById(actorId)) != null) {
			target.setAnimation(action);
			target.playOnce();
			int played = 0;
			while (true) {
				if (target.state == 81) {
					if (++played >= repeats) {
						return;
					}
					target.playOnce();
				}
				Character.updateAll();
				draw(this.graphics);
				this.gameCanvas.flushGraphics();
				sleepMs(10L);
			}
		}
	}

	/**
	 * Works like animateActor with a temporary role effect. The sprite, direction lock and roleId
	 * are saved first, roleId is 1 while it plays, and all three are restored at the end.
	 */
	public final void animateActorFull(byte actorId, byte motion, byte repeats) {
		Character target;
		if ((target = Character.findById(actorId)) != null) {
			Sprite oldSprite = target.currentAnim;
			boolean directionLock = target.directionLock;
			byte look = target.roleId;
			target.directionLock = true;
			target.setRoleEffect(motion);
			target.playOnce();
			target.refresh();
			target.roleId = 1;
			int played = 0;
			while (true) {
				if (target.state == 81) {
					if (++played >= repeats) {
						target.roleId = look;
						target.frameIndex = 0;
						target.currentAnim = oldSprite;
						target.directionLock = directionLock;
						return;
					}
					target.playOnce();
				}
				Character.updateAll();
				draw(this.graphics);
				this.gameCanvas.flushGraphics();
				sleepMs(10L);
			}
		}
	}

	public final void restoreTile(byte x, byte y) {
		// Opened tiles are kept. Any other tile goes back to the map's default.
		if (GameMap.getTile(x, y) != this.map.openedTile) {
			this.map.setTile(x, y, this.map.defaultTile);
		}
	}

	/**
	 * Allocates 64 entries the first time and clears them on later calls.
	 */
	public final void resetVisited() {
		if (this.visitedIds == null) {
			this.visitedIds = new byte[64];
		} else {
			for (int i = 0; i < this.visitedIds.length; i++) {
				this.visitedIds[i] = 0;
			}
		}
		this.visitedCount = 0;
	}

	public final void resume() {
		if (this.paused) {
			// The back buffer is fetched again in case the canvas replaced it. Music resumes only
			// with audio on.
			this.graphics = this.gameCanvas.bufferGraphics;
			if ((settings[0] & 1) != 0) {
				MidiPlayer.resume();
			}
			this.paused = false;
		}
	}

	public final void pause() {
		if (!this.paused) {
			MidiPlayer.pause();
			this.paused = true;
		}
	}

	public final void clearMapImage() {
		// Without a background image, draw goes back to the field map.
		this.background = null;
	}

	public final void loadMapImage(String asset) {
		// ".png" is added to the asset name.
		this.background = Gfx.loadImage(asset + ".png");
	}
}
