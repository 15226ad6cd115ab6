/*
 * Reads item definitions from the bundled resource /item.dat into a static table keyed by item id,
 * and exposes each item's stats and derived bonuses. loadAll reads a one-byte count, then builds
 * that many records through the private constructor. Each record reads its own fields from the
 * shared stream in a fixed order and appends requirement lines to its description. getById and
 * getCount read the same table, so they return nothing useful until loadAll has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemData
{
	public short id;
	public String name;
	public String description;
	public short price;
	private byte ownerId;
	private byte requiredLevel;
	public byte type;

	public short luckBonus;

	public short statScale;

	public short defenseBonus;

	public short speedBonus;

	public short tier;

	private short baseAttack;

	private short baseDefense;

	private short baseSpeed;

	private short baseSpirit;

	public short hpGain;

	public short mpGain;
	
	public byte effect;

	private static IntHashTable registry;
        
	static
	{
		registry=new IntHashTable();
	}	

	/**
	 * Fields must be read in exactly this order, and the bare readByte calls must stay, because
	 * records sit back to back in one stream; one byte too many or too few shifts every later
	 * record.
	 */
	private ItemData(DataInputStream in)
	{
		try
		{
			this.id=in.readShort();

			this.name=in.readUTF();
			this.type=in.readByte();
			in.readByte();

			this.price=in.readShort();
			this.ownerId=in.readByte();
			this.requiredLevel=in.readByte();
			this.description=in.readUTF();
			this.hpGain=in.readShort();
			this.mpGain=in.readShort();
			this.baseAttack=in.readShort();
			this.baseSpeed=in.readShort();
			this.baseDefense=in.readShort();
			this.baseSpirit=in.readShort();
			this.defenseBonus=in.readShort();
			this.tier=in.readShort();
			this.statScale=in.readShort();
			this.speedBonus=in.readShort();
			this.luckBonus=in.readShort();

			in.readByte();
			
			this.effect=in.readByte();
			in.readByte();

		}
		catch(IOException e)
		{
			e.printStackTrace();

		}

		StringBuffer bf=new StringBuffer(description);
		bf.append('\n').append("要求等级");
		bf.append(':');
		bf.append(this.requiredLevel).append("级");

		// An ownerId of -1 adds no owner line; 0, 2 and any other value each pick a different
		// member label.
		if(this.ownerId!=-1)
		{
			bf.append('\n').append("人物");
			bf.append(':').append((this.ownerId==0)?"李白专用":(this.ownerId==2)?"钟灵专用":"郭子仪专用");
		}

		description=bf.toString();
	}

	public static void loadAll()
	{
		DataInputStream in=null;
		try
		{
			// classRef caches the Class object on first use. The leading slash makes the resource
			// path absolute.
			in=new DataInputStream(((classRef==null)?(classRef=ItemData.class):classRef).getResourceAsStream("/item.dat"));

			// Masking with 0xff reads the count as unsigned, so a byte of 200 means 200 items, not
			// -56; at most 255 items fit.
			int total=0xff&in.readByte();

			System.out.println(new StringBuffer().append("ItemNum:").append(total).toString());

			for(int i=0;i<total;i++)
			{
				ItemData item=new ItemData(in);                        
				registry.put(item.id,item);
			}

			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}        
	}

	/**
	 * Requires the minimum level, and also a matching member id unless ownerId is -1.
	 */
	public final boolean isUsableBy(Character character)
	{
		return character.level>=requiredLevel && (this.ownerId==-1||this.ownerId==character.id);
	}

	public final short getHpBonus()
	{
		// Derived bonuses combine a base stat with tier or statScale. Example: hpGain 10 and tier
		// 2 give 10+16=26. The short cast can wrap on overflow.
		return (short)(hpGain+(tier<<3));
	}

	public final short getMpBonus()
	{
		// Example: mpGain 5 and statScale 2 give 5+12=17.
		return (short)(mpGain+statScale*6);
	}

	public final short getAttackBonus()
	{
		// Example: baseAttack 10 and defenseBonus 4 give 10+12=22.
		return (short)(baseAttack+defenseBonus*3);
	}

	public final short getDefenseBonus()
	{
		return (short)(baseSpeed+statScale*3);
	}

	public final short getSpiritBonus()
	{
		// tier<<1 doubles the tier: baseDefense 7 and tier 3 give 7+6=13.
		return (short)(baseDefense+(tier<<1));
	}

	public final short getSpeedBonus()
	{
		return (short)(baseSpirit+statScale*6);
	}

	public static ItemData getById(int id)
	{
		return (ItemData)registry.get(id);
	}

	public static int getCount()
	{
		return registry.count;
	}

	public static Class classRef;

}
