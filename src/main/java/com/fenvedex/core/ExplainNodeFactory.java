package com.fenvedex.core;

/**
 * 
 * Factory methods for explain nodes.
 * 
 */
public final class ExplainNodeFactory {

	/**
	 * 
	 * @param pCode
	 * @param pKey
	 */
	public static DescNode entityNode(final int pCode, final Value pKey) {
		// The path holds the "entity" tag, the type code and the key; the displayed value joins
		// them, e.g. code 7 and key 12 give "7:12".
		final ValueArray path = new ValueArray("entity", Integer.valueOf(pCode), pKey);
		return (new DescNode(null, (pCode + ":" + pKey), path));
	}

	/**
	 * 
	 * @param name
	 * @param slotId
	 */
	public static DescNode slotNode(final String name, final int slotId) {
		// Slot nodes carry no value; the slot id is found only in the path.
		final ValueArray path = new ValueArray("slot", Integer.valueOf(slotId));
		return (new DescNode(name, null, path));
	}


	public static DescNode largeNode(final String name, final long memorySize) {
		// The memory size is boxed as a Long, so values beyond the int range are kept.
		final ValueArray path = new ValueArray("large", Long.valueOf(memorySize));
		return (new DescNode(name, null, path));
	}


	public static DescNode pageNode(final String name, final int pageId) {
		final ValueArray path = new ValueArray("page", Integer.valueOf(pageId));
		return (new DescNode(name, null, path));
	}

	public static DescNode pagesNode(final int lead, final int valid) {
		// The two ints are stored in the path in order: lead first, then valid.
		ValueArray path = new ValueArray("pages", Integer.valueOf(lead), Integer.valueOf(valid));
		return (new DescNode("Pages", null, path));
	}

	/**
	 * 
	 * @param type
	 * @param typeId
	 */
	public static DescNode typeNode(final Object type, final int typeId) {
		final ValueArray path = new ValueArray("type", type, Integer.valueOf(typeId));
		// The type id appears both as the displayed value and in the path, after the given type
		// object.
		return (new DescNode("Type", Integer.valueOf(typeId), path));
	}

	/**
	 * 
	 * @param name
	 * @param values
	 */
	public static DescNode typesNode(final String name, final int[] values) {
		// The node value is the array length, and each child typeNode gets its index as its type
		// object. A null array throws here.
		final DescNode node = new DescNode(name, Integer.valueOf(values.length));
		for (int i = 0; i < values.length; i++) {
			//
			node.add(typeNode(Integer.valueOf(i), values[i]));
		}
		return (node);
	}

	//
	// Explains (dumps) the specified exception, including its stack-trace
	//
	public static DescNode exceptionNode(final Throwable problem) {
		//
		// Create a container node for the exception report
		//
		final DescNode report =
			new DescNode("Exception", problem.getClass().getName());
		//
		// Add the exception class name
		//
		report.add("Exception-Class", problem.getClass().getName());
		//
		// Append a message node if exist
		//
		if (problem.getMessage() != null) {
			//
			report.add("Message", problem.getMessage());
		}
		//
		// Append the Java stack-trace as nodes
		//
		final DescNode stackNode = new DescNode("Stack-Trace", null);
		//
		for (final StackTraceElement step : problem.getStackTrace()) {
			//
			final DescNode stepNode =
				new DescNode(step.toString(), null,
					new DescNode("File", step.getFileName()),
					new DescNode("Class-Name", step.getClassName()),
					new DescNode("Method", step.getMethodName()),
					new DescNode("Line-Number", step.getLineNumber()));
			//
			stackNode.add(stepNode);
			//
		}
		//
		// Append the entire stack-trace as a single node
		//
		report.add(stackNode);
		//
		// Return the completed result-node
		//
		return (report);
	}	

	/**
	 * 
	 * @param arrayName
	 * @param array
	 */
	public static DescNode stringArrayNode(final String arrayName, final String[] array) {

		final DescNode result = new DescNode(arrayName, Integer.valueOf(array.length));
		for (int i = 0; i < array.length; i++) {
			// Entries are keyed by their boxed index; null strings are passed on as they are.
			result.add(Integer.valueOf(i), array[i]);
		}
		return (result);
	}

	public static DescNode intArrayNode(final String arrayName, final int[] array) {

		final DescNode result = new DescNode(arrayName, Integer.valueOf(array.length));
		for (int i = 0; i < array.length; i++) {
			result.add(Integer.valueOf(i), Integer.valueOf(array[i]));
		}
		return (result);
	}

	public static DescNode longArrayNode(final String arrayName, final long[] array) {

		final DescNode result = new DescNode(arrayName, Integer.valueOf(array.length));
		for (int i = 0; i < array.length; i++) {
			result.add(Integer.valueOf(i), Long.valueOf(array[i]));
		}
		return (result);
	}

	/**
	 * Null elements are skipped, but the count still includes them, and withIndex keeps each
	 * child's original position.
	 */
	public static DescNode explainableArrayNode(final String arrayName, final Describable[] array) {
		//
		// Create a root-element for this elements array
		//
		final DescNode result = new DescNode(arrayName, Integer.valueOf(array.length));
		//
		for (int i = 0; i < array.length; i++) {
			//
			if (array[i] != null) {
				//
				// Get the next explain-node-element from the appropriate object
				//
				final DescNode next = array[i].describe();
				//
				// Attach the next-node to the result-node as the next child
				//
				result.add(next.withIndex(i));
			}
		}
		//
		return (result);
	}

	public static DescNode mapNode(final String name, final ObjectHashMap map) {
		
		// The array is sized from size() before the copy, so the map must not change in between. A
		// null key or value makes toString throw.
		final ObjectHashMap.PropertyEntry[] e = new ObjectHashMap.PropertyEntry[map.getSize()];
		map.copyEntries(e);
		
		final DescNode result = new DescNode(name, Integer.valueOf(map.getSize()));
		
		for (ObjectHashMap.PropertyEntry propertyEntry : e) {
			result.add(propertyEntry.key.toString(), propertyEntry.value.toString());
		}
		
		return (result);
	}

}
