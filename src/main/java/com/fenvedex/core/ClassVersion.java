package com.fenvedex.core;

import com.fenvedex.spi.OReader;
import com.fenvedex.spi.Trackable;

/**
 *  A content version of an entity type. The version holds the version ID and
 *  the list of member names in the stored order.
 */
public final class ClassVersion implements Describable {
	
	static final ClassVersion[] EMPTY = new ClassVersion[0];

	/** The parent EntityType. */
	EntityType owner;
	/** Version ID that identifies the version inside the 'owner'. */
	final int versionId;
	/** Category code of the version. */
	final int category;
	/** The names of the members in the stored order. */
	final String[] memberNames;
	/** Member references in the order of 'memberNames'. */
	MemberList members;
	MemberList contentMembers;
	
	public ClassVersion(EntityType dre, int iDeclare, int header, String[] contentNames) {
		this.owner = dre;
		this.versionId = iDeclare;
		this.memberNames = contentNames;
		this.category = header;
	}
	
	/** Returns the members, using placeholders for names that are not current members. */
	public MemberList getMembers() {
		// Members are resolved lazily and cached, so members renamed or dropped later are not
		// reflected once cached.
		if (members == null) {
			int intLen = memberNames.length;
			ObjectMember[] arrRef = new ObjectMember[intLen];
			EntityType ent = owner;
			EntityMembers enr = ent.getMembers();
			// Without a member table the array stays all null, but the list is still created and
			// cached.
			if (enr != null) {
				while (intLen-- > 0) {
					String strName = memberNames[intLen];
					ObjectMember mrn = enr.getMemberByName(strName);
					// Names that are missing, undefined or inactive in the current type get
					// placeholders, so stored values stay aligned by position.
					if ((mrn == null) ||
							(mrn.getMemberDef()==null) ||
							!mrn.getMemberDef().isStored()) {
						mrn = new ObsoleteMember(ent, strName);
					}
					arrRef[intLen] = mrn;
				}
			}
			members = new MemberList(arrRef);
		}
		return members;
	}
	
	public String[] getMemberNames() {
		return memberNames;
	}
	
	public void setOwner(EntityType dre) {
		this.owner = dre;
	}
	
	public void renameMembers(XmlNode objTc, ObjectHashMap hmpTobeNames) {
		for (int x=0; x<memberNames.length; x++) {
			String strCurr = memberNames[x];
			String strNew = (String) hmpTobeNames.get(strCurr);
			if (strNew != null) {
				if (!strNew.equals(strCurr)) {
					// Names are renamed in place in the array shared with getMemberNames(), and
					// the cached members list is not rebuilt.
					memberNames[x] = strNew;
				}
			}
		}
	}
	
	public void write(ByteWriter byw) {
		// The layout is a leading byte, the category byte, four reserved bytes and the names;
		// read() skips the same bytes in the same order.
		byw.writeByte(0);
		byw.writeByte(category);
		byw.writeInt(0); // Reserved
		byw.writeStrings(memberNames);
	}

	public static ClassVersion read(
			ByteReader byi,
			EntityType dre,
			int iDeclare,
			ObjectHashMap hmpTobeNames) {
		byi.skip(1);
		int intCat = byi.readByte();
		byi.skip(4); // Reserved
		String[] contentNames = byi.readStrings();

		// Apply member renames:
		if (!hmpTobeNames.isEmpty()) {
			String strName;
			for (int intMember=0; intMember<contentNames.length; intMember++) {
				strName = contentNames[intMember];
				String strTo = 
					(String) hmpTobeNames.get(strName);
				if (strTo != null) {
					if (!strTo.equals(strName)) {
						contentNames[intMember] = strTo;
					}
				}
			}
		}
		
		return new ClassVersion(dre, iDeclare, intCat, contentNames);
	}
	
	public void readMembers(Object self, OReader dri) {
		getMembers().readValues(self, dri);
		
		// Mark the reader untrackable if a trackable member holds an untrackable value:
		EntityType ent = owner;
		EntityMembers enr = ent.getMembers();
		if (enr != null) {
			ObjectMember[] arrRef = enr.getAllMembers();
			for (ObjectMember mem : arrRef) {
				// A single non-trackable value in a member of a trackable type marks the whole
				// reader as untrackable.
				if (mem.getType().isSysTrackable()) {
					Object objMember = mem.getReferenceValue(self);
					if ((objMember != null) &&
							!(objMember instanceof Trackable)) {
						dri.setUntrackable();
					}
				}
			}
		}
	} 
	
	/**
	 *  Placeholder for a dropped member. 
	 */
	static class ObsoleteMember extends ObjectMember {

		/** Name of the member when dropped.*/
		final String name;

		public ObsoleteMember(EntityType ent, String strName) {
			name = strName;
			m_memberType = ent.getTypeManager().getRootType();
		}
		
		/** Skips the stored value. */
		@Override
		void readMember(
				Object self,
				OReader dri) throws Exception {
			// The stored value is skipped so that reading stays aligned with the members that
			// follow, and a failure point is recorded for the lost value.
			ValueUtil.skipRepeated(dri, 1);
			dri.addFailurePoint();
		}
		
		@Override
		public String getMemberName() {
			return name;
		}

		@Override
		public LogNode toLogNode(int d) {
			LogNode ict = new LogNode("obsolote member");
			ict.addAttribute("name", name);
			return ict;
		}

	}
	
	@Override
	public DescNode describe() {
		
		DescNode pno = new DescNode("Version", versionId);
		pno.add("versionId", versionId);
		pno.add("Category", TypeCategory.getName(category));
		pno.add(ExplainNodeFactory.explainableArrayNode("Content-Members", 
				getMembers().toArray()));
		return pno;
	}

	/**
	 *  Returns a LogNode representing this version.
	 */
	public LogNode toLogNode() {
		LogNode lgnVer = new LogNode("version");
		lgnVer.addAttribute("versionId", versionId);
		lgnVer.addAttribute("category", TypeCategory.getName(category));
		lgnVer.appendChild(
				getMembers().toLog("content-members"));
		return lgnVer;
	}

}
