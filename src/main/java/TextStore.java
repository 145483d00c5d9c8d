/**
 * Caches text strings in ResourceTable's hash buckets, where each bucket holds parallel key, value
 * and flag arrays. get returns a cached string or loads it through Screen.loadText on a miss. It
 * then stores the result in the key's existing slot, appends it to the bucket or creates the
 * bucket. remove blanks a value but keeps its key, while clear blanks everything and drops the
 * arrays; get rebuilds them with tableCount buckets. initCache sets that count, so it must run
 * before any get that follows a clear.
 */
public final class TextStore {

	/**
	 * Bucket count; it is kept in tableCount so rebuilt tables keep the same size.
	 */
	private static final int CACHE_SIZE = 673;

	public static void initCache() {

		// For bucket b and entry i, indexTables[b][i] holds the key, valueTables[b][i] its string
		// and flagTables[b][i] its flag.
		ResourceTable.indexTables = new int[CACHE_SIZE][];
		ResourceTable.valueTables = new Object[CACHE_SIZE][];
		ResourceTable.flagTables = new boolean[CACHE_SIZE][];
		ResourceTable.tableCount = CACHE_SIZE;
	}

	public static String get(int textID) {
		
		// special case to handle retrievals on a stage with no text
		if ((textID == -1 || textID == -2)) {

			// IDs -1 and -2 return null with a warning; nothing is loaded or cached.
			System.err.println("Warning: TID invalid or not included : " + textID + " (" + "TextStore" + ".get(int textID))");

			return null;
		}
		
		String txt;
		// A miss covers both absent keys and keys whose value was removed.
		if ( (txt = (String ) ResourceTable.lookup(textID)) == null) {

			if (ResourceTable.lookup(textID) == null) {

				String loaded = Screen.loadText(textID);

				// recreate the tables if they have been cleared
				if (ResourceTable.indexTables == null || ResourceTable.valueTables == null || ResourceTable.flagTables == null) {
					// Recreated after clear, with every bucket empty.
					ResourceTable.indexTables = new int[ResourceTable.tableCount][];
					ResourceTable.valueTables = new Object[ResourceTable.tableCount][];
					ResourceTable.flagTables = new boolean[ResourceTable.tableCount][];
				}

				int table, index;

				// An existing slot, such as one left by remove, has only its value overwritten.
				if ((index = ResourceTable.findIndex(table = ResourceTable.hashKey(textID), textID)) != -1) {
					ResourceTable.valueTables[table][index] = loaded;
				} else if (ResourceTable.indexTables[table] != null) {

					boolean found = false;
					// The linear scan also sets the entry's flag to true.
					for (int i = 0; i < ResourceTable.indexTables[table].length; i++) {
						if (ResourceTable.indexTables[table][i] == textID) {
							ResourceTable.valueTables[table][i] = loaded;
							ResourceTable.flagTables[table][i] = true;
							found = true;
							break;
						}
					}

					if (!found) {
						// grow the bucket by one entry
						int[] keys = new int[ResourceTable.indexTables[table].length + 1];
						Object[] values = new Object[ResourceTable.valueTables[table].length + 1];
						boolean[] flags = new boolean[ResourceTable.flagTables[table].length + 1];

						for (int i = 0; i < ResourceTable.indexTables[table].length; i++) {
							keys[i] = ResourceTable.indexTables[table][i];
							values[i] = ResourceTable.valueTables[table][i];
							flags[i] = ResourceTable.flagTables[table][i];
						}

						keys[keys.length - 1] = textID;
						values[values.length - 1] = loaded;
						flags[values.length - 1] = true;

						ResourceTable.indexTables[table] = keys;
						ResourceTable.valueTables[table] = values;
						ResourceTable.flagTables[table] = flags;
					}
				} else {
					// An empty bucket starts with a single entry.
					ResourceTable.indexTables[table] = new int[1];
					ResourceTable.indexTables[table][0] = textID;
					ResourceTable.valueTables[table] = new Object[1];
					ResourceTable.valueTables[table][0] = loaded;
					ResourceTable.flagTables[table] = new boolean[1];
					ResourceTable.flagTables[table][0] = true;
				}
			}

			// Re-read through lookup so the returned string is the one stored in the table.
			txt = (String) ResourceTable.lookup(textID);
		}
		return txt;
	}

	public static void remove(int key, boolean checkID0) {

		// special case to handle removals on a stage with no text
		if ((key == -1 || key == -2)) {

			return;
		}
		
		int table, index;
		
		// Skipped while the tables are cleared. The key stays in place, so a later get reloads the
		// text into the same slot.
		if ( (ResourceTable.valueTables != null) && (index = ResourceTable.findIndex( table = ResourceTable.hashKey( key ), key ) ) >= 0) {
			ResourceTable.valueTables[table][index] = null;
		}
	}

	public static void clear(boolean resetFlags) {
		
		if (ResourceTable.valueTables != null) {
			for (int i = 0; i < ResourceTable.indexTables.length; i++) {
				if (ResourceTable.valueTables[i] != null) {
					for (int j = 0; j < ResourceTable.valueTables[i].length; j++) {
						ResourceTable.valueTables[i][j] = null;
						ResourceTable.indexTables[i][j] = 0;
						ResourceTable.flagTables[i][j] = true;
					}
				}
			}
			// Once these are null, get rebuilds them with tableCount buckets.
			ResourceTable.valueTables = null;
			ResourceTable.indexTables = null;
			ResourceTable.flagTables = null;
		}
	}
}
