package com.fenvedex.core;

/**
 * What a user may do under a server path, read from a 'dir' element of a user in the server
 * configuration: its 'permissions' attribute lists the allowed actions, separated by commas or
 * spaces: read (open databases and list files), modify (write to databases and files), create
 * (new databases, files and directories) and delete (remove, move away or rename). No attribute
 * allows nothing.
 */
public final class Permission {

	/** Every action allowed (the internal user of an embedded server). */
	public static final Permission ALLOW_ALL = new Permission(true, true, true, true);

	final boolean read;
	final boolean modify;
	final boolean create;
	final boolean delete;

	Permission(boolean read, boolean modify, boolean create, boolean delete) {
		this.read = read;
		this.modify = modify;
		this.create = create;
		this.delete = delete;
	}

	/**
	 * Reads the permissions of a 'dir' element.
	 */
	public Permission(XmlNode dir) {
		boolean r = false, m = false, c = false, d = false;
		String list = dir.getAttributeOr("permissions", "");
		for (String action : list.split("[,\\s]+")) {
			switch (action) {
				case "read": r = true; break;
				case "modify": m = true; break;
				case "create": c = true; break;
				case "delete": d = true; break;
				case "": break;
				default:
					throw Messages.CONFIGURATION_ERROR.create("Unknown permission '" + action + "' in "
						+ dir.describeLocation());
			}
		}
		read = r;
		modify = m;
		create = c;
		delete = d;
	}

	public boolean canRead() {
		return read;
	}

	public boolean canModify() {
		return modify;
	}

	public boolean canCreate() {
		return create;
	}

	public boolean canDelete() {
		return delete;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);
		if (read) sb.append("read,");
		if (modify) sb.append("modify,");
		if (create) sb.append("create,");
		if (delete) sb.append("delete,");
		return sb.length() == 0 ? "none" : sb.substring(0, sb.length() - 1);
	}
}
