package com.fenvedex.core;

/**
 * The constants of the wire and journal format: every message (a request, a reply, a journal or
 * replication record) starts with MAGIC, then a short code (the request code, the reply status,
 * or the record code), a short with the request code that a reply answers (0 in requests and in
 * records), and an int length of the body that follows the 12-byte header.
 */
public final class ProtocolConstants {

	/**
	 * The first four bytes of every message and record; each below 0x80, as the server compares
	 * them with InputStream.read() results.
	 */
	public static final byte[] MAGIC = { 0x2F, 0x1B, 0x5A, 0x03 };

	/** The length of a message header: MAGIC, code, answered request code, body length. */
	public static final int HEADER_SIZE = 12;

	/** The code of a commit record (RQW.writeCommit). */
	public static final int COMMIT = 12;

	private ProtocolConstants() {
	}

	/**
	 * True for the code of a commit record, the records that the journal keeps and a replica
	 * receives when not every write is journaled: a catalog commit (12), and the records of a
	 * commit of change sets, its flushed sets (25) and the commit itself (26), which the store
	 * writes together at the commit (see MetamodelStore.recordCommit).
	 */
	public static boolean isCommit(int code) {
		// Codes 25 and 26 have no named constant here and must match the codes the store writes at
		// a commit. Any other code, 0 included, is not a commit record.
		return code == COMMIT || code == 25 || code == 26;
	}

	/**
	 * Checks that the bytes at the offset are MAGIC; throws CORRUPTED_MESSAGE otherwise (the end
	 * of a journal, or a stream that does not speak this protocol).
	 */
	public static void checkHeader(byte[] bytes, int offset) {
		for (int i = 0; i < MAGIC.length; i++) {
			// An array that ends inside the magic throws the same error as a wrong byte, not an
			// index exception. Bytes after the magic are not checked here.
			if (offset + i >= bytes.length || bytes[offset + i] != MAGIC[i]) {
				throw Messages.CORRUPTED_MESSAGE.create();
			}
		}
	}
}
