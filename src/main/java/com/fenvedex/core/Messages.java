/*
 * Defines the user error messages as MSG constants, grouped by area: sessions, entities, types,
 * queries, storage, connections and tools. Each constant is built from an optional category (one
 * of the constants that MSG defines, imported statically) and a pattern whose numbered
 * placeholders are filled from the arguments given to create. Messages without a category use the
 * one-argument constructor. The store raises them through create, as in MetamodelStore.scan with
 * BTREE_NOT_FOUND and in writeRange with LOCK_FAILED.
 */
package com.fenvedex.core;

import static com.fenvedex.core.MSG.*;

/**
 * The catalogue of user error messages. Placeholders {0} {1}... take the arguments of
 * MSG.create, after a leading cause.
 */
public final class Messages {

	/**
	 * The private constructor leaves the class as a holder of constants, so it is never
	 * instantiated.
	 */
	private Messages() {
	}

	// Sessions and transactions:
	public static final MSG ACTIVE_TRANSACTION = new MSG(STATE, "Attempt to {0} while a transaction is active");
	/**
	 * NO_ACTIVE_TRANSACTION and NON_TRANSACTIONAL_WRITE share the NO_TRANSACTION category and
	 * differ only in text. With the argument "commit", the first reads "Attempt to commit with no
	 * active transaction".
	 */
	public static final MSG NO_ACTIVE_TRANSACTION = new MSG(NO_TRANSACTION, "Attempt to {0} with no active transaction");
	public static final MSG NON_TRANSACTIONAL_WRITE = new MSG(NO_TRANSACTION, "Attempt to {0} outside a transaction");
	public static final MSG MANAGER_CLOSED = new MSG(CLOSED, "Attempt to {0} using a closed manager");
	public static final MSG NOT_OPEN = new MSG(CLOSED, "Factory is closed");
	public static final MSG ILLEGAL_STATE = new MSG(STATE, "Illegal state {0}");
	/**
	 * The pattern is only "Attempt to {0}", so the argument has to carry the whole description of
	 * the operation and of the mismatched state.
	 */
	public static final MSG STATE_MISMATCH = new MSG(STATE, "Attempt to {0}");
	public static final MSG NOT_CONFIGURABLE = new MSG(STATE, "Factory settings cannot be changed after use");
	public static final MSG URL_ALREADY_SET = new MSG(STATE, "Connection URL is already set");
	public static final MSG readOnlyMode = new MSG(READ_ONLY, "Attempt to {0} in read only mode");
	/**
	 * rollbackOnly and commitFailed both fall under ROLLBACK. commitFailed puts the reason of the
	 * failure in its only placeholder.
	 */
	public static final MSG rollbackOnly = new MSG(ROLLBACK, "Failed to {0} a transaction marked for rollback");
	public static final MSG commitFailed = new MSG(ROLLBACK, "Failed to commit transaction: {0}");
	public static final MSG cannotJoinResourceLocal = new MSG(STATE, "Cannot join a JTA transaction with a RESOURCE_LOCAL entity manager");
	/**
	 * noJtaManager, CLOSE_ERRORS and MISSING_CONNECTION_URL carry no category.
	 */
	public static final MSG noJtaManager = new MSG("No JTA transaction manager is available");
	public static final MSG CLOSE_ERRORS = new MSG("Errors occurred while closing object managers");
	/**
	 * INVALID_MAX_POOL carries the ARGUMENT category even though it sits among the session
	 * messages. {0} is the rejected value and {1} names the setting it was given for.
	 */
	public static final MSG INVALID_MAX_POOL = new MSG(ARGUMENT, "Invalid value {0} of {1}");
	/**
	 * {0} follows "URL" with no space between them, so the first argument must bring its own
	 * leading separator. For example, " for unit X" with "none" gives "Missing connection URL for
	 * unit X (none)".
	 */
	public static final MSG MISSING_CONNECTION_URL = new MSG("Missing connection URL{0} ({1})");

	// Entity objects:
	public static final MSG ENTITY_NOT_FOUND = new MSG(NOT_FOUND, "Entity object {0} is not found");
	/**
	 * ROOT_NOT_FOUND and ROOT_EXISTS split the two failed lookups of a root name across the
	 * NOT_FOUND and EXISTS categories.
	 */
	public static final MSG ROOT_NOT_FOUND = new MSG(NOT_FOUND, "Root {0} is not found");
	public static final MSG ROOT_EXISTS = new MSG(EXISTS, "Root {0} already exists");
	public static final MSG ENTITY_NOT_AVAILABLE = new MSG(NOT_FOUND, "Entity object {0} is not available");
	public static final MSG entityExists = new MSG(EXISTS, "An entity object with the same primary key already exists");
	public static final MSG DETACHED_ENTITY = new MSG("Entity object of type {0} is detached");
	public static final MSG OBJECT_OF_ANOTHER_MANAGER = new MSG("Entity object {0} belongs to another manager");
	public static final MSG NOT_ENTITY_OBJECT = new MSG(ARGUMENT, "Object is not an entity object");
	public static final MSG NOT_ENTITY_TYPE = new MSG(ARGUMENT, "Type {0} is not an entity type");
	public static final MSG notManaged = new MSG(ARGUMENT, "Cannot {0} of an object that is not managed");
	/**
	 * In INVALID_VALUE and UNEXPECTED_ARGUMENT, {0} is what was given and {1} is what was
	 * expected.
	 */
	public static final MSG INVALID_VALUE = new MSG(ARGUMENT, "Invalid value {0} ({1} is expected)");
	public static final MSG UNEXPECTED_ARGUMENT = new MSG(ARGUMENT, "Unexpected argument {0} ({1} is expected)");
	/**
	 * LOCK_FAILED has no placeholder; writeRange raises it with create() and no arguments. A
	 * failed optimistic check has its own OPTIMISTIC category on the next line.
	 */
	public static final MSG LOCK_FAILED = new MSG(LOCK, "Failed to lock an entity object");
	public static final MSG OPTIMISTIC_LOCK_FAILED = new MSG(OPTIMISTIC, "Entity object {0} was changed by another transaction since it was read");
	/**
	 * The placeholders are out of reading order: the second argument is the constraint, the first
	 * the violating object and the third the detail.
	 */
	public static final MSG constraintViolation = new MSG("Constraint {1} is violated by {0}: {2}");
	public static final MSG constraintViolations = new MSG("Constraints are violated by several entity objects");
	public static final MSG NULL_MEMBER = new MSG("Reference field {0} is null");
	public static final MSG valueMismatch = new MSG("Primary key type mismatch in {0}: {1} and {2}");
	public static final MSG NEW_INSTANCE_FAILED = new MSG("Failed to create a new instance of {0}");
	public static final MSG RECORD_INSTANTIATION_FAILED = new MSG("Failed to create a record instance of {0}");
	public static final MSG INSTANCE_NOT_POPULATED = new MSG("Failed to populate a new instance of {0}");
	public static final MSG INSTANTIATION_FAILED = new MSG("Failed to instantiate {0}");
	public static final MSG CONSTRUCTOR_ERROR = new MSG("Failed to create an instance of {0}");
	/**
	 * unwrapFailed also reads its arguments in reverse: {1} is what is unwrapped and {0} is the
	 * target.
	 */
	public static final MSG unwrapFailed = new MSG("Cannot unwrap {1} to {0}");

	// Types and metadata:
	public static final MSG LOAD_FAILURE = new MSG("Failed to load class {0}");
	public static final MSG UNKNOWN_CLASS = new MSG("Unknown class {0}");
	public static final MSG classNotFound = new MSG("Class {0} is not found");
	public static final MSG packageNotFound = new MSG("Package {0} is not found");
	public static final MSG missingType = new MSG("Class {0} is not a known persistable type");
	public static final MSG wrongType = new MSG("Class {0} is not an entity class ({1})");
	public static final MSG ambiguousEntity = new MSG("Entity name {0} is ambiguous ({1})");
	public static final MSG enhancementRequired = new MSG("Class {0} must be enhanced");
	public static final MSG enhancementFailed = new MSG("Failed to enhance class {0}");
	public static final MSG innerClassNotStatic = new MSG("Non static inner class {0} cannot be persistable");
	public static final MSG idClassNotAllowed = new MSG("ID class is not allowed in {0}");
	public static final MSG generatedValueNotAllowed = new MSG("Generated value is not allowed in {0}");
	public static final MSG multipleIds = new MSG("Multiple ID fields in {0}");
	public static final MSG metadataError = new MSG("Metadata error in class {0} of entity {1}");
	/**
	 * memberNotFound opens with its first argument, so the argument stands at the start of the
	 * sentence.
	 */
	public static final MSG memberNotFound = new MSG("{0} is not found in {1}");
	public static final MSG MEMBER = new MSG("Failed to {0} field {1}");
	public static final MSG MEMBER_WRAP = new MSG("Failed to {0} member {1}");
	public static final MSG UNSUPPORTED_TYPE = new MSG("Unsupported type {0} in {1}");
	/**
	 * "{0}of" has no space and the pattern ends with ": ". The first argument must therefore end
	 * in a space, and further text is expected after the message; for example "sequence " and "Id"
	 * give "Invalid sequence of Id: ".
	 */
	public static final MSG INVALID_AUTO_VALUE = new MSG("Invalid {0}of {1}: ");
	public static final MSG SCHEMA_UPGRADE_DISABLED = new MSG("Schema upgrade of {0} is disabled");

	// Queries:
	public static final MSG syntaxError = new MSG("Query syntax error");
	public static final MSG mixedDeclarations = new MSG("Implicit and explicit parameter declarations cannot be mixed");
	public static final MSG queryNotFound = new MSG("Named query {0} is not found");
	public static final MSG generatorNotFound = new MSG("Generator {0} is not found");
	public static final MSG FIELD_NOT_FOUND = new MSG("Field {0} is not found in type {1}");
	public static final MSG FIELD_NOT_ACCESSIBLE = new MSG("Field {0} of type {1} is not accessible");
	public static final MSG NON_FINAL_STATIC_FIELD = new MSG("Static field {0} of type {1} is not final");
	public static final MSG MULTI_VALUED_FIELD = new MSG("Field {0} is multi valued ({1})");
	public static final MSG TYPE_MISMATCH = new MSG("Type {0} does not match {1}");
	public static final MSG INVALID_NAVIGATION = new MSG("Cannot navigate from {0} through {1}");
	/**
	 * The placeholder opens the sentence, as in "GROUP BY is not allowed in this query".
	 */
	public static final MSG CLAUSE_NOT_ALLOWED = new MSG("{0} is not allowed in this query");
	public static final MSG NON_BOOLEAN_FILTER = new MSG("Query filter must be a boolean expression");
	public static final MSG AGGREGATE_NOT_ALLOWED = new MSG("Aggregate function {0} is not allowed here");
	public static final MSG ORDERING_RESTRICTION = new MSG("Invalid use of {0} in a grouped or ordered query");
	/**
	 * {0} is the ORDER BY item that the SELECT DISTINCT list lacks.
	 */
	public static final MSG DISTINCT_ORDER_RESTRICTION = new MSG("{0} cannot be used in ORDER BY of a SELECT DISTINCT query unless it is selected");
	public static final MSG INVALID_OPERAND = new MSG("Invalid operand {0}");
	public static final MSG INVALID_OPERAND_COUNT = new MSG("Invalid number of operands for {0}");
	public static final MSG INVALID_OPERAND_TYPE = new MSG("Invalid operand type {0} for {1}");
	public static final MSG OPERAND_TYPE_MISMATCH = new MSG("Operand type {0} does not match {1}");
	public static final MSG INCOMPARABLE_TYPES = new MSG("Operands of {0} are not comparable");
	public static final MSG invalidOperator = new MSG("Invalid operator {0}");
	public static final MSG invalidBinding = new MSG("Invalid fetch binding {0}");
	public static final MSG UNKNOWN_COMMAND = new MSG("Unknown command {0}");
	public static final MSG MISSING_PROPERTY = new MSG("Missing property {0}");

	// Files and storage:
	public static final MSG FILE_ALREADY_EXISTS = new MSG(STORAGE, "File {0} already exists");
	/**
	 * Every message in this storage block carries the STORAGE category.
	 */
	public static final MSG FILE_NOT_FOUND = new MSG(STORAGE, "File {0} is not found");
	public static final MSG FILE_LOCKED = new MSG(STORAGE, "File {0} is locked by another process");
	public static final MSG FILE_CREATE_FAILED = new MSG(STORAGE, "Failed to create file {0}");
	public static final MSG FILE_OPEN_FAILED = new MSG(STORAGE, "Failed to open file {0}");
	/**
	 * FILE_READ_FAILED alone in this block takes a second argument, shown in parentheses after the
	 * file.
	 */
	public static final MSG FILE_READ_FAILED = new MSG(STORAGE, "Failed to read file {0} ({1})");
	public static final MSG FILE_WRITE_FAILED = new MSG(STORAGE, "Failed to write file {0}");
	public static final MSG FILE_RESIZE_FAILED = new MSG(STORAGE, "Failed to resize file {0}");
	public static final MSG DIRECTORY_CREATE_FAILED = new MSG(STORAGE, "Failed to create directory {0}");
	public static final MSG READ_FAILED = new MSG(STORAGE, "Failed to read {0}");
	public static final MSG QUOTA_EXCEEDED = new MSG(STORAGE, "Quota error: {0}");
	/**
	 * In scan, the argument is the text "BTree <id> is not found". That text is used only for a
	 * tree id of 0 or below that has no definition, since a type tree that is still missing is
	 * read as empty instead.
	 */
	public static final MSG BTREE_NOT_FOUND = new MSG(STORAGE, "Database index error: {0}");
	public static final MSG INVALID_TREE_UPDATE = new MSG(STORAGE, "Invalid update of index {0}: {1}");
	/**
	 * TREE_UPDATE_FAILURES has no placeholder, so any detail of the failed index updates has to
	 * travel outside its text.
	 */
	public static final MSG TREE_UPDATE_FAILURES = new MSG(STORAGE, "Failed to update indexes");

	// Server and connections:
	public static final MSG CONNECTION_FAILED = new MSG(CONNECTION, "Failed to connect to {0}:{1} ({2})");
	/**
	 * The connection messages are in CONNECTION, while SESSION_CLOSED and SERVER_STOP below carry
	 * no category.
	 */
	public static final MSG CONNECTION_LOST = new MSG(CONNECTION, "Connection to the server is lost");
	public static final MSG SSL_ERROR = new MSG(CONNECTION, "SSL error in {0}: {1}");
	public static final MSG LOGIN_FAILED = new MSG(CONNECTION, "Login failed");
	/**
	 * {0} is the connection limit in force.
	 */
	public static final MSG TOO_MANY_CONNECTIONS = new MSG(CONNECTION, "Too many connections (maximum {0})");
	public static final MSG SESSION_CLOSED = new MSG("Session is closed");
	public static final MSG SERVER_STOP = new MSG("Server is stopped");
	/**
	 * {2} leads the text, so the third argument comes first, followed by the first and then the
	 * port as {1}. The category is UNSUPPORTED.
	 */
	public static final MSG OPERATION_NOT_SUPPORTED = new MSG(UNSUPPORTED, "{2}: {0} server on port {1}");
	public static final MSG REPLICA_UNAVAILABLE = new MSG("Replica {0} is not available");
	public static final MSG REPLICATION_UNAVAILABLE = new MSG("The database keeps no journal: it cannot feed a replica");
	public static final MSG JOURNAL_RANGE_UNAVAILABLE = new MSG("The journal does not hold the transactions the replica needs");
	public static final MSG CONFIGURATION_ERROR = new MSG("Configuration error: {0}");
	/**
	 * CORRUPTED_MESSAGE is a CONNECTION failure with no argument.
	 */
	public static final MSG CORRUPTED_MESSAGE = new MSG(CONNECTION, "Invalid message header");
	/**
	 * The two arguments are joined by a single space after "Permission denied:".
	 */
	public static final MSG ACCESS_DENIED = new MSG("Permission denied: {0} {1}");

	// Persistence units, XML and tools:
	public static final MSG unitNotFound = new MSG("Persistence unit {0} is not found");
	public static final MSG mappingFileNotFound = new MSG("Mapping file {0} is not found");
	public static final MSG jarFileNotFound = new MSG("JAR file {0} is not found");
	public static final MSG jarFileReadError = new MSG("Failed to read JAR file {0}");
	public static final MSG XML_SYNTAX_ERROR = new MSG("XML syntax error: {0}");
	public static final MSG XML_VALIDATION_ERROR = new MSG("XML validation error in {0}: {1}");
	public static final MSG pathNotFound = new MSG("Path {0} is not found");
	public static final MSG unsupportedFileType = new MSG("Unsupported file type {0}");
	public static final MSG MISSING_OUTPUT_FILE = new MSG("No output file for class {0}");
	/**
	 * invalidOption and invalidArgument join the other ARGUMENT messages, while the remaining tool
	 * messages have no category.
	 */
	public static final MSG invalidOption = new MSG(ARGUMENT, "Invalid option {0}");
	public static final MSG invalidArgument = new MSG(ARGUMENT, "Invalid argument {0}");

}
