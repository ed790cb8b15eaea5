package com.fenvedex.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.jdo.JDOHelper;

/**
 * Builds the nodes of Java method calls in queries (JDOQL style): the string, collection and map
 * methods that have a node of their own, Math.abs/sqrt, JDOHelper.getObjectId, and otherwise a
 * reflective call of a public method.
 */
final class FunctionBuilder {

	final QueryProgram program;

	FunctionBuilder(QueryProgram program) {
		this.program = program;
	}

	/**
	 * Builds a call. Either instance (an instance method) or type (a static method) is given;
	 * args is the first argument node, linked to the others, or null.
	 */
	QueryNode buildCall(Token token, Class type, QueryNode instance, String name, QueryNode args) {
		// argCount counts the arguments only; the instance is linked in front of them afterwards.
		final int argCount = count(args);
		if (instance != null) {
			// The instance is the first operand, followed by the arguments.
			instance.setNext(args);
			// A case that returns keeps the instance linked to the arguments as the node's
			// operands. A case that breaks falls through to a reflective call.
			switch (name) {
				case "startsWith":
					return new StringFunction.StartsWithFunction(token, instance);
				case "endsWith":
					return new StringFunction.EndsWithFunction(token, instance);
				case "matches":
					return new StringFunction.MatchesFunction(token, instance);
				case "indexOf":
					return new StringFunction.IndexOfFunction(token, instance, true);
				case "substring":
					return new StringFunction.SubstringFunction(token, instance, true);
				case "toLowerCase":
					return new StringFunction.ToLowerFunction(token, instance);
				case "toUpperCase":
					return new StringFunction.ToUpperFunction(token, instance);
				case "length":
					// length, contains, isEmpty and size get a node of their own only for the
					// operand kind and argument count tested. Otherwise the Java method of that
					// name is called.
					if (instance.isString()) return new StringFunction.LengthFunction(token, instance);
					break;
				case "trim":
					return new StringFunction.TrimFunction(token, instance);
				case "contains":
					if (argCount == 1 && instance.isCollectionOrMap()) return new ColumnNode.ColumnPathNode(token, instance);
					break;
				case "containsKey":
					return new ColumnNode.ColumnPathNode(token, instance, ColumnNode.ColumnPathNode.MAP_KEYS);
				case "containsValue":
					return new ColumnNode.ColumnPathNode(token, instance, ColumnNode.ColumnPathNode.MAP_VALUES);
				case "isEmpty":
					if (argCount == 0 && instance.isCollectionOrMap()) return new ColumnNode.CountNode(token, instance, false);
					break;
				case "size":
					if (argCount == 0 && instance.isCollectionOrMap()) return new ColumnNode.ArgumentListNode(token, instance, false);
					break;
			}
			// The link is undone here; MethodCall.first links the instance to the arguments again.
			instance.setNext(null);
			// Only instance methods of the instance's type are searched. No match throws an
			// invalidOperator error at the token.
			return new MethodCall(program, token, findMethod(token, instance.getType(), name, argCount, false), instance, args);
		}
		// Only one-argument abs and sqrt get a node of their own; other Math methods are called
		// reflectively.
		if (type == Math.class && argCount == 1 && ("abs".equals(name) || "sqrt".equals(name))) {
			return new CollectionNode(token, name, args);
		}
		if (type == JDOHelper.class && argCount == 1 && "getObjectId".equals(name)) {
			return new OidFilter(token, args);
		}
		// With no instance, only static methods of type are searched.
		return new MethodCall(program, token, findMethod(token, type, name, argCount, true), null, args);
	}

	static int count(QueryNode node) {
		int count = 0;
		// A null node counts 0.
		for (; node != null; node = node.getNext()) {
			count++;
		}
		return count;
	}

	/**
	 * The public method of the class with that name and number of parameters.
	 */
	static Method findMethod(Token token, Class type, String name, int argCount, boolean isStatic) {
		// A null type finds nothing and fails like an unknown name.
		if (type != null) {
			// Parameter types are not compared. Among overloads with the same number of
			// parameters, the first one that getMethods returns is taken, and that order is not
			// specified.
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == argCount
						&& Modifier.isStatic(method.getModifiers()) == isStatic) {
					return method;
				}
			}
		}
		throw token.error(Messages.invalidOperator.create(name));
	}

	/**
	 * A call of a Java method, evaluated by reflection on the objects of the operands. A null
	 * instance gives null.
	 */
	static final class MethodCall extends BaseNode {

		final Method method;
		final boolean isStatic;

		MethodCall(QueryProgram program, Token token, Method method, QueryNode instance, QueryNode args) {
			super(program, token);
			firstOperand = first(instance, args);
			// Every operand, the instance included, gets this call as its parent.
			for (QueryNode operand = firstOperand; operand != null; operand = operand.next) {
				operand.parent = this;
			}
			this.method = method;
			// Static or not follows from the missing instance; findMethod has already matched the
			// modifier.
			this.isStatic = (instance == null);
			resultClass = method.getReturnType();
			// Only a method with a result gives the register a type.
			if (method.getReturnType() != void.class) {
				reg.setType(program.getTypeManager().getTypeOf(resultClass));
			}
		}

		static QueryNode first(QueryNode instance, QueryNode args) {
			if (instance == null) {
				return args;
			}
			instance.setNext(args);
			return instance;
		}

		/**
		 * Evaluates the operands (a static method may have none) and invokes the method.
		 */
		@Override
		public void reset() {
			Object target = null;
			// The array is sized by the parameter count, which findMethod matched to the number of
			// arguments after the instance.
			Object[] arguments = new Object[method.getParameterCount()];
			QueryNode operand = firstOperand;
			if (!isStatic) {
				operand.reset();
				target = operand.getRegister().getObject();
				// A null instance makes the result null without evaluating the arguments.
				if (target == null) {
					setNull();
					return;
				}
				operand = operand.next;
			}
			for (int i = 0; operand != null; operand = operand.next, i++) {
				operand.reset();
				arguments[i] = operand.getRegister().getObject();
			}
			try {
				// For a static method the target is null, which invoke ignores.
				setObject(method.invoke(target, arguments));
			}
			catch (Exception e) {
				// A call that fails for this row has no value.
				setNull();
			}
		}

		@Override
		public boolean isIndexable() {
			return false;
		}

		@Override
		public int getCost() {
			// This is a per-row cost; FilteredPlan multiplies it by the row count of its child.
			return 100;
		}

		@Override
		String getNodeName() {
			return method.getName();
		}

		@Override
		public String toString() {
			return method.getName() + '(' + joinOperands() + ')';
		}
	}
}
