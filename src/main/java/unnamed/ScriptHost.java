package unnamed;

/**
 * The GameScreen methods a map script calls (see ScriptEngine for the opcodes). The static
 * GameScreen ones are called as GameScreen.x and are not listed here.
 */
public interface ScriptHost {

	// Conditions: false ends the running event.

	boolean isLeaderAt(byte x, byte y);

	/**
	 * Each signature fixes the order and sizes ScriptEngine reads from the script, so changing one
	 * changes the file format.
	 */
	boolean isTalkingTo(byte actorId);

	boolean flagIs(byte flagId, byte value);

	boolean hasPartyMember(byte partyId);

	boolean flagLess(byte flagId, byte value);

	boolean flagGreater(byte flagId, byte value);

	boolean openChest(byte targetX, byte targetY, byte eventType, short itemId, short amount);

	boolean tryPickup(byte actorId, byte mode);

	boolean tryReward(byte actorId);

	boolean hasItems(short item, byte amount);

	boolean hasEquip(byte memberId, short item);

	boolean partyFull(byte size);

	boolean canBuy();

	/**
	 * The id is a 4-byte int in the script.
	 */
	boolean checkCondition(int id);

	boolean confirmPrompt(String message);

	// Actions

	void enterArea(byte mapId, int x, int y, byte direction);

	/**
	 * faceRight is the one boolean, read as a single byte.
	 */
	void addEnemy(String script, int actorId, int enemyType, byte x, byte y, byte facing,
			boolean faceRight, byte headId);

	void talk(int actorId, String text, byte side, byte mood);

	void finishTalk();

	void addShopItem(short itemId);

	void showShop();

	void setFlag(byte flagId, byte value);

	void joinParty(String dialog, byte actorId);

	void endGame();

	void transition(boolean fadeIn);

	/**
	 * Read from the script as an 8-byte long.
	 */
	void sleep(long ms);

	void moveActorTo(byte actorId, boolean follow, byte direction, byte distance, byte stepSpeed);

	void walkActorTo(byte actorId, boolean follow, byte targetX, byte targetY, byte stepSpeed);

	void startBattle(short battleId);

	void changeItem(short item, byte delta);

	void addGold(int hundreds);

	void setMapName(String name);

	void removeMember(byte partyId);

	void chooseOption(byte flag, byte firstValue, String help, String options);

	void checkGold(short amount, byte flag, byte base);

	void endBattle();

	void changeMemberSkill(byte memberId, short skillId, byte action);

	void randomFlag(byte flag, byte max);

	void showText(String text);

	void returnToTitle();

	void raiseLevel(byte memberId, byte levels);

	void moveActorPath(byte actorId, byte targetX, byte targetY, byte endDirection, byte stepSpeed);

	void finishPaths();

	void addFlag(byte flag, byte delta);

	void animateActor(byte actorId, byte action, byte repeats);

	void animateActorFull(byte actorId, byte motion, byte repeats);

	void restoreTile(byte x, byte y);

	void resetVisited();

	void clearMapImage();

	void loadMapImage(String asset);

	void showMessage(String text);

	/**
	 * Gets the actor ScriptEngine found from a byte id, not the id.
	 */
	void centerOn(Character focus, int speed);

	/**
	 * Both ids are 4-byte ints in the script.
	 */
	void equipItem(int memberId, int itemId);
}
