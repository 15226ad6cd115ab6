/*
 * Represents an actor on the tile map: an animated sprite with a grid cell, battle stats, skills
 * and timed effects. It also keeps the shared static registry of actors, an id table plus a
 * [row][column] grid whose cells hold chains linked through nextInCell. setScreen and setMapModel
 * must run before actors are added, moved or updated, because the grid, map size and camera come
 * from those statics. Each tick, updateAll drives every actor's state machine keyed by the byte
 * state, while draw renders a cell's chain and its effects relative to the camera. handleKey and
 * update turn input into steps and camera scrolling, updateSpeedEnergy fills the battle gauge, and
 * save and load share one binary layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply readData; the registry, movement, animation and stat rules are shared by all
 * of them.
 */
public abstract class Character
{
  /**
   * Milliseconds a status effect lasts before updateAll clears it; applySpecialEffect replaces it
   * with the pending skill's duration.
   */
  private long effectDuration = 20000L;
  /**
   * Every registered actor keyed by id; setMapModel rebuilds it and clearAll nulls it.
   */
  public static IntHashTable actors;
  private static GameScreen world;
  private static int mapWidth;
  private static int mapHeight;
  /**
   * Indexed [row][column]; each cell holds the head of a chain of actors linked by nextInCell, or
   * null.
   */
  public static Character[][] grid;
  private static GameMap mapData;
  public String name;
  public int id;
  public int column;
  /**
   * Home cell that bounds random wandering to five tiles each way; load resets it to the loaded
   * position.
   */
  public int startColumn;
  public int row;
  public int startRow;
  /**
   * Pixels travelled in the current step; reaching a tile width ends the step.
   */
  public int moveProgress;
  /**
   * Read by updateAll: 0 free, 10 stepping one tile, 20 energy gauge full, 30 one-shot skill
   * frames then 40 looping idle, 45 holding the last frame, 50 hit reaction, 60 after a hit left
   * hp at zero or below, 70 faint animation, 80 play once then 81 hold.
   */
  public byte state;
  /**
   * 0 up (row - 1), 1 down, 2 left (column - 1), 3 right; it also indexes frames 0 to 3.
   */
  public int direction = 1;
  /**
   * Type 0 gets equipment bonuses in the stat getters, status text, turn-before-move on keys and
   * the eight-frame battle set; type 1 actors can be chosen as talk targets.
   */
  public byte type = 0;
  /**
   * Next actor sharing this grid cell; appendToCell builds the chain and removeFromCell unlinks
   * from it.
   */
  public Character nextInCell;
  /**
   * Queued step directions; a -1 entry is followed by a wait length that updateAll loads into
   * waitTicks.
   */
  public ByteQueue moveQueue = new ByteQueue();
  public int width;
  public int height;
  /**
   * Shift from the camera-following position, changed instead of scrolling when the camera is at a
   * map edge or the shift is not yet back to zero.
   */
  public int offsetY;
  public int offsetX;
  /**
   * Frames 0 to 3 face up, down, left and right, and 4 to 7 are their walking versions; a missing
   * left or right frame is a mirror of the other. prepareBattle replaces this array with battle
   * poses.
   */
  public Sprite[] frames;
  public Sprite currentAnim;
  /**
   * Selects the sprite set "r" plus this number; -1 means none is loaded, and -2 marks actors that
   * neither block movement nor can be talked to.
   */
  public byte roleId;
  public byte faceId;
  public boolean autoWander = true;
  public byte grade;
  public byte level;
  /**
   * Base stats; the get methods add equipment bonuses for type 0 actors.
   */
  public short baseMaxHp;
  public short hp;
  public short baseMaxMp;
  public short mp;
  public short baseAttack;
  public short baseDefense;
  public short baseSpeed;
  private short baseLuck;
  public short exp;
  /**
   * Skill ids packed at the front, zero for empty; load creates ten slots.
   */
  public short[] skills;
  private Sprite bubbleEffect;
  private Sprite specialEffect;
  private Sprite overlayEffect;
  /**
   * Single start time for the bubble, overlay and special effect, so starting any one restarts the
   * clock for the others.
   */
  private long effectStartTime;
  /**
   * Active status effect, 0 for none; in updateSpeedEnergy 2 stops energy gain and 5 doubles it,
   * and effect 5 has no sprite.
   */
  public byte effectId;
  public boolean directionLock = true;
  public short lastSkill;
  public int screenX;
  public int screenY;
  /**
   * Battle gauge that updateSpeedEnergy fills up to 800 and endTurn empties.
   */
  public short energy;
  /**
   * When set, frame choices swap up with down and left with right through mirrorDirection.
   */
  public boolean mirrored;
  /**
   * Shared by all actors; while set, setDirection and startWalking show frame 0 only.
   */
  public static boolean battleActive = false;
  public String hpText;
  public String mpText;
  public byte frameIndex;
  public Character talkTarget;
  /**
   * Status bar lengths in pixels, 0 to 62.
   */
  public short hpBarWidth;
  public short mpBarWidth;
  /**
   * Ticks left before the next queued move is read.
   */
  private int waitTicks;
  /**
   * While set, updateAll loops frames every 500 ms in state 0.
   */
  public boolean animating;
  /**
   * While set, queued steps skip the collision check, and an empty queue restores savedDirection.
   */
  public boolean followingPath;
  public int savedDirection;
  private long lastFrameTime;
  private long lastActionTime;
  /**
   * Skill whose status effect is applied when the current hit reaction ends.
   */
  public Skill pendingSkill;
  /**
   * Requests the fail text during the current hit reaction.
   */
  private boolean effectQueued;
  public boolean visible;
  public boolean dead;
  /**
   * Pixels moved per tick by both the actor and the camera.
   */
  public int moveStep = 2;
  private boolean hitEffectActive;
  /**
   * Height in pixels the fail text has risen; it disappears past two tiles.
   */
  private int textOffset;
  public boolean showFailText;
  private int effectX;
  private int effectY;
  public int savedMoveStep;
  /**
   * Floating numbers drawn above the actor; each ItemInfo's quantity field is reused as its rising
   * offset.
   */
  public TextLines messages = new TextLines();
  public boolean gaugeDraining;
  public boolean throughWalls;
  public short escapeResist;

  /**
   * A roleId of -1 means no frames are loaded; updateAll also skips such actors.
   */
  public Character(DataInputStream paramDataInputStream, boolean paramBoolean) {
    readData(paramDataInputStream);
    if (this.roleId != -1)
      loadFrames(paramBoolean);
  }

  /**
   * Places the actor at a cell and direction, with that cell as its wandering home. One specific
   * name is swapped for another on the way in, as load also does.
   */
  public Character(int paramInt, String paramString, byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte paramByte5, boolean paramBoolean)
  {
    this.id = paramInt;
    this.name = ("白虎星".equals(paramString) ? "郭子仪" : paramString);
    this.roleId = paramByte1;
    this.column = paramByte2;
    this.row = paramByte3;
    this.direction = paramByte4;
    this.type = paramByte5;
    this.startColumn = paramByte2;
    this.startRow = paramByte3;
    if (paramByte1 != -1)
      loadFrames(paramBoolean);
  }

  /**
   * Fills fields from the stream; the stream constructor calls it before any frames are loaded.
   */
  public abstract void readData(DataInputStream paramDataInputStream);

  /**
   * Shows a bubble for two seconds from now; while it shows, setOverlay is ignored.
   */
  public final void setBubble(Sprite paramSprite)
  {
    this.bubbleEffect = paramSprite;
    this.effectStartTime = System.currentTimeMillis();
  }

  /**
   * Loads the eight frames only when asked, when nothing is shown yet and roleId is not negative;
   * resetPose runs in every case, so position and size are always set.
   */
  private void loadFrames(boolean paramBoolean)
  {
    int i;
    if ((paramBoolean) && (this.currentAnim == null) && ((i = this.roleId) >= 0))
    {
      ObjectCache localObject = new ObjectCache();
      Sprite.loadSprite("r" + i, localObject, true);
      this.frames = new Sprite[8];
      for (int j = 0; j < 8; j++)
        this.frames[j] = ((Sprite)localObject.get("r" + i + "_" + j));
      // Left and right stand in for each other by horizontal flip; with neither present both take
      // frame 0, which may itself be null.
      if (this.frames[2] == null)
        if (this.frames[3] != null)
          this.frames[2] = Sprite.flipped(this.frames[3], 2);
        else
          this.frames[2] = (this.frames[3] = this.frames[0]);
      else if (this.frames[3] == null)
        this.frames[3] = Sprite.flipped(this.frames[2], 2);
      // The same rule applies to the walking pair 6 and 7.
      if (this.frames[6] == null)
        if (this.frames[7] != null)
          this.frames[6] = Sprite.flipped(this.frames[7], 2);
        else
          this.frames[6] = (this.frames[7] = this.frames[0]);
      else if (this.frames[7] == null)
        this.frames[7] = Sprite.flipped(this.frames[6], 2);
      // fill any missing frame with the first frame that was loaded
      Sprite fallback = null;
      for (int j = 0; j < this.frames.length; j++)
        if (this.frames[j] == null)
        {
          if (fallback == null)
          {
            for (int k = 0; k < this.frames.length; k++)
              if (this.frames[k] != null)
              {
                fallback = this.frames[k];
                break;
              }
          }
          // All eight slots are null, so there is nothing to fill from.
          if (fallback == null)
            break;
          this.frames[j] = fallback;
        }
    }
    resetPose();
  }

  /**
   * Values 0 to 3 reuse the loaded direction frames; any other value reloads the sprite set, and a
   * negative one takes the sprite for its absolute value flipped, so -5 shows slot 5 mirrored. A
   * missing sprite leaves currentAnim unchanged and errors are only printed.
   */
  public final void setAnimation(byte paramByte)
  {
    Sprite localSprite = null;
    try
    {
      int j;
      ObjectCache localObject;
      int i = this.roleId;
      if ((paramByte >= 0) && (paramByte < 4))
      {
        localSprite = this.frames[paramByte];
      }
      else
      {
        localObject = Sprite.readSpriteSet("r" + i);
        if (paramByte < 0)
        {
          j = -paramByte;
          localSprite = Sprite.flipped((Sprite)localObject.get("r" + i + "_" + j), 2);
        }
        else
        {
          localSprite = (Sprite)localObject.get("r" + i + "_" + paramByte);
        }
      }
      if (localSprite != null)
        this.currentAnim = localSprite;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Replaces the actor's animation with the effect sprite "eff" plus the number; a negative number
   * gives the flipped sprite for its absolute value.
   */
  public final void setRoleEffect(byte paramByte)
  {
    Sprite localSprite = null;
    try
    {
      int i = 0;
      if (paramByte < 0)
      {
        paramByte = (byte)-paramByte;
        i = 1;
      }
      String str = "eff" + paramByte;
      ObjectCache localObject = new ObjectCache();
      Sprite.loadSprite(str, localObject, false);
      localSprite = (Sprite)localObject.get(str);
      if (i != 0)
        this.currentAnim = Sprite.flipped(localSprite, 2);
      else
        this.currentAnim = localSprite;
      System.out.println(" set role ani   " + this.name + " " + this.currentAnim);
    }
    catch (Exception localObject)
    {
      localObject.printStackTrace();
    }
  }

  /**
   * Switches sprite set and reloads eight frames; frames 3 and 7 are always rebuilt as flips of 2
   * and 6, replacing whatever was loaded for them.
   */
  public final void setLook(byte paramByte)
  {
    this.roleId = paramByte;
    this.frames = null;
    ObjectCache localObject = new ObjectCache();
    Sprite.loadSprite("r" + this.roleId, localObject, true);
    this.frames = new Sprite[8];
    for (int i = 0; i < 8; i++)
      this.frames[i] = ((Sprite)localObject.get("r" + this.roleId + "_" + i));
    this.frames[3] = Sprite.flipped(this.frames[2], 2);
    this.frames[7] = Sprite.flipped(this.frames[6], 2);
    System.gc();
    resetPose();
  }

  /**
   * Swaps frames for a battle set. Type 0 takes slots 8 to 15, each falling back to the flipped
   * slot twenty higher (frame 0 tries 8, then 28). Other types get four frames: slots 1 to 4 for
   * role 41, otherwise 3, 8, 9 and 10. A slot with no sprite stays null.
   */
  public final void prepareBattle()
  {
    byte b1 = this.roleId;
    int k;
    if (this.type == 0)
    {
      ObjectCache localObject = new ObjectCache();
      Sprite.loadSprite("r" + b1, localObject, false);
      Sprite localSprite;
      this.frames = new Sprite[8];
      int j = 8;
      for (int i = 0; i < 8; i++)
      {
        if ((localSprite = (Sprite)localObject.get("r" + b1 + "_" + j)) != null)
          this.frames[i] = localSprite;
        else if ((localSprite = (Sprite)localObject.get("r" + b1 + "_" + (j + 20))) != null)
          this.frames[i] = Sprite.flipped(localSprite, 2);
        j++;
      }
      System.gc();
    }
    else
    {
      if (b1 == 41)
      {
        Sprite.loadSprite("r" + b1, null, true);
        this.frames = new Sprite[4];
        for (k = 0; k < 4; k++)
          this.frames[k] = Sprite.getSprite("r41_" + (k + 1), false);
      }
      else
      {
        Sprite.loadSprite("r" + b1, null, true);
        this.frames = new Sprite[4];
        this.frames[0] = Sprite.getSprite("r" + b1 + "_3", false);
        this.frames[1] = Sprite.getSprite("r" + b1 + "_8", false);
        this.frames[2] = Sprite.getSprite("r" + b1 + "_9", false);
        this.frames[3] = Sprite.getSprite("r" + b1 + "_10", false);
      }
    }
  }

  /**
   * Adds one row of growth: HP plus row[2] times 8, defense plus row[2] times 2, MP plus row[4]
   * times 6, attack plus row[1] times 3, luck plus row[4], speed plus row[5]. HP and MP are then
   * refilled to the equipped maxima. Example: row[2] = 3 adds 24 HP and 6 defense. Above level 31
   * nothing changes.
   */
  public final void applyLevelRow(short[] paramArrayOfShort)
  {
    if (this.level <= 31)
    {
      this.baseMaxHp = ((short)(this.baseMaxHp + (paramArrayOfShort[2] << 3)));
      this.baseMaxMp = ((short)(this.baseMaxMp + paramArrayOfShort[4] * 6));
      this.baseAttack = ((short)(this.baseAttack + paramArrayOfShort[1] * 3));
      this.baseDefense = ((short)(this.baseDefense + (paramArrayOfShort[2] << 1)));
      this.baseLuck += paramArrayOfShort[4];
      this.baseSpeed += paramArrayOfShort[5];
      this.hp = getMaxHp();
      this.mp = getMaxMp();
    }
  }

  /**
   * Example: level 1 gives 16 * 1 - 6 = 10, level 2 gives 21 * 2 - 6 = 36.
   */
  public final int expToNext()
  {
    return (5 * this.level + 11) * this.level - 6;
  }

  /**
   * Shows the facing frame at frame 1, snaps pixel position to the grid cell, sets state 0 and a
   * one-tile size, and drops the link to any actor chained after this one.
   */
  private void resetPose()
  {
    if (this.frames != null)
    {
      this.currentAnim = this.frames[this.direction];
      setDirection(this.direction);
      this.frameIndex = 1;
    }
    if (this.currentAnim != null)
      refresh();
    this.state = 0;
    this.width = GameMap.tileWidth;
    this.height = GameMap.tileHeight;
    this.nextInCell = null;
  }

  /**
   * Zero marks an empty slot. The skill goes in the first empty slot, and nothing happens when the
   * list is full or the id is not positive.
   */
  public final void learnSkill(short skillId)
  {
    if (skillId > 0)
      for (int i = 0; i < this.skills.length; i++)
        if (this.skills[i] == 0)
        {
          this.skills[i] = skillId;
          return;
        }
  }

  /**
   * Only the first match is removed. Later slots shift left and the last slot is zeroed, so skills
   * stay packed at the front.
   */
  public final void removeSkill(short skillId)
  {
    for (int i = 0; i < this.skills.length; i++)
      if (this.skills[i] == skillId)
      {
        for (int j = i; j < this.skills.length - 1; j++)
          this.skills[j] = this.skills[(j + 1)];
        this.skills[(this.skills.length - 1)] = 0;
        return;
      }
  }

  public final Image loadFaceImage()
  {
    return Gfx.loadImage("/face/r" + this.faceId + ".png");
  }

  /**
   * Snaps the pixel position to the top-left of the current cell; updateMove then moves it in
   * moveStep increments.
   */
  public final void refresh()
  {
    this.screenX = (this.column * GameMap.tileWidth);
    this.screenY = (this.row * GameMap.tileHeight);
  }

  // appends a character to the end of this cell's chain
  private void appendToCell(Character paramCharacter)
  {
    // Walks the chain recursively, one call per actor already in the cell.
    if (this.nextInCell != null)
      this.nextInCell.appendToCell(paramCharacter);
    else
      this.nextInCell = paramCharacter;
  }

  /**
   * Returns the chain head after the target is unlinked: the head's successor when the head is the
   * target, otherwise the same head with the target spliced out further down. The target must be
   * in the chain, and its own nextInCell is left as it was.
   */
  private static Character removeFromCell(Character paramCharacter1, Character paramCharacter2)
  {
    if (paramCharacter1 == paramCharacter2)
      return paramCharacter1.nextInCell;
    paramCharacter1.nextInCell = removeFromCell(paramCharacter1.nextInCell, paramCharacter2);
    return paramCharacter1;
  }

  /**
   * Empties the gauge so updateSpeedEnergy starts filling it again, and frees the actor.
   */
  public final void endTurn()
  {
    this.energy = 0;
    this.state = 0;
  }

  /**
   * Keys 1, 2, 4 and 8 step up, down, left and right, and 16 interacts. A type 0 actor not facing
   * the pressed way, or facing a blocked cell, only turns; other types step at once when the cell
   * is free. A started step also scrolls the camera by moveStep or shifts the offset.
   */
  public final void handleKey(int paramInt)
  {
    int i;
    if (paramInt == 1)
    {
      if ((this.type != 0 || this.direction == 0) && (canMoveTo(0)))
      {
        startStep(0);
        // The camera scrolls while it can. At a map edge, or while the offset is still non-zero,
        // the offset changes instead, so the camera resumes only after the offset returns to zero.
        if (!mapData.isYInBounds(i = world.cameraY - this.moveStep) || (this.offsetY > 0))
          this.offsetY -= this.moveStep;
        else
          mapData.scrollTo(world.cameraX, i);
      }
      else
      {
        setDirection(0);
      }
    }
    else if (paramInt == 2)
    {
      if ((this.type != 0 || this.direction == 1) && (canMoveTo(1)))
      {
        startStep(1);
        // Mirror of the upward case: a negative offset is worked back toward zero before the
        // camera scrolls down.
        if (!mapData.isYInBounds(i = world.cameraY + this.moveStep) || (this.offsetY < 0))
          this.offsetY += this.moveStep;
        else
          mapData.scrollTo(world.cameraX, i);
      }
      else
      {
        setDirection(1);
      }
    }
    else if (paramInt == 4)
    {
      if ((this.type != 0 || this.direction == 2) && (canMoveTo(2)))
      {
        startStep(2);
        // Horizontal moves apply the same rule to cameraX and offsetX.
        if (!mapData.isXInBounds(i = world.cameraX - this.moveStep) || (this.offsetX > 0))
          this.offsetX -= this.moveStep;
        else
          mapData.scrollTo(i, world.cameraY);
      }
      else
      {
        setDirection(2);
      }
    }
    else if (paramInt == 8)
    {
      if ((this.type != 0 || this.direction == 3) && (canMoveTo(3)))
      {
        startStep(3);
        if (!mapData.isXInBounds(i = world.cameraX + this.moveStep) || (this.offsetX < 0))
          this.offsetX += this.moveStep;
        else
          mapData.scrollTo(i, world.cameraY);
      }
      else
      {
        setDirection(3);
      }
    }
    else if (paramInt == 16)
    {
      // Looks at the cell in front; an off-map cell leaves the target null.
      int k = this.column;
      int m = this.row;
      Object localObject = null;
      Character localCharacter = null;
      switch (this.direction)
      {
      case 0:
        m--;
        if (m >= 0)
          localObject = grid[m][k];
        break;
      case 1:
        m++;
        if (m < mapData.mapHeight)
          localObject = grid[m][k];
        break;
      case 2:
        k--;
        if (k >= 0)
          localObject = grid[m][k];
        break;
      case 3:
        k++;
        if (k < mapData.mapWidth)
          localObject = grid[m][k];
      }
      // find the first character in the facing cell that can be talked to
      if (localObject != null)
        do
        {
          localCharacter = ((Character)localObject).type == 1 && ((Character)localObject).roleId != -2 ? (Character)localObject : null;
        }
        while (((localObject = ((Character)localObject).nextInCell) != null) && (localCharacter == null));
      // The target is cast to SwapPanel and told the talker's direction; the script engine runs
      // whether or not a target was found, and the canvas keys are then reset.
      if (localCharacter != null)
      {
        this.talkTarget = localCharacter;
        ((SwapPanel)this.talkTarget).faceTalker(this.direction);
      }
      ScriptEngine.run((byte)1);
      world.gameCanvas.resetKeys();
    }
  }

  /**
   * One tick of camera scrolling or offset change in the facing direction, with the same edge rule
   * as handleKey, without moving the actor in the grid.
   */
  public final void update()
  {
    int i;
    if (this.direction == 0)
    {
      if (!mapData.isYInBounds(i = world.cameraY - this.moveStep) || (this.offsetY > 0))
        this.offsetY -= this.moveStep;
      else
        mapData.scrollTo(world.cameraX, i);
    }
    else if (this.direction == 1)
    {
      if (!mapData.isYInBounds(i = world.cameraY + this.moveStep) || (this.offsetY < 0))
        this.offsetY += this.moveStep;
      else
        mapData.scrollTo(world.cameraX, i);
    }
    else if (this.direction == 2)
    {
      if (!mapData.isXInBounds(i = world.cameraX - this.moveStep) || (this.offsetX > 0))
        this.offsetX -= this.moveStep;
      else
        mapData.scrollTo(i, world.cameraY);
    }
    else if (this.direction == 3)
    {
      if (!mapData.isXInBounds(i = world.cameraX + this.moveStep) || (this.offsetX < 0))
        this.offsetX += this.moveStep;
      else
        mapData.scrollTo(i, world.cameraY);
    }
  }

  /**
   * Only type 0 gets text and bars. Bars are 62 pixels when full; example: 50 of 200 HP gives 62 *
   * 50 / 200 = 15. The maxima must not be zero.
   */
  public final void updateStatus()
  {
    if (this.type == 0)
    {
      int i = getMaxHp();
      int j = getMaxMp();
      this.hpText = (this.hp + "/" + i);
      this.mpText = (this.mp + "/" + j);
      this.hpBarWidth = ((short)(62 * this.hp / i));
      this.mpBarWidth = ((short)(62 * this.mp / j));
    }
  }

  /**
   * Base stat plus, for type 0, ten times the HP bonus of each of the six equipment slots found
   * for this id; the total is narrowed to short.
   */
  public final short getMaxHp()
  {
    short s = this.baseMaxHp;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 10 * localItemData.getHpBonus());
      }
    return s;
  }

  public final short getMaxMp()
  {
    short s = this.baseMaxMp;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 10 * localItemData.getMpBonus());
      }
    return s;
  }

  /**
   * Attack bonuses count fifty times, not ten; example: base 100 with one item of bonus 2 gives
   * 200.
   */
  public final short getAttack()
  {
    short s = this.baseAttack;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 50 * localItemData.getAttackBonus());
      }
    return s;
  }

  /**
   * Defense draws on the item's spirit bonus.
   */
  public final short getDefense()
  {
    short s = this.baseDefense;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 10 * localItemData.getSpiritBonus());
      }
    return s;
  }

  public final short getLuck()
  {
    short s = this.baseLuck;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 10 * localItemData.luckBonus);
      }
    return s;
  }

  public final short getSpeed()
  {
    short s = this.baseSpeed;
    if (this.type == 0)
      for (int i = 0; i < 6; i++)
      {
        ItemData localItemData;
        if ((localItemData = world.findEquipment(this.id, i)) != null)
          s = (short)(s + 10 * localItemData.speedBonus);
      }
    return s;
  }

  /**
   * The full energy gauge: updateSpeedEnergy caps energy here.
   */
  public final short getMaxEnergy()
  {
    return 800;
  }

  /**
   * The neighbouring cell must lie on the map, its tile value must not be negative, and the first
   * actor in it, if any, must have roleId -2. A direction outside 0 to 3 tests the actor's own
   * cell.
   */
  private boolean canMoveTo(int paramInt)
  {
    int i = this.column;
    int j = this.row;
    if (paramInt == 0)
    {
      if (--j < 0)
        return false;
    }
    else if (paramInt == 1)
    {
      if (++j >= mapHeight)
        return false;
    }
    else if (paramInt == 2)
    {
      if (--i < 0)
        return false;
    }
    else if (paramInt == 3)
    {
      if (++i >= mapWidth)
        return false;
    }
    if ((GameMap.tiles[j][i] < 0) || ((grid[j][i] != null) && (grid[j][i].roleId != -2)))
      return false;
    return true;
  }

  /**
   * Plays frame 0's animation once in state 70, after which updateAll returns the actor to state
   * 0.
   */
  public final void faint()
  {
    this.currentAnim = this.frames[0];
    this.state = 70;
  }

  /**
   * Ignored while a step is running. Uses walking frame direction + 4 when that slot exists,
   * otherwise the standing frame, both swapped through mirrorDirection when mirrored; updateAll
   * then moves the actor through state 10.
   */
  public final void startStep(int dir)
  {
    if (this.state == 10)
      return;
    this.state = 10;
    if (this.direction != dir)
      setDirection(dir);
    if (this.frames[(this.direction + 4)] != null)
      this.currentAnim = this.frames[((this.mirrored ? mirrorDirection(this.direction) : this.direction) + 4)];
    else
      this.currentAnim = this.frames[(this.mirrored ? mirrorDirection(this.direction) : this.direction)];
    this.animating = false;
  }

  /**
   * Swaps up with down and left with right; 3 and any other value give 2.
   */
  private static int mirrorDirection(int paramInt)
  {
    if (paramInt == 0)
      return 1;
    if (paramInt == 1)
      return 0;
    if (paramInt == 2)
      return 3;
    return 2;
  }

  /**
   * Adds to HP, capped at the equipped maximum, and returns the change actually made; in state 60
   * nothing changes. Example: 90 of 100 healed by 30 becomes 100 and returns 10. A negative amount
   * lowers HP and returns a negative value.
   */
  public final int healHp(int paramInt)
  {
    if (this.state == 60)
      return 0;
    short s = this.hp;
    this.hp += paramInt;
    short i = getMaxHp();
    if (this.hp > i)
      this.hp = i;
    return this.hp - s;
  }

  public final int healMp(int paramInt)
  {
    if (this.state == 60)
      return 0;
    short s = this.mp;
    this.mp += paramInt;
    short i = getMaxMp();
    if (this.mp > i)
      this.mp = i;
    return this.mp - s;
  }

  /**
   * Moves moveStep pixels per tick. Up and left steps change grid cell once a full tile is
   * covered, down and right ones on the first tick, so the cell below or to the right is occupied
   * at once. The frame advances every 150 ms and wraps; at a tile width the step ends in state 0,
   * and a PartyMember also sets world.playerReady.
   */
  private void updateMove()
  {
    this.moveProgress += this.moveStep;
    if (this.direction == 0)
    {
      this.screenY -= this.moveStep;
      if (this.moveProgress >= GameMap.tileHeight)
        moveActorTo(this, this.column, this.row - 1);
    }
    else if (this.direction == 1)
    {
      this.screenY += this.moveStep;
      if (this.moveProgress == this.moveStep)
        moveActorTo(this, this.column, this.row + 1);
    }
    else if (this.direction == 2)
    {
      this.screenX -= this.moveStep;
      if (this.moveProgress >= GameMap.tileWidth)
        moveActorTo(this, this.column - 1, this.row);
    }
    else if (this.direction == 3)
    {
      this.screenX += this.moveStep;
      if (this.moveProgress == this.moveStep)
        moveActorTo(this, this.column + 1, this.row);
    }
    long l;
    if (((l = System.currentTimeMillis()) - this.lastFrameTime >= 150L))
    {
      this.lastFrameTime = l;
      this.frameIndex = (byte)(this.frameIndex + 1);
    }
    if (this.frameIndex >= this.currentAnim.frameCount)
      this.frameIndex = 0;
    // The end test uses the tile width for every direction.
    if (this.moveProgress >= GameMap.tileWidth)
    {
      if (this instanceof PartyMember)
        world.playerReady = true;
      this.state = 0;
      this.moveProgress = 0;
    }
  }

  /**
   * Unlike advanceSlowFrame this does not wrap; the battle states watch for frameIndex reaching
   * frameCount themselves.
   */
  private void advanceFrame()
  {
    long l;
    if (((l = System.currentTimeMillis()) - this.lastFrameTime >= 150L))
    {
      this.lastFrameTime = l;
      this.frameIndex = (byte)(this.frameIndex + 1);
    }
  }

  /**
   * Steps the given sprite at most once every 300 ms; one timer is shared by every sprite passed
   * in.
   */
  public final void animateEffect(Sprite paramSprite)
  {
    long l;
    if (((l = System.currentTimeMillis()) - this.lastActionTime >= 300L))
    {
      this.lastActionTime = l;
      paramSprite.nextFrame();
    }
  }

  /**
   * One step per 500 ms, wrapping to 0 after the last frame.
   */
  private void advanceSlowFrame()
  {
    long l;
    if (((l = System.currentTimeMillis()) - this.lastFrameTime >= 500L))
    {
      this.lastFrameTime = l;
      this.frameIndex = (++this.frameIndex == this.currentAnim.frameCount ? 0 : this.frameIndex);
    }
  }

  /**
   * While battleActive is set, only frame 0 is shown and direction is left unchanged.
   */
  public final void setDirection(int paramInt)
  {
    if (this.frames != null)
    {
      if (battleActive)
      {
        this.currentAnim = this.frames[0];
      }
      else
      {
        this.direction = paramInt;
        this.currentAnim = this.frames[(this.mirrored ? mirrorDirection(paramInt) : paramInt)];
        this.frameIndex = 1;
      }
    }
  }

  /**
   * updateAll plays currentAnim once, then holds its last frame in state 81.
   */
  public final void playOnce()
  {
    this.state = 80;
    this.frameIndex = 0;
  }

  /**
   * Frame 4 runs once in state 30, after which updateAll calls setIdle.
   */
  public final void startSkill()
  {
    this.currentAnim = this.frames[4];
    this.state = 30;
    this.frameIndex = 0;
  }

  /**
   * Type 0 uses frame 5 held on its last frame (state 45) for value 0, else frame 3 played once
   * (state 30); other types always play frame 1 in state 30.
   */
  public final void setCastPose(byte paramByte)
  {
    if (this.type == 0)
    {
      if (paramByte == 0)
      {
        this.currentAnim = this.frames[5];
        this.state = 45;
      }
      else
      {
        this.currentAnim = this.frames[3];
        this.state = 30;
      }
    }
    else
    {
      this.currentAnim = this.frames[1];
      this.state = 30;
    }
    this.frameIndex = 0;
  }

  /**
   * State 40 loops frame 0 every 500 ms.
   */
  public final void setIdle()
  {
    this.currentAnim = this.frames[0];
    this.frameIndex = 0;
    this.state = 40;
  }

  /**
   * Queues a floating number without touching the animation; the flag picks between the two number
   * images.
   */
  public final void popNumber(int paramInt, boolean paramBoolean)
  {
    ItemInfo localItemInfo = new ItemInfo();
    localItemInfo.name = String.valueOf(paramInt);
    localItemInfo.icon = (paramBoolean ? world.numImageA : world.numImageB);
    localItemInfo.width = 13;
    localItemInfo.height = 13;
    this.messages.add(localItemInfo);
  }

  /**
   * Unless in state 60, starts the hit reaction in state 50 with frame 6 for type 0 or frame 2
   * otherwise, keeping the current one if that slot is null. The number always floats up. With the
   * flag set the skill is stored so its status effect applies when the reaction ends.
   */
  public final void showHitNumber(int paramInt, Skill paramSkill, boolean paramBoolean)
  {
    if (this.state != 60)
    {
      Sprite localObject;
      if (this.type == 0)
        localObject = this.frames[6];
      else
        localObject = this.frames[2];
      if (localObject != null)
        this.currentAnim = localObject;
      this.frameIndex = 0;
      this.state = 50;
    }
    ItemInfo localItemInfo;
    (localItemInfo = new ItemInfo()).name = String.valueOf(paramInt);
    localItemInfo.icon = world.numImageA;
    localItemInfo.width = 13;
    localItemInfo.height = 13;
    this.messages.add(localItemInfo);
    if (paramBoolean)
      this.pendingSkill = paramSkill;
  }

  /**
   * A hit reaction without a number; effectQueued makes updateAll show the fail text during it.
   */
  public final void startMissAnim()
  {
    this.currentAnim = (this.type == 0 ? this.frames[6] : this.frames[2]);
    this.frameIndex = 0;
    this.state = 50;
    this.effectQueued = true;
  }

  /**
   * Back to standing frame 0 in state 0, with dead cleared.
   */
  public final void resetIdle()
  {
    this.currentAnim = this.frames[0];
    this.frameIndex = 0;
    this.state = 0;
    this.dead = false;
  }

  /**
   * pendingSkill must be non-null here; it supplies the duration and is then cleared. Effect 5 has
   * no sprite.
   */
  public final void applySpecialEffect(byte paramByte)
  {
    this.effectId = paramByte;
    if (paramByte != 5)
    {
      Sprite.loadSprite("special_effect", null, false);
      this.specialEffect = Sprite.getSprite(new StringBuffer().append("spe_").append(paramByte).toString(), false);
    }
    // This start time feeds both the expiry check in updateAll and the frame stepping in draw.
    this.effectStartTime = System.currentTimeMillis();
    this.effectDuration = this.pendingSkill.duration;
    this.pendingSkill = null;
  }

  /**
   * In battle shows frame 0 and frees the actor; outside battle shows the facing frame from frame
   * 1. Both set animating so updateAll loops the frames.
   */
  public final void startWalking()
  {
    if (battleActive)
    {
      this.currentAnim = this.frames[0];
      this.animating = true;
      this.state = 0;
      this.frameIndex = 0;
    }
    else
    {
      this.animating = true;
      this.currentAnim = this.frames[(this.mirrored ? mirrorDirection(this.direction) : this.direction)];
      this.frameIndex = 1;
    }
  }

  /**
   * Adds the camera position because draw subtracts it again.
   */
  public final void setViewX(int paramInt)
  {
    this.screenX = (world.cameraX + paramInt);
  }

  public final void setViewY(int paramInt)
  {
    this.screenY = (world.cameraY + paramInt);
  }

  /**
   * Centre of the current tile in map pixels.
   */
  public final int pixelX()
  {
    return this.screenX + GameMap.halfTileWidth;
  }

  public final int pixelY()
  {
    return this.screenY + GameMap.halfTileHeight;
  }

  /**
   * True when the other actor's centre x, and a point one tile above its centre, fall inside this
   * actor's current frame box, measured from this actor's centre x and top y.
   */
  public final boolean collidesWith(Character paramCharacter)
  {
    Sprite localSprite;
    return ((localSprite = this.currentAnim).getLeft(this.frameIndex) + pixelX() <= paramCharacter.pixelX()) && (localSprite.getRight(this.frameIndex) + pixelX() > paramCharacter.pixelX()) && (localSprite.getTop(this.frameIndex) + this.screenY <= paramCharacter.pixelY() - GameMap.tileHeight) && (localSprite.getBottom(this.frameIndex) + this.screenY > paramCharacter.pixelY() - GameMap.tileHeight);
  }

  /**
   * Writes id, roleId, name, level, grade, base stats, hp, mp, exp, position, direction, face and
   * every skill; load must read the same order. writeByte keeps only the low eight bits. Errors
   * are printed, not thrown, so a failed save can leave the stream partly written.
   */
  public final void save(DataOutputStream paramDataOutputStream)
  {
    try
    {
      paramDataOutputStream.writeByte(this.id);
      paramDataOutputStream.writeByte(this.roleId);
      paramDataOutputStream.writeUTF(this.name);
      paramDataOutputStream.writeByte(this.level);
      paramDataOutputStream.writeByte(this.grade);
      paramDataOutputStream.writeShort(this.baseMaxHp);
      paramDataOutputStream.writeShort(this.hp);
      paramDataOutputStream.writeShort(this.baseMaxMp);
      paramDataOutputStream.writeShort(this.mp);
      paramDataOutputStream.writeShort(this.baseAttack);
      paramDataOutputStream.writeShort(this.baseDefense);
      paramDataOutputStream.writeShort(this.baseSpeed);
      paramDataOutputStream.writeShort(this.exp);
      paramDataOutputStream.writeByte(this.column);
      paramDataOutputStream.writeByte(this.row);
      paramDataOutputStream.writeByte(this.direction);
      paramDataOutputStream.writeByte(this.faceId);
      for (int i = 0; i < this.skills.length; i++)
        paramDataOutputStream.writeShort(this.skills[i]);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  /**
   * Reads the save layout in the same order, makes the loaded cell the new wandering home and
   * creates ten skill slots. An exception stops reading and leaves later fields as they were.
   */
  public final void load(DataInputStream paramDataInputStream)
  {
    try
    {
      this.id = paramDataInputStream.readByte();
      this.roleId = paramDataInputStream.readByte();
      this.name = paramDataInputStream.readUTF();
      // The same name swap as the constructor.
      this.name = (this.name.equals("白虎星") ? "郭子仪" : this.name);
      this.level = paramDataInputStream.readByte();
      this.grade = paramDataInputStream.readByte();
      this.baseMaxHp = paramDataInputStream.readShort();
      this.hp = paramDataInputStream.readShort();
      this.baseMaxMp = paramDataInputStream.readShort();
      this.mp = paramDataInputStream.readShort();
      this.baseAttack = paramDataInputStream.readShort();
      this.baseDefense = paramDataInputStream.readShort();
      this.baseSpeed = paramDataInputStream.readShort();
      this.exp = paramDataInputStream.readShort();
      this.column = paramDataInputStream.readByte();
      this.row = paramDataInputStream.readByte();
      this.direction = paramDataInputStream.readByte();
      this.faceId = paramDataInputStream.readByte();
      this.startColumn = this.column;
      this.startRow = this.row;
      this.skills = new short[10];
      for (int i = 0; i < this.skills.length; i++)
        this.skills[i] = paramDataInputStream.readShort();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  /**
   * Screen position for the shared hit overlay shown while showHit is active.
   */
  public final void setHitPoint(int paramInt1, int paramInt2)
  {
    this.effectX = paramInt1;
    this.effectY = paramInt2;
  }

  public final void showHit()
  {
    this.hitEffectActive = true;
  }

  /**
   * Ignored while a bubble shows; otherwise the overlay lasts ten seconds from now.
   */
  public final void setOverlay(Sprite paramSprite)
  {
    if (this.bubbleEffect == null)
    {
      this.overlayEffect = paramSprite;
      this.effectStartTime = System.currentTimeMillis();
    }
  }

  /**
   * A zero start time also makes a running status effect count as expired at updateAll's next
   * check.
   */
  public final void clearOverlay()
  {
    this.overlayEffect = null;
    this.effectStartTime = 0L;
  }

  /**
   * Draws the sprite at the bottom centre of its tile relative to the camera, then each active
   * effect and floating number, then the next actor in the cell, so drawing a cell's head draws
   * the whole chain. Timed effects advance on draw calls, not in updateAll.
   */
  public final void draw(Graphics paramGraphics)
  {
    int i = this.screenX - world.cameraX;
    int j = this.screenY - world.cameraY;
    try
    {
      this.currentAnim.drawFrame(this.frameIndex, i + GameMap.halfTileWidth, j + GameMap.tileHeight, paramGraphics);
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    // The hit overlay belongs to world, so it ends when that shared sprite reaches its last frame.
    if (this.hitEffectActive)
    {
      world.spriteOverlay.draw(this.effectX, this.effectY, paramGraphics);
      if (world.spriteOverlay.frameIndex == world.spriteOverlay.frameCount - 1)
        this.hitEffectActive = false;
    }
    // The clip is widened to the whole screen; the text rises two pixels per draw until it passes
    // two tiles.
    if (this.showFailText)
    {
      paramGraphics.setClip(0, 0, world.screenWidth, world.screenHeight);
      if (world.missImage != null)
        paramGraphics.drawImage(world.missImage, i + GameMap.halfTileWidth, j - GameMap.tileHeight - this.textOffset, Graphics.TOP | Graphics.HCENTER);
      else
        Gfx.drawOutlinedText("失效", i + GameMap.halfTileWidth, j - GameMap.tileHeight - this.textOffset, 16777215, 0, Graphics.TOP | Graphics.HCENTER, paramGraphics);
      this.textOffset += 2;
      if (this.textOffset > (GameMap.tileHeight << 1))
        this.showFailText = false;
    }
    if (this.overlayEffect != null)
    {
      this.overlayEffect.draw(i + GameMap.halfTileWidth, j - 24, paramGraphics);
      // Frames step only when the elapsed milliseconds are a multiple of 4, so their rate depends
      // on when draw runs.
      if (System.currentTimeMillis() - this.effectStartTime >= 10000L)
      {
        this.overlayEffect = null;
      }
      else if ((System.currentTimeMillis() - this.effectStartTime) % 4L == 0L)
      {
        this.overlayEffect.nextFrame();
      }
    }
    if (this.bubbleEffect != null)
    {
      this.bubbleEffect.draw(i - (20 - GameMap.tileWidth >> 1), j - GameMap.tileHeight - GameMap.tileHeight, paramGraphics);
      if (System.currentTimeMillis() - this.effectStartTime >= 2000L)
      {
        this.bubbleEffect = null;
      }
      else if ((System.currentTimeMillis() - this.effectStartTime) % 2L == 0L)
      {
        this.bubbleEffect.nextFrame();
      }
    }
    // updateAll handles expiry of the special effect, not draw.
    if (this.specialEffect != null)
    {
      this.specialEffect.draw(i + GameMap.halfTileWidth, j - GameMap.tileHeight - GameMap.halfTileHeight, paramGraphics);
      if ((System.currentTimeMillis() - this.effectStartTime) % 10L == 0L)
        this.specialEffect.nextFrame();
    }
    if ((!this.messages.isEmpty()) && (!world.gameOver))
    {
      int m = 0;
      // Each number rises two pixels per draw and goes after three tiles; m advances only when
      // nothing was removed.
      while (m < this.messages.size)
      {
        ItemInfo localItemInfo;
        localItemInfo = (ItemInfo)this.messages.get(m);
        world.drawNumber(localItemInfo.name, localItemInfo.icon, i + GameMap.halfTileWidth, j - localItemInfo.quantity, localItemInfo.width, localItemInfo.height, 17);
        localItemInfo.quantity += 2;
        if (localItemInfo.quantity >= GameMap.tileHeight * 3)
        {
          this.messages.removeAt(m);
        }
        else
        {
          m++;
        }
      }
    }
    // Drawing stops at the first chained actor that has no sprite, so actors behind it are not
    // drawn.
    if ((this.nextInCell != null) && (this.nextInCell.currentAnim != null))
    {
      this.nextInCell.draw(paramGraphics);
    }
  }

  /**
   * Must be set before any method that reads the camera, equipment or battle flags.
   */
  public static void setScreen(GameScreen paramWorld)
  {
    world = paramWorld;
  }

  /**
   * setMapModel must run again before actors are added.
   */
  public static void clearAll()
  {
    actors = null;
    grid = null;
    System.gc();
  }

  /**
   * Starts an empty registry and a grid sized to the map, dropping actors from any earlier map.
   */
  public static void setMapModel(GameMap paramTileMap)
  {
    mapData = paramTileMap;
    mapWidth = paramTileMap.mapWidth;
    mapHeight = paramTileMap.mapHeight;
    actors = new IntHashTable();
    grid = new Character[mapHeight][mapWidth];
  }

  /**
   * setMapModel must run first, and the actor's column and row must lie inside the map. A second actor
   * in a cell is chained after the first.
   */
  public static void addActor(Character paramCharacter)
  {
    actors.put(paramCharacter.id, paramCharacter);
    int i = paramCharacter.column;
    int j = paramCharacter.row;
    if (grid[j][i] == null)
    {
      grid[j][i] = paramCharacter;
    }
    else
    {
      grid[j][i].appendToCell(paramCharacter);
    }
  }

  public static Character findById(int paramInt)
  {
    return (Character)actors.get(paramInt);
  }

  /**
   * Arguments are column then row; only the head of that cell's chain is returned.
   */
  public static Character getActorAt(int paramInt1, int paramInt2)
  {
    return grid[paramInt2][paramInt1];
  }

  /**
   * The actor must sit in the cell given by its column and row; the cell is re-headed when it was
   * first.
   */
  public static void removeActor(Character paramCharacter)
  {
    actors.remove(paramCharacter.id);
    int i = paramCharacter.column;
    int j = paramCharacter.row;
    Character localCharacter = grid[j][i];
    grid[j][i] = removeFromCell(localCharacter, paramCharacter);
  }

  public static void removeActorById(int paramInt)
  {
    Character localCharacter;
    if ((localCharacter = findById(paramInt)) != null)
      removeActor(localCharacter);
  }

  /**
   * Moves the actor between chains and updates its cell, appending it behind any actor already
   * there. nextInCell is cleared first so actors that followed it in the old cell are not carried
   * along.
   */
  public static void moveActorTo(Character paramCharacter, int paramInt1, int paramInt2)
  {
    if ((paramCharacter.column == paramInt1) && (paramCharacter.row == paramInt2))
      return;
    int i = paramCharacter.column;
    int j = paramCharacter.row;
    Character localCharacter = grid[j][i];
    grid[j][i] = removeFromCell(localCharacter, paramCharacter);
    paramCharacter.nextInCell = null;
    if (grid[paramInt2][paramInt1] != null)
      grid[paramInt2][paramInt1].appendToCell(paramCharacter);
    else
      grid[paramInt2][paramInt1] = paramCharacter;
    paramCharacter.column = paramInt1;
    paramCharacter.row = paramInt2;
  }

  /**
   * One tick for each registered actor except roleId -1. An expired status effect is cleared
   * first, and a stepping actor only moves. Free actors in battle, or neither on a path nor able
   * to wander, only loop idle frames; the rest run their move queue, refilling it with a random
   * walk or a wait when empty. Other states advance their one-shot animations and then return to
   * idle.
   */
  public static void updateAll()
  {
    for (Enumeration localEnumeration = actors.elements(); localEnumeration.hasMoreElements(); )
    {
      Character localCharacter;
      if ((localCharacter = (Character)localEnumeration.nextElement()).roleId != -1)
      {
        if ((localCharacter.effectId != 0) && (System.currentTimeMillis() - localCharacter.effectStartTime >= localCharacter.effectDuration))
        {
          localCharacter.effectId = 0;
          localCharacter.specialEffect = null;
        }
        if (localCharacter.state == 10)
        {
          localCharacter.updateMove();
          continue;
        }
        if (localCharacter.state == 0)
        {
          if (((world.inBattle) || ((!localCharacter.followingPath) && ((localCharacter.type == 0) || (!localCharacter.autoWander)))))
          {
            if (!localCharacter.animating)
              localCharacter.startWalking();
          }
          else
          {
            // A wait counts down one tick per update before the queue is read again.
            if (localCharacter.waitTicks > 0)
            {
              localCharacter.waitTicks--;
            }
            else if (localCharacter.moveQueue.isEmpty())
            {
              // A finished path restores the facing saved before it.
              if (localCharacter.followingPath)
              {
                localCharacter.followingPath = false;
                localCharacter.setDirection(localCharacter.savedDirection);
                localCharacter.startWalking();
              }
              else
              {
                localCharacter.startWalking();
                // No new random move while world.actorsBusy is set.
                if (!world.actorsBusy)
                {
                  int i;
                  // Draws 0 to 8 start a random walk whose first direction tried is the draw
                  // itself, with retries drawing 0 to 3; a draw of 9 queues a pause.
                  if ((i = (Gfx.random.nextInt() >>> 1) % 10) < 9)
                  {
                    // retry random directions and distances until the walk stays within 5 tiles of the start cell
                    byte k = (byte)i;
                    wander:
                    while (true)
                    {
                      int i1 = localCharacter.column;
                      int i2 = localCharacter.row;
                      if (k == 0) {
                        i2--;
                      } else if (k == 1) {
                        i2++;
                      } else if (k == 2) {
                        i1--;
                      } else if (k == 3) {
                        i1++;
                      }
                      int v1;
                      int v2;
                      // Example: home column 10 and a candidate column 16 fails, so another
                      // direction is drawn.
                      if (((v1 = i1 - localCharacter.startColumn) <= 5) && (v1 >= -5) && ((v2 = i2 - localCharacter.startRow) <= 5) && (v2 >= -5))
                      {
                        // A distance of 0 to 4 tiles; 0 queues no steps but still ends the search.
                        int m = (Gfx.random.nextInt() >>> 1) % 5;
                        while (true)
                        {
                          int i3 = localCharacter.column;
                          int i4 = localCharacter.row;
                          if (k == 0)
                          {
                            i4 -= m;
                          }
                          else if (k == 1)
                          {
                            i4 += m;
                          }
                          else if (k == 2)
                          {
                            i3 -= m;
                          }
                          else if (k == 3)
                          {
                            i3 += m;
                          }
                          int n;
                          int n2;
                          // The end cell must also stay within five tiles of home and inside the
                          // map with row and column above 0, so the first row and column are never
                          // chosen as the end cell.
                          if (((n = i3 - localCharacter.startColumn) <= 5) && (n >= -5) && ((n2 = i4 - localCharacter.startRow) <= 5) && (n2 >= -5) && (i3 > 0) && (i3 < mapWidth) && (i4 > 0) && (i4 < mapHeight))
                          {
                            for (int i5 = 0; i5 < m; i5++)
                              localCharacter.moveQueue.enqueue(k);
                            break wander;
                          }
                          m = (Gfx.random.nextInt() >>> 1) % 5;
                        }
                      }
                      k = (byte)((Gfx.random.nextInt() >>> 1) % 4);
                    }
                  }
                  else
                  {
                    // -1 marks a wait, and the following 100 is read as its tick count.
                    localCharacter.moveQueue.enqueue((byte)-1);
                    localCharacter.moveQueue.enqueue((byte)100);
                  }
                }
              }
            }
            else
            {
              byte b;
              // Path steps skip the collision check; a blocked random step is dropped.
              if ((b = localCharacter.moveQueue.dequeue()) == -1) {
                localCharacter.waitTicks = localCharacter.moveQueue.dequeue();
              } else if ((localCharacter.followingPath) || (localCharacter.canMoveTo(b))) {
                localCharacter.startStep(b);
                // Starting the move in the same tick covers the first pixels at once.
                localCharacter.updateMove();
              }
            }
          }
          if (localCharacter.animating)
            localCharacter.advanceSlowFrame();
        }
        else
        {
          if (localCharacter.state == 30)
          {
            localCharacter.advanceFrame();
            // advanceFrame lets frameIndex reach frameCount, which marks the end of the one-shot.
            if (localCharacter.frameIndex == localCharacter.currentAnim.frameCount)
              localCharacter.setIdle();
          }
          else if (localCharacter.state == 40)
          {
            localCharacter.advanceSlowFrame();
          }
          else if (localCharacter.state == 45)
          {
            // Stops one short of the end, so the last frame holds until another pose is set.
            if (localCharacter.frameIndex != localCharacter.currentAnim.frameCount - 1)
              localCharacter.advanceFrame();
          }
          else if (localCharacter.state == 50)
          {
            localCharacter.advanceFrame();
            // For type 0 the fail text starts five frames before the end; other types show it when
            // the reaction ends.
            if ((localCharacter.frameIndex == localCharacter.currentAnim.frameCount - 5) && (localCharacter.effectQueued) && (localCharacter.type == 0))
            {
              localCharacter.showFailText = true;
              localCharacter.textOffset = 0;
              localCharacter.effectQueued = false;
            }
            if (localCharacter.frameIndex == localCharacter.currentAnim.frameCount)
            {
              if (localCharacter.effectQueued)
              {
                localCharacter.showFailText = true;
                localCharacter.textOffset = 0;
                localCharacter.effectQueued = false;
              }
              // At zero hp or below the gauge is emptied and the actor enters state 60 on frame 7
              // (type 0) or 3; heals and energy gain skip it from then on.
              if (localCharacter.hp <= 0)
              {
                localCharacter.energy = 0;
                localCharacter.state = 60;
                if (localCharacter.type == 0)
                  localCharacter.currentAnim = localCharacter.frames[7];
                else
                  localCharacter.currentAnim = localCharacter.frames[3];
                localCharacter.frameIndex = 0;
              }
              else
              {
                localCharacter.currentAnim = localCharacter.frames[0];
                localCharacter.frameIndex = 0;
                localCharacter.state = 0;
              }
              // A pending effect is applied only to actors still standing; pendingSkill stays set
              // on a downed actor.
              if ((localCharacter.pendingSkill != null) && (localCharacter.pendingSkill.statusEffect != 0) && (localCharacter.state != 60))
                localCharacter.applySpecialEffect(localCharacter.pendingSkill.statusEffect);
            }
          }
          else if (localCharacter.state == 70)
          {
            localCharacter.advanceFrame();
            if (localCharacter.frameIndex == localCharacter.currentAnim.frameCount)
            {
              localCharacter.currentAnim = localCharacter.frames[0];
              localCharacter.state = 0;
              localCharacter.frameIndex = 0;
            }
          }
          else if (localCharacter.state == 80)
          {
            localCharacter.advanceFrame();
            if (localCharacter.frameIndex >= localCharacter.currentAnim.frameCount)
            {
              localCharacter.state = 81;
              // Held on the last frame in state 81, which updateAll leaves alone.
              localCharacter.frameIndex = (byte)(localCharacter.currentAnim.frameCount - 1);
            }
          }
        }
      }
    }
  }

  /**
   * Adds speed to each eligible actor's gauge per call, doubled under effect 5. Skipped: id 2 or 3
   * when its world flag (147 or 148) equals 2, actors in state 60, and effect 2. At 800 the gauge
   * is capped and the actor enters state 20; example: speed 100 from zero takes eight calls, or
   * four under effect 5.
   */
  public static void updateSpeedEnergy()
  {
    for (Enumeration localEnumeration = actors.elements(); localEnumeration.hasMoreElements(); )
    {
      Character localCharacter;
      if (((localCharacter = (Character)localEnumeration.nextElement()).id == 2) && (world.flags[147] == 2) || (localCharacter.id == 3) && (world.flags[148] == 2) || (localCharacter.state == 60) || (localCharacter.effectId == 2))
        continue;
      if (localCharacter.effectId == 5)
        localCharacter.energy += (localCharacter.getSpeed() << 1);
      else
        localCharacter.energy += localCharacter.getSpeed();
      if (localCharacter.energy >= 800)
      {
        localCharacter.energy = 800;
        localCharacter.state = 20;
      }
    }
  }
}
