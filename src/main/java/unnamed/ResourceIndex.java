/*
 * Loads a resource file of named string arrays into an ObjectCache at construction and returns
 * them by name. Each record's name is also parsed as a number, and the distinct numbers are
 * gathered in ascending order into keys.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ResourceIndex {
	private ObjectCache map;
	public ResourceIndex(String filename) {
		map = new ObjectCache();
		load(filename);
	}

	public byte[] keys;
	/**
	 * File format:
	 * 
	 * enemy.dat:
	 * 
	 * byte number of records
	 * record (string name, string[] values)
	 * 
	 */
	private void load(String filename) {
		DataInputStream is = null;
		try {
			is = new DataInputStream(getClass().getResourceAsStream(filename));
			// The count is read as unsigned, so a stored byte of 0xff means 255 records.
			final int count = is.readByte() & 0xff;
			keys = new byte[count];
			final boolean[] present = new boolean[256];
			for (short i = 0; i < count; i++) {
				final String name = is.readUTF();
				final String[] value = new String[is.readByte()];
				for (short j = 0; j < value.length; j++) {
					value[j] = is.readUTF();
				}
				map.put(name, value);
				// Each name must parse as a decimal number from 0 to 255 to index these flags.
				present[Integer.parseInt(name)] = true;
			}
			int keyCount = 0;
			for(int i=0;i<present.length;i++) if(present[i]) keys[keyCount++]=(byte)i;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is!=null) {
					is.close();
				}
			} catch (IOException e2) {
			}
		}
	}
	public final String[] lookup(String name) {
		return (String[]) map.get(name);
	}
}
