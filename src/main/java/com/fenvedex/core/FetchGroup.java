package com.fenvedex.core;

/**
 * Represents a named fetch group: names of nested groups, fetch paths, and flags.
 * 
 */
public final class FetchGroup extends SchemaDef {

	//
	// An empty fetch-group array
	//
	public final static FetchGroup[] EMPTY = new FetchGroup[0];

	//
	// The implicit "entities" group definition
	//
	public final static FetchGroup DEFAULT =
		new FetchGroup("entities", TypeHelper.EMPTY_STRINGS, FetchPath.EMPTY, false, true);
	//
	// The fetch-group name.
	//
	/* package */final String name;

	//
	// Names of nested groups
	//
	/* package */final String[] nestedGroups;

	//
	// The fetch paths of this group
	//
	/* package */final FetchPath[] paths;

	//
	// A true flag specifies this group as a post-load group.
	//
	/* package */final boolean postLoad;

	//
	// Specifies that this fetch-group is implicit.
	//
	/* package */final boolean implicit;

	//
	// ctor
	//
	public FetchGroup(final String name, final String[] groups, final FetchPath[] paths,
		final boolean postLoad, final boolean implicit) {
		//
		this.name = name;
		//
		this.postLoad = postLoad;
		//
		this.nestedGroups =
			((groups == null) || (groups.length == 0)) ? TypeHelper.EMPTY_STRINGS : groups;
		//
		this.paths = paths;
		//
		// Set the implicit attribute
		//
		this.implicit = implicit;
	}	

	/**
	 * Returns the fetch-group name.
	 */
	@Override
	public String getName() {
		// Groups are identified by name only; equals and hashCode both use the name.
		return this.name;
	}

	/**
	 * Returns the names of the nested fetch groups which this fetch-group includes.
	 */
	public String[] getNestedGroups() {
		// Never null: a null or empty array is replaced by the shared empty array.
		return this.nestedGroups;
	}

	/**
	 * Returns the fetch paths which this fetch-group includes.
	 */
	public FetchPath[] getPaths() {
		// Paths are stored as given; a null array would break write and toLogNode.
		return this.paths;
	}

	/**
	 * Tests whether this fetch-group is a "post-load" group.
	 * 
	 * @return True if this fetch-group is a "post-load" group.
	 */
	public boolean isPostLoad() {
		// The flag written by write after the second marker byte.
		return this.postLoad;
	}	
	
	/**
	 * Returns true if this fetch-group is an "implicit" group.
	 */
	public boolean isImplicit() {
		return (this.implicit);
	}

	/**
	 * Writes this fetch-group to the specified writer
	 */
	@Override
	public void write(final ByteWriter blk, final boolean pack) {
		//
		blk.writeByte(0);
		//
		blk.writeString(this.name);
		//
		blk.writeByte(0);
		//
		blk.writeStrings(this.nestedGroups);
		//
		SchemaDef.writeArray(this.paths, blk, pack);
		//
		blk.writeByte(0);
		//
		blk.writeBoolean(this.postLoad);
		//
		blk.writeBoolean(this.implicit);
	}

	//
	// Returns a new fetch group read from the specified ByteReader
	//
	/* package */static FetchGroup read(final ByteReader blk) {
		//
		blk.skip(1);
		//
		final String name = blk.readString();
		//
		blk.skip(1);
		//
		final String[] nestedGroups = blk.readStrings();
		//
		final FetchPath[] paths = FetchPath.readArray(blk);
		//
		blk.skip(1);
		//
		final boolean postLoad = blk.readBoolean();
		//
		// Obtain the implicit attribute
		//
		final boolean implicit = blk.readBoolean();
		//
		return (new FetchGroup(name, nestedGroups, paths, postLoad, implicit));
	}

	//
	// Reads and returns a new fetch-groups array from the specified ByteReader
	//
	/* package */static FetchGroup[] readArray(final ByteReader blk) {
		//
		// Read the array size
		//
		final int length = blk.readInt();
		//
		if (length == 0) {
			//
			return (FetchGroup.EMPTY);
		}
		//
		final FetchGroup[] result = new FetchGroup[length];
		//
		// Read each single group
		//
		for (int i = 0; i < length; ++i) {
			//
			result[i] = FetchGroup.read(blk);
		}
		//
		return (result);
	}

	/**
	 * Fetch groups are equal by name.
	 */
	@Override
	public boolean equals(final Object other) {
		//
		return ((other instanceof FetchGroup) && this.name.equals(((FetchGroup) other).name));
	}

	/**
	 * Hash code consistent with equals: derived from the name.
	 */
	@Override
	public int hashCode() {
		//
		return (this.name.hashCode());
	}

	/**
	 * The same fields as toLogNode, in display form.
	 */
	@Override
	public DescNode describe() {
		//
		final DescNode root = new DescNode("Fetch-Group", this.name);
		//
		root.add("Name", this.name);
		//
		root.add(ExplainNodeFactory.stringArrayNode("Nested", this.nestedGroups));
		//
		root.add("postLoad", String.valueOf(this.postLoad));
		//
		root.add("isImplicit", String.valueOf(this.implicit));
		//
		root.add(ExplainNodeFactory.explainableArrayNode("Paths", this.paths));
		//
		return (root);
	}
	
	/**
	 * Every path is added as its own child node, after the attributes.
	 */
	@Override
	public LogNode toLogNode() {
		
		//	creating a new log node for this fetch-group object
		
		final LogNode root = new LogNode("fetchGroup");
		
		//	dumping out the fetch-group name
		
		root.addAttribute("name", this.name);

		//	dumping out group nested fetch-group names
		
		root.addAttribute("nestedGroups", new ObjectList(this.nestedGroups));

		//	dumping out group post-load indicator
		
		root.addAttribute("postLoad", String.valueOf(this.postLoad));

		//	dumping out group 'implicit' flag
		
		root.addAttribute("isImplicit", String.valueOf(this.implicit));
		
		//	dumping out group fetch-paths list
		
		for (final FetchPath path : this.paths) {
			
			root.appendChild(path.toLogNode());
		}
		
		// The nested group names are wrapped in an ObjectList before being added as an attribute.
		return (root);
	}

}
