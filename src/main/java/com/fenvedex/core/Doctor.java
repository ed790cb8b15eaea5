/*
 * Checks a database file page by page and, when a second file name is given, writes a repaired
 * copy of it. check drives the run: it walks the system trees first, reloads the store, then scans
 * every page through the checker helpers, which are built with this instance and share its state.
 * It then compares the header counters and per-tree statistics held in this instance against the
 * values the file records. Errors collect in shared lists and are printed in a finally block even
 * when a step throws. The copy phase then runs copyDatabase, migrateResults and finalizeCopy in
 * that order.
 */
package com.fenvedex.core;

import java.util.Arrays;

/** The ObjectDB Database Doctor
 *  It can check the integrity of ObjectDB data files
 *  And it can create new copies of such data files. */
public final class Doctor {

	/**
	 * main sets this system property to true before any store is opened.
	 */
	public static String doctorProperty = "objectdb.doctor";
	
	final MetamodelStore storage;
	Snapshot root;
	final int initialPageCount;
	
	StringBuilder output;
	
	PageRelationChecker pageErrorChecker;
	ObjectChecker objectChecker;
	IndexChecker storageChecker;
	RefReporter refFixer;
	
	boolean errorsFound;
	
	int lastTypeId;
	/**
	 * Starts at -100. checkHeader compares it with header slot 18: it reports an error when the
	 * header holds more and adopts the header value when it holds less. finalizeCopy writes the
	 * result into slot 18 of the copy.
	 */
	int lastIndexId = -100;
	int lastLargeValueId;
	int initializedPageCount;
	
	/**
	 * finalizeCopy splits this into its low and high 32 bits and writes them to slots 22 and 23 of
	 * the copy.
	 */
	long rootPageSeed;
	long lastTransactionId;
	long totalObjectCount;
	
	/**
	 * Index IDs of the system trees. checkSystemTrees walks them from their roots, and
	 * scanDatabase's checkPage calls skip their pages.
	 */
	static final int specialPageTypes[] = new int[] {
		0, 
		-1, 
		-5, 
	};
	
	/**
	 * Header mismatches found by checkHeader; reportErrors prints them sorted.
	 */
	ObjectList globalErrors = new ObjectList(4);
	
	/**
	 * Maps each index ID to a long[3] of root page, page count and object count, created on demand
	 * by getBTreeStats.
	 */
	IntObjectMap btreeStats = new IntObjectMap(101, 0.5f);
	
	/** Names of inactive indexes by index ID */
	IntObjectMap inactiveIndexes = new IntObjectMap(11, 0.5f);
	
	ObjectList btreeErrors = new ObjectList(4);
	
	static Config context = Config.create(null);

	/**
	 * Takes one or two file names; any throwable is printed and passed to ErrorReporter instead of
	 * escaping.
	 */
	public static void main(String[] args) {
		if (args.length < 1 || args.length > 2) {
			StringUtil.println("Usage: java -cp objectdb.jar com.fenvedex.core.Doctor <old-db-file> [<new-db-file>]");
			System.exit(1);
		}
		System.setProperty(doctorProperty, "true");
		try {
			String file = args[0];
			String newFile = (args.length >= 2) ? args[1] : null;
			new Doctor(file, newFile).check();
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorReporter.report(ex, context.getMessages().getText("tool.doctor"));
		}
	}
	
	final MetamodelStore copyStorage;
	final IntArrayList reservedPageIds = new IntArrayList(256);
	final RefTable resultStore;
	EntityVectorContext updateStore;
	int copyPageCount;
		
	/**
	 * The checkers receive this instance and read and update its fields. Without newFile,
	 * copyStorage and resultStore stay null, and check uses that to skip the copy phase.
	 */
	public Doctor(String file, String newFile) {
		this.storage = MetamodelStore.open(context, StoreMode.DEFAULT, file, 3);
		this.root = storage.getSnapshot(-1L);
		this.initialPageCount = storage.getInitialPageCount();
		this.pageErrorChecker = new PageRelationChecker(this);
		this.objectChecker = new ObjectChecker(this);
		this.storageChecker = new IndexChecker(this);
		this.refFixer = new RefReporter(this);
		if (newFile != null) {
			this.copyStorage = MetamodelStore.open(context, StoreMode.DEFAULT, newFile, 2);
			this.resultStore = new RefTable(context, true, "DoctorResultObjects_");
		} else {
			this.copyStorage = null;
			this.resultStore = null;
		}
	}
	
	static boolean isSpecialPage(Page pg) {
		int type = pg.getIndexId();
		for (int spt : specialPageTypes)
			if (type == spt)
				return true;
		return false;
	}
	
	public boolean hasErrors() {
		return errorsFound;
	}
	
	/**
	 * Returns true when no errors were found. The copy phase runs even when errors were reported.
	 */
	public boolean check() {
		printlnConsole(SystemInfo.bannerText("ObjectDB Doctor"));
		this.errorsFound = false;
		try {
			try {
				// A damaged file may fail to load here, so the failure is swallowed.
				// checkSystemTrees reads the system tree pages directly, and only the second load
				// below lets a failure leave check, after the finally block has reported.
				storage.load(false);
			} catch (Throwable tx) {
				// first attempt, failures are ignored
			}
			checkSystemTrees();
			storage.load(false);
			scanDatabase();
			// These steps run after the scan because checkHeader and checkBTrees compare against
			// counters and btreeStats entries held in this instance.
			objectChecker.completeCheck();
			pageErrorChecker.checkStructure();
			checkHeader();
			checkBTrees();
		} finally {
			// The first assignment resets the flag. The following |= calls are not
			// short-circuited, so every checker prints its report even after an earlier one found
			// errors.
			errorsFound = reportErrors();
			errorsFound |= pageErrorChecker.reportErrors();
			errorsFound |= objectChecker.reportErrors();
			errorsFound |= storageChecker.reportErrors();
			errorsFound |= refFixer.hasBrokenReferences();
			// Inactive indexes are listed sorted by name but do not count as errors.
			if (!inactiveIndexes.isEmpty()) {
				newLine();
				println("Inactive indexes:");
				String[] indexKeys = new String[inactiveIndexes.size()];
				inactiveIndexes.copyValues(indexKeys);
				Arrays.sort(indexKeys);
				for (String indexKey : indexKeys)
					println(indexKey);
			}
			if (!errorsFound) {
				newLineConsole();
				println("No errors have been found.");
			}
		}
		if (copyStorage != null) {
			copyDatabase();
			migrateResults();
			finalizeCopy();
		}
		// The snapshot taken in the constructor is released before the store closes.
		storage.releaseSnapshot(root);
		storage.close();
		return !errorsFound;
	}
	
	void checkHeader() {
		Page header = root.getRootPage();
		long actualLast = header.getHeaderLong(2);
		// Only a header value below the expected one is an error; a higher last transaction ID is
		// accepted. The page count and large value ID checks follow the same rule, while type ID,
		// object count and total page count must match exactly.
		if (actualLast < lastTransactionId)
			globalErrors.add("Unexpected last transaction ID: " +
					actualLast + " (expected " + lastTransactionId + ")");
		long processed = header.getHeaderLong(10);
		if (processed < initializedPageCount)
			globalErrors.add("Unexpected initialized page count: " +
					processed + " (expected " + initializedPageCount + ")");
		long lti = header.getHeaderLong(16);
		if (lti != lastTypeId)
			globalErrors.add("Unexpected last type ID: " +
					lti + " (expected " + lastTypeId + ")");
		long lii = header.getHeaderLong(18);
		if (lii != lastIndexId) {
			if (lastIndexId < lii)
				globalErrors.add("Unexpected last index ID: " +
						lii + " (expected " + lastIndexId + ")");
			else if (lastIndexId > lii)
				lastIndexId = (int)lii;
		}
		long llv = header.getHeaderLong(20);
		if (llv < lastLargeValueId)
			globalErrors.add("Unexpected last large value ID: " +
					llv + " (expected " + lastLargeValueId + ")");
		long toc = header.getHeaderLong(24);
		if (toc != totalObjectCount)
			globalErrors.add("Unexpected total object count: " +
					toc + " (expected " + totalObjectCount + ")");
		int totalPageCount = storage.getTotalPageCount();
		long tpc = header.getHeaderLong(8);
		if (tpc != totalPageCount)
			globalErrors.add("Unexpected total page count: " +
					tpc + " (expected " + totalPageCount + ")");
	}
	
	void checkBTrees() {
		for (BTreeDefinition btd : storage.getBTrees()) {
			int indexId = btd.getId();
			if (inactiveIndexes.get(indexId) != null)
				continue;
			try {
				boolean recoverable = BTreeDefinition.isRecoverableCode(indexId);
				int expectedRootPage = btd.getRootPage();
				int expectedPageCount = root.readInt(indexId);
				long expectedObjectCount = root.readLong(indexId);
				// A tree never seen during the scan gets {-1, 0, 0} here. If the catalog says its
				// root is page 7, a root page mismatch is reported.
				long[] actual = getBTreeStats(indexId);
				if (expectedRootPage != actual[0] || expectedPageCount != actual[1] ||
					!recoverable && expectedObjectCount != actual[2]) {
					StringBuilder error = new StringBuilder(256);
					error.append(btd.getName());
					if (expectedRootPage != actual[0]) {
						error.append("\n  - Unexpected root page ID: ");
						error.append(expectedRootPage);
						error.append(" (actual ");
						error.append(actual[0]).append(")");
					}
					if (expectedPageCount != actual[1]) {
						error.append("\n  - Unexpected page count: ");
						error.append(expectedPageCount);
						error.append(" (actual ");
						error.append(actual[1]).append(")");
					}
					if (expectedObjectCount != actual[2]) {
						error.append("\n  - Unexpected object count: ");
						error.append(expectedObjectCount);
						error.append(" (actual ");
						error.append(actual[2]).append(")");
					}
					btreeErrors.add(error.toString());
				}
			} catch (RuntimeException ex) {
				context.getLogger("doctor").log(ex);
				btreeErrors.add("Unexpected exception for BTree #" + indexId + ": " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns the array stored in the map, so callers can update the counts in place.
	 */
	public long[] getBTreeStats(int indexId) {
		long[] ls = (long[])btreeStats.get(indexId);
		if (ls == null)
			btreeStats.put(indexId, ls = new long[] {-1, 0, 0});
		return ls;
	}
	
	void checkSystemTrees() {
		storageChecker.begin();
		for (int pageType : specialPageTypes) {
			// A negative root page means that system tree has no pages, so it is skipped.
			int pageId = root.getIndexEntry(pageType).getRootPage();
			if (pageId >= 0)
				checkPage(pageId, true);
		}
		storageChecker.end();
	}
	
	void scanDatabase() {
		// Indexes that are not required are recorded by ID with a label such as Item[code, size].
		// Their pages are skipped, and checkBTrees ignores them.
		for (EntityType ud : storage.getTypeManager().getTypesWithFlags(3)) {
			IndexDescriptor2[] ixds = ud.getIndexes();
			for (IndexDescriptor2 ixd : ixds) {
				if (!ixd.isRequired()) {
					inactiveIndexes.put(ixd.getIndexId(), (ud.getName() + Arrays.toString(ixd.getFieldNames())));
				}
			}
		}
		newLineConsole();
		printlnConsole("Scanning the database file...");
		this.storageChecker.begin();
		int totalPageCount = storage.getTotalPageCount();
		for (int pageId = 0; pageId < totalPageCount; pageId++) {
			// Progress is reported only on the console, at pages 1024, 2048 and so on.
			if (output==null && pageId > 0 && pageId % 1024==0)
				storage.reportProgress(pageId);
			checkPage(pageId, false);
		}
		if (output==null)
			storage.endProgress();
		this.storageChecker.end();
	}
	
	void checkPage(int pageId, boolean onlySystemTrees) {
		// Each call reads into a new Page buffer, because the recursion below keeps the parent
		// page in use while children are read.
		Page pg = new Page(storage.getPageSize(), storage.getPageFormat());
		try {
			pg.setPageId(pageId);
			pg.read(storage.getFile());
			// Only index pages whose system-tree status matches the mode go on. The scan handles
			// ordinary trees and the system-tree walk handles special pages. Other linked pages
			// below initialPageCount are registered as links.
			if (!(pg.isIndexPage() && isSpecialPage(pg) == onlySystemTrees)) { 			
				if (pg.isLinked() && pageId < initialPageCount)
					pageErrorChecker.addPageLink(pg);
				return;
			}
			int indexId = pg.getIndexId();
			if (inactiveIndexes.get(indexId) != null) {
		        return;
			}
		} catch (RuntimeException ex) {
			context.getLogger("doctor").log(ex);
			btreeErrors.add("Unexpected exception for page #" + pg.getPageId() + ": " + ex.getMessage());
			return;
		}	

		objectChecker.checkPage(pg);
		BTreeDefinition btd = root.getIndexEntry(pg.getIndexId()); // a root page has no parent
		if (pg.getEntryCount() > 0 && (btd == null || btd.getRootPage() != pg.getPageId()))
			pageErrorChecker.recordPage(pg);
		if (!pg.isLeaf())
			pageErrorChecker.recordPageKeys(pg);
		// The child ID of entry i is the 4 bytes ending at the offset of entry i+1, so the
		// recursion follows the tree down to its leaves.
		if (onlySystemTrees && !pg.isLeaf()) // the pages below a system tree root, which the scan skips
			for (int i = 0; i < pg.getEntryCount(); i++)
				checkPage(ByteReader.getInt(pg.getBytes(), pg.getEntryOffset(i + 1) - 4), true);
	}
	
	/**
	 * Prints the global and BTree lists sorted and numbered from 1. When output is set, the blank
	 * separator lines are not printed. Returns true when either list is non-empty.
	 */
	boolean reportErrors() {
		if (!globalErrors.isEmpty()) {
			globalErrors.sort();
			newLineConsole();
			println("Global Value Errors:");
			for (int idx = 0, n=globalErrors.size(); idx < n; idx++) {
				println("[" + (idx + 1) + "] " + globalErrors.get(idx));			
			}
		}
		if (!btreeErrors.isEmpty()) {
			btreeErrors.sort();
			newLineConsole();
			println("BTree Value Errors:");
			for (int idx = 0, n=btreeErrors.size(); idx < n; idx++) {
				println("[" + (idx + 1) + "] " + btreeErrors.get(idx));			
			}
		}
		return !globalErrors.isEmpty() || !btreeErrors.isEmpty();
	}
	
	// ----- Database recovery -----
	
	void copyDatabase() {
		// copyPageCount starts at header slot 0 and only grows through addReservedPage.
		newLineConsole();
		printlnConsole("Creating a database copy...");
		Page header = storage.getCurrentSnapshot().getRootPage();
		this.copyPageCount = header.getHeaderInt(0);
		this.visitedPages = new BitArray();
		BTreeDefinition[] btds = storage.getBTrees();
		// The array is sized for all trees except the one with ID 0.
		BTreeDefinition[] newBtds = new BTreeDefinition[btds.length - 1]; // exclude btd0
		int btdSlot = 0;
		for (BTreeDefinition btd : btds) {
			if (btd.getId() != 0) {
				BTreeDefinition copy = btd.copy();
				// Copied trees start without a root page; the migrated objects fill them.
				copy.setRootPage(-1);
				// Each slot page is reserved once. If two trees name page 45, the second tree's
				// copy gets -1 for that slot.
				if (!markPage(btd.getObjectSlot()))
					copy.setObjectSlot(-1);
				if (!markPage(btd.getObject2Slot()))
					copy.setObject2Slot(-1);
				if (!markPage(btd.getPageSlot()))
					copy.setPageSlot(-1);  
				newBtds[btdSlot++] = copy;
			}
		}
		// Pairs are added to reservedPageIds as (index, value), and each call raises copyPageCount
		// to index + 1. Slot 2 gets the header value plus one.
		addReservedPage(2, header.getHeaderInt(2) + 1);
		addReservedPage(16, header.getHeaderInt(16));
		addReservedPage(18, header.getHeaderInt(18));
		addReservedPage(20, header.getHeaderInt(20)); // the last large value id
		for (int idx = 40; idx < header.getHeaderInt(13); idx++) // the allocated slots; the tree counters stay 0
			if (!visitedPages.get(idx)) addReservedPage(idx, header.getHeaderInt(idx));
		// Slot 0 is added last so that it carries copyPageCount after all the raises above.
		addReservedPage(0, copyPageCount);
		TypeCatalog catalog = storage.getCatalog(0);
		copyStorage.writeCatalog(catalog.getRevision(), true);
		RefTable typeStore = new RefTable(context, true, "DoctorTypes_");
		// Type entries are rewritten by fixTypeBytes and merged into a temporary table in the
		// copy's key order.
		for (KeyDataValue rsv : catalog.getEntries()) {
			byte[] bytes = fixTypeBytes(rsv.getData());
			typeStore.merge(new ChangeRecord(1, rsv.getKey(), -1, bytes), copyStorage.getKeyOrder(), false);
		}
		Storage s2 = copyStorage.openStorage(-1, null);
		// Allocates pages in the copy until the allocated ID reaches copyPageCount - 1, so the
		// reserved indexes exist before the catalog commit.
		for (;;) {
			if (s2.allocatePage(false) >= copyPageCount-1)
				break;
		}
		s2.commit();
		catalog = copyStorage.getCatalog(0);
		// Each commit uses the current catalog revision, so the catalog is re-read before each
		// commit. Trees and reserved pairs are committed first, then the types.
		copyStorage.commitCatalog(null, true, newBtds, null, reservedPageIds.toArray(), catalog.getRevision(), false);
		catalog = copyStorage.getCatalog(0);
		ValueList vls = typeStore.toValueList();
		try {
			copyStorage.commitCatalog(vls, true, null, null, null, catalog.getRevision(), false);
		} finally {
			vls.close();
		}
	}
	
	BitArray visitedPages;
	
	/**
	 * Returns false for a negative ID or a page already marked. Otherwise it marks the page and
	 * reserves it with value 0.
	 */
	boolean markPage(int pageId) {
		if (pageId < 0 || visitedPages.get(pageId))
			return false;
		visitedPages.set(pageId);
		addReservedPage(pageId, 0);
		return true;
	}
	
	void addReservedPage(int pageId, int free) {
		if (pageId >= 0) {
			reservedPageIds.add(pageId);
			reservedPageIds.add(free);
			copyPageCount = Math.max(copyPageCount, pageId+1);
		}
	}
	
	/**
	 * Records whose leading int is not 4 are returned unchanged. Type records are read again,
	 * their indexes are activated unless activation is disabled, and they are written back.
	 */
	byte[] fixTypeBytes(byte[] data) {
		ByteReader bf = new ByteReader(data);
		int code = bf.readInt();
		if (code != 4)
			return data;
		EntityType ud = EntityType.readType(4, bf, storage.getTypeManager());
		IndexDescriptor2[] indexes = ud.getIndexes();
		if (indexActivationEnabled) {
			for (IndexDescriptor2 ixd : indexes)
				ixd.setActive(true); // activate the index
		}
		ExtByteWriter bw = new ExtByteWriter(data.length+8);
		bw.writeInt(4);
		ud.writeSchema(bw);
		return bw.toByteArray();
	}
	
	void migrateResults() {
		ValueList vls = resultStore.toValueList();
		try {
			migrateObjects(vls);
		} finally {
			vls.close();
		}
	}
	
	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
	 */
	static boolean indexActivationEnabled = !Boolean.getBoolean("objectdb.doctor.index.activate.disabled");
	static boolean fixIds = Boolean.getBoolean("objectdb.doctor.fix-id");
	static final boolean noBrokenRefFix = Boolean.getBoolean("objectdb.temp.no-broken-ref-fix");
	
	/**
	 * Each row is [ref, value]. A RefValue value is a broken reference of that object and is
	 * gathered in brokenIds. A KeyDataValue holds the object bytes. Broken references are applied
	 * only when their rows come before the object's data row.
	 */
	void migrateObjects(ValueList vls) {
		long n = vls.size();
		RefValue prevRef = null;
		ObjectHashSet brokenIds = new ObjectHashSet(11, 0.5f);
		resetUpdateStore();
		this.copyStorage.load(false);
		Value prevKey = NullValue.INSTANCE;
		for (long rt=0L, objectCount = 0; rt < n; rt++) {
			Value[] vs = vls.get(rt);
			RefValue currRef = (RefValue) vs[0];
			// With fixIds set, the key is re-read as the copy type's key members. If that fails,
			// the old key stays.
			if (fixIds) {
				try {
					Value oid = currRef.getKey();
					int t = currRef.getType();
					currRef = new RefValue(t, convertValue(oid, t));
				} catch (Throwable tx) {
					// the original ID is kept
				}
			}
			if (vs[1] instanceof RefValue) {
				if (prevRef == null || !currRef.equals(prevRef)) {
					prevRef = currRef;
					brokenIds.clear();
				}
				brokenIds.add(vs[1]);
				continue;
			} else if (prevKey.equals(currRef))
				continue;
			prevKey = currRef;
			byte[] objectBytes = ((KeyDataValue)vs[1]).getData();
			// prevKey was just set to currRef, so this tests whether the gathered broken
			// references belong to this object.
			if (prevRef != null && prevKey.equals(prevRef)) {
				try {
					if (!noBrokenRefFix)
						objectBytes = refFixer.rewriteBytes(objectBytes, brokenIds);
				} catch (RuntimeException rex) {
					// An object that cannot be rewritten is reported and left out of the copy.
					println("Failed to fix object " + 
						copyStorage.getTypeManager().getTypeById(currRef.getType()).getName() + ':' + currRef.getKey());
					continue;
				}
			}
			ChangeRecord cr = new ChangeRecord(1,
					currRef.getKey(), -1, objectBytes);
			updateStore.add(currRef.getType(), cr, false);
			// Every 20000 objects the batch is applied and a dot printed. Every 1000000 objects a
			// count line such as " 1000000 objects" follows.
			if (++objectCount % 20000 == 0) {
				flushUpdates();
				printConsole(".");
				if (objectCount % 1000000 == 0)
					printlnConsole(" " + objectCount + " objects");
			}
		}
		flushUpdates();
		// The number printed is totalObjectCount from the check, not the loop's count.
		println("  " + totalObjectCount + " entity objects (total) have been migrated.");
	}
	
	void finalizeCopy() {
		Page header = storage.getCurrentSnapshot().getRootPage();
		this.copyPageCount = Math.max(copyPageCount, header.getHeaderInt(0));
		TypeCatalog cp = copyStorage.getCatalog(0);
		// The int cast keeps the low 32 bits. For a seed of 0x0000000500000003, slot 22 gets 3 and
		// slot 23 gets 5.
		int[] is = new int[] {22, (int)(rootPageSeed&0xFFFFFFFF), 
				23, (int)(rootPageSeed>>32), 
				18, lastIndexId};
		copyStorage.commitCatalog(null, true, null, null, is, cp.getRevision(), false);
		copyStorage.close();
		newLineConsole();
		printlnConsole("New database copy is ready at: " + copyStorage.getStorageName());
	}
	
	/**
	 * The previous store is closed before a new, empty one replaces it.
	 */
	void resetUpdateStore() {
		if (updateStore != null)
			updateStore.close();
		updateStore = new EntityVectorContext(context, copyStorage.getKeyOrder(), "DoctorUpdates_");
	}
	
	/**
	 * The change set is closed even when applying it fails. The store is then reset so the next
	 * batch starts empty.
	 */
	void flushUpdates() {
		ChangeSet cs = updateStore.getChanges();
		try {
			copyStorage.applyChanges(null, cs, -1);
		} finally {
			cs.close();
		}
		resetUpdateStore();
	}
	
	/**
	 * Writes the old key to bytes, one value after another for an array key, and reads them back
	 * as the key member types of the copy's type. With no key members the key is read as a long;
	 * one member gives a single value and two or more give a ValueArray.
	 */
	Value convertValue(Value val, int type) {
		TypeManager tym = copyStorage.getTypeManager();
		EntityType ud = (EntityType)tym.getTypeById(type);
		EntityMembers umm = ud.getMembers();
		ObjectMember[] ums = umm.getKeyMembers().toArray();
		int memberCount = ums.length;
		ExtByteWriter bw = new ExtByteWriter(32);
		if (val instanceof ValueArray)
			for (Value item : ((ValueArray)val).getElements())
				item.writeTo(bw);
		else
			val.writeTo(bw);
		ValueReader vrd = new ValueReader(tym);
		vrd.setBytes(bw.getBuffer(), 0, bw.getLength());
		if (memberCount == 0)
			return LongValue.of(vrd.readLong());
		Value[] targetVals = new Value[memberCount];
		for (int idx = 0; idx < targetVals.length; idx++)
			targetVals[idx] = ValueUtil.toValue(ums[idx].getType().readAndAdjust(vrd));
		return (memberCount==1)?targetVals[0]:new ValueArray(targetVals);
	}

	/**
	 * Once set, print and println go to the builder, and the console-only methods and progress
	 * reports print nothing.
	 */
	public void setOutput(StringBuilder output) {
		this.output = output;
	}
	
	public void println(Object value) {
		print(value);
		newLine();
	}
	
	public void print(Object value) {
		if (output==null)
			StringUtil.print(value);
		else
			output.append(value);
	}
	
	void newLine() {
		print("\n");
	}

	public void printlnConsole(Object value) {
		printConsole(value);
		newLineConsole();
	}
	
	/**
	 * Prints only when no output builder is set, so progress and separators never reach the
	 * builder.
	 */
	public void printConsole(Object value) {
		if (output==null) {
			StringUtil.print(value);
		}
	}
	
	void newLineConsole() {
		printConsole("\n");
	}

	/**
	 * Prints a titled list of errors, sorted and numbered from 1; returns true when there is one.
	 */
	boolean printErrors(String title, ObjectList errors) {
		int n = errors.size();
		if (n == 0)
			return false;
		errors.sort();
		newLineConsole();
		println(title);
		for (int i = 0; i < n; i++)
			println("[" + (i + 1) + "] " + errors.get(i));
		return true;
	}

}
