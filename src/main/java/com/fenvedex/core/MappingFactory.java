package com.fenvedex.core;

import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PostRemove;
import jakarta.persistence.PostUpdate;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreRemove;
import jakarta.persistence.PreUpdate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Builds definitions from the elements of an XML mapping file (orm.xml): entity listeners,
 * sequence and table generators, and named queries.
 *
 * @see PersistenceUnitLoader
 */
public final class MappingFactory {

	/**
	 * Callback element names and annotations, indexed by event code (see {@link CallbackDef}).
	 */
	static final String[] CALLBACK_ELEMENTS = { null,
		"pre-persist", "post-persist", "pre-remove", "post-remove", "pre-update", "post-update", "post-load" };

	/**
	 * Indexed like CALLBACK_ELEMENTS; index 0 is null so event codes start at 1, and both arrays
	 * must stay aligned.
	 */
	static final Class[] CALLBACK_ANNOTATIONS = { null,
		PrePersist.class, PostPersist.class, PreRemove.class, PostRemove.class, PreUpdate.class, PostUpdate.class, PostLoad.class };

	// JPA defaults of the generator elements:
	static final int DEFAULT_ALLOCATION_SIZE = 50;
	static final int DEFAULT_SEQUENCE_INITIAL_VALUE = 1;
	static final int DEFAULT_TABLE_INITIAL_VALUE = 0;


	/**
	 * Parses the &lt;entity-listener&gt; elements of the &lt;entity-listeners&gt; child of a node
	 * (persistence-unit-defaults, entity or mapped-superclass).
	 * <p>
	 * Each listener class is loaded; a callback event that has no element in the XML takes the
	 * method of the listener class annotated for that event, if any.
	 *
	 * @param context - Class whose package qualifies simple listener names, or null
	 * @param node - Node that may hold an &lt;entity-listeners&gt; element
	 * @param callbacks - Receives the callbacks declared directly under the node, or null
	 * @param loader - Loader of the listener classes
	 * @return The listener definitions in document order
	 */
	public static ListenerDefinition[] parseListeners(
			Class context, XmlNode node, ObjectList callbacks, ReflectionClassLoader loader){

		// The node's own callbacks come from XML elements only: no class is given for annotations.
		if(callbacks!=null){
			for(CallbackDef callback:parseCallbacks(node,null)){
				callbacks.add(callback);
			}
		}

		XmlNode listenersNode=node.findChild("entity-listeners");
		// With no entity-listeners element the shared EMPTY is returned; the node's own callbacks
		// have still been collected above.
		if(listenersNode==null){
			return ListenerDefinition.EMPTY;
		}

		XmlNode[] listenerNodes=listenersNode.findChildren("entity-listener");
		ListenerDefinition[] result=new ListenerDefinition[listenerNodes.length];
		for(int i=0; i<listenerNodes.length; i++){
			Class listenerClass=loader.loadClass(listenerNodes[i].getAttribute("class"),context);
			// The listener class is passed so its annotated methods fill the events that have no
			// XML element.
			result[i]=new ListenerDefinition(listenerClass.getName(),parseCallbacks(listenerNodes[i],listenerClass));
		}
		return result;
	}


	/**
	 * Collects the callback elements of a node, ordered by event, and for the events without an
	 * element the annotated methods of a given class (if not null).
	 */
	static CallbackDef[] parseCallbacks(XmlNode node, Class annotatedClass){
		ObjectList<CallbackDef> result=new ObjectList<>(4);
		// Starts at 1 to skip the null slot; the result comes out in event order.
		for(int event=1; event<CALLBACK_ELEMENTS.length; event++){
			XmlNode callbackNode=node.findChild(CALLBACK_ELEMENTS[event]);
			// An XML element for an event takes precedence, and the annotation is looked up only
			// when the element is absent.
			String methodName=(callbackNode!=null) ? callbackNode.getAttribute("method-name")
				: findAnnotatedMethod(annotatedClass,CALLBACK_ANNOTATIONS[event]);
			if(methodName!=null){
				result.add(new CallbackDef(event,methodName));
			}
		}
		// An empty result returns the shared CallbackDef.EMPTY instead of a new array.
		return (result.isEmpty()) ? CallbackDef.EMPTY : result.toArray(new CallbackDef[result.size()]);
	}


	/**
	 * Name of the method of a class or its superclasses with a given annotation (the subclass
	 * first), or null.
	 */
	static String findAnnotatedMethod(Class type, Class annotationType){
		// A null type gives null. Subclasses are searched before superclasses, and Object is never
		// searched.
		for(Class c=type; c!=null && c!=Object.class; c=c.getSuperclass()){
			// getDeclaredMethods has no defined order, so with two methods annotated for the same
			// event in one class, either may be returned.
			for(Method method:c.getDeclaredMethods()){
				if(method.getAnnotation((Class<? extends Annotation>)annotationType)!=null){
					return method.getName();
				}
			}
		}
		return null;
	}


	/**
	 * Parses a &lt;sequence-generator&gt; element. The sequence name, if given, is kept as the
	 * factory of the values.
	 */
	public static FetchGroup2 parseSequenceGenerator(XmlNode node){
		// A missing initial-value defaults to 1 and a missing allocation-size to 50.
		return new FetchGroup2(
			node.getAttribute("name"),
			node.getIntOr("initial-value",DEFAULT_SEQUENCE_INITIAL_VALUE),
			node.getIntOr("allocation-size",DEFAULT_ALLOCATION_SIZE),
			node.getAttribute("sequence-name"));
	}


	/**
	 * Parses a &lt;table-generator&gt; element. The table name, if given, is kept as the factory
	 * of the values.
	 */
	public static FetchGroup2 parseTableGenerator(XmlNode node){
		// Unlike sequences, a missing initial-value defaults to 0 here.
		return new FetchGroup2(
			node.getAttribute("name"),
			node.getIntOr("initial-value",DEFAULT_TABLE_INITIAL_VALUE),
			node.getIntOr("allocation-size",DEFAULT_ALLOCATION_SIZE),
			node.getAttribute("table"));
	}


	/**
	 * Parses a &lt;named-query&gt; element: a JPQL query with its &lt;hint&gt; elements.
	 */
	public static NamedQuery parseNamedQuery(XmlNode node){
		// XML named queries are always treated as JPQL.
		NamedQuery query=new NamedQuery(node.getAttribute("name"),"JPQL",node.getChildText("query"));
		for(XmlNode hintNode:node.findChildren("hint")){
			query.addHint(hintNode.getAttribute("name"),hintNode.getAttribute("value"));
		}
		return query;
	}
}
