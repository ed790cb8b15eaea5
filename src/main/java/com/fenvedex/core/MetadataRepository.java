package com.fenvedex.core;

/**
 * The unit-level metadata collected from the XML mapping files of a persistence unit: default
 * entity listeners, named generators and named queries, each kept in the order read.
 *
 * @see PersistenceUnitLoader
 */
public final class MetadataRepository {

	// Default entity listeners (persistence-unit-defaults):
	final ObjectList<ListenerDefinition> listeners = new ObjectList<>(4);

	// Named sequence and table generators:
	final ObjectList<FetchGroup2> generators = new ObjectList<>(4);

	// Named queries:
	final ObjectList<NamedQuery> queries = new ObjectList<>(8);

	/**
	 * Listeners are kept in the order added, and adding one twice keeps both. The same holds for
	 * generators and queries.
	 */
	public void addListener(ListenerDefinition listener) {
		listeners.add(listener);
	}

	public void addGenerator(FetchGroup2 generator) {
		generators.add(generator);
	}

	public void addNamedQuery(NamedQuery query) {
		queries.add(query);
	}

	/**
	 * Each getter returns the entries in the order they were added, sized to the current count.
	 */
	public ListenerDefinition[] getListeners() {
		return listeners.toArray(new ListenerDefinition[listeners.size()]);
	}

	public FetchGroup2[] getGeneratorDefs() {
		return generators.toArray(new FetchGroup2[generators.size()]);
	}

	public NamedQuery[] getQueryDefinitions() {
		return queries.toArray(new NamedQuery[queries.size()]);
	}
}
