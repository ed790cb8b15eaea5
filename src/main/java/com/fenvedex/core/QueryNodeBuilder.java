package com.fenvedex.core;

import com.fenvedex.spi.OType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jdo.JDOHelper;

/**
 * Part of the query execution core.
 */
final class QueryNodeBuilder {

  final int mode;
  final SymbolTable symbols;
  final QueryContext context; // current parsing context
  final FunctionBuilder callBuilder; // builds method calls
  final ClassResolver typeResolver;

  MSG errors;

  final QueryProgram session;

  ObjectHashMap cache; // key=Token tree text (equal sub-trees share a node), value=QueryNode

  QueryNodeBuilder(QueryContext context, int mode, ClassResolver typeResolver, SymbolTable symbols, QueryProgram session) {
    this.context = context;
    this.mode = mode;
    this.typeResolver = typeResolver;
    this.symbols = symbols;
    callBuilder = new FunctionBuilder(session);
    this.session = session;
  }

  void setErrors(MSG errors) {
    this.errors = errors;
  }

  /**
   * Builds a list of nodes.
   */
  ClauseNode buildList(Token parent, boolean cache) {
    // A parent with no children is not handled here: node is then null and the first build call
    // receives null.
    Token node = parent.firstChild();
    ClauseNode nodes = new ClauseNode(session, parent);
    do {
      QueryNode result = this.build(node);
      if (cache) {
        cacheNode(node, result);
      }
      nodes.setNode(result);

    } while ((node = node.next()) != null);
    return nodes;
  }

  /**
   * Builds a query node corresponding to a syntax node.
   * @param node The syntax node to build.
   */
  QueryNode build(Token node) {

    // The cache is populated by cacheNode, from buildList with cache=true and from every
    // aggregate. A token built before is returned as an alias of the earlier node, so the same
    // sub-tree is not built twice.
    if (cache != null) {
      // Check if this is a reuse case.
      QueryNode cached = (QueryNode)cache.get(node.toString());
      if (cached != null) {
        return new AliasNode(node, cached);
      }
    }

    // Build a node according to its syntactic type.

    Token first = node.firstChild();

    // Several token types share one case because they build the same kind of node. Types without a
    // case must be 93, which is checked in the default branch.
    switch (node.getType()) {
      case 1:
      case 169:
        return resolveName(node);

      case 2:
        return new LiteralNode2(session, node, node.getValue(), node.getValueType());

      case 6:
        return buildStaticRef(node);

      case 7:
      case 8:
        return buildParameter(node);

      case 14:
        return buildTruth(node);

      // Types 20 and 31 build the same node as 106 and 119, wrapped in a negation.
      case 20:
      case 31:
        return new NotNode(node, buildCollectionRef(node));

      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
        return buildOperator(node, node.getType());

      case 29:
        return new NotNode(node, buildContains(node));

      case 42:
      case 128:
        return new OrNode(node, buildChain(node, node.getType(), null));

      case 44:
      case 73:
        return new AndNode(node, buildChain(node, node.getType(), null));

      case 51:
      case 52:
      case 55:
      case 56:
      case 57:
      case 121:
        return buildArray(node);

      case 59:
        return buildInstanceOf(node);

      // Types 61 and 62 reuse the comparison code with fixed operators 22 and 24 rather than their
      // own type number.
      case 61:
        return buildOperator(node, 22);
      case 62:
        return buildOperator(node, 24);

      case 63:
        return buildCount(node);
      case 64:
        return new NotNode(node, buildCount(node));

      case 71:
      case 136:
      case 137:
        return CollectionNode.create(node, buildArgs(first));

      case 77:
      case 88:
      case 118:
      case 120:
      case 139:
        return buildAggregate(node);

      case 78:
        return buildAssign(node);
      case 32:  // NOT BETWEEN
        return new NotNode(node, buildAssign(node));

      case 80:
      case 112:
      case 141:
        return new LiteralNode2(session, node, node.getText(), String.class);

      case 87:
      case 114:
      case 116:
      case 117:
      case 138:
      case 142:
      case 147: {
        // Without an argument list the keyword is resolved as an ordinary name, so it can still
        // name a symbol, a member or a class.
        if (first == null) {
          return resolveName(node);
        }
        return StringFunction.create(node, buildArgs(first));
      }

      case 89:
        return session.buildDateNode(node);
      case 90:
        return session.buildTimeNode(node);
      case 91:
        return session.buildTimestampNode(node);

      case 99:
        return build(first);

      case 106:
      case 119:
        return buildCollectionRef(node);

      case 115:
        return buildContains(node);

      case 123:
        return buildNegation(node);

      // An argument list is tried first. If it is rejected, the token is retried as an aggregate,
      // and when that also fails the first error is rethrown because it describes the more likely
      // meaning.
      case 134:
        try {
          return new ColumnNode.ArgumentListNode(node, buildArgs(first), false);
        }
        catch (UserException e) {
          try {
            return buildAggregate(node);
          }
          catch (UserException e1) {
            throw e;
          }
        }

      case 144:
        return buildTypeOf(node);

      case 170:
        return buildCastTo(node);

      case 181:
      case 182:
      case 183:
      case 184:
      case 185:
      case 186:
      case 187:
      case 188:
        // These types build a type node only when followed by an argument list (type 14);
        // otherwise they are treated as plain names.
        if ((first != null) && (first.getType() == 14)) {
          return new TypeNode(node, buildArgs(first));
        }
        return resolveName(node);

      default:
        InternalException.check(node.getType() == 93);
        return new DistinctNode(build(first));
    }
  }

  /**
   * Binds a row to a node: a variable node, a navigation node or a literal.
   * @param object The row to bind.
   * @param node The token node that will describe the row.
   */
  QueryNode bindRow(ROW object, Token node) {
    // A non-null errors field means variables are not allowed in this context, for example inside
    // an aggregate argument. The error names the whole path (e.g. "e.name") rather than the local
    // name.
    if ((errors != null) && (object instanceof VAR)) {
      if (node == null) {
        throw errors.create(object.getName());
      }
      Token root = pathOf(node);
      throw root.error(errors.create(root.getLabel()));
    }
    if (object instanceof VAR) {
      return new VariableNode(session, (VAR)object, node);
    }
    if (object instanceof NAV) {
      return NavRef.create(session, node, (NAV)object);
    }
    return new LiteralNode2(session, node, object, VAR.class);
  }

  /**
   * The outermost path ('.' node) that holds a name, or the name itself.
   */
  static Token pathOf(Token t) {
    while ((t.getParent() != null) && (t.getParent().getType() == 6)) {
      t = t.getParent();
    }
    return t;
  }

  /**
   * Caches a node for later use.
   */
  void cacheNode(Token node, QueryNode result) {
    if (cache == null) {
      // The map starts with 11 slots and a 0.5 load factor. A later put for the same token
      // replaces the earlier node.
      cache = new ObjectHashMap(11, 0.5F);
    }
    cache.put(node.toString(), result);
  }

  /******************************************************
   *                   Name Resolution                  *
   ******************************************************/

  /**
   * Resolves a name. It can be a symbol, a member of "this" or a class name.
   */
  QueryNode resolveName(Token lexeme) {
    String name = lexeme.getText(); // name
    Object object = symbols.lookup(name);

    // Symbols take precedence over members of "this", and members of "this" take precedence over
    // class names.
    if (object != null) {
      if (object instanceof Parameter) {
        return new ParameterNode(session, (Parameter)object, lexeme);
      }

      QueryNode base;
      if (object instanceof QueryNode) {
        base = (QueryNode)object;
        // Alias chains are followed to their final target, so the new alias never points to
        // another alias.
        while (true) {
          if (base instanceof AliasNode) {
            base = ((AliasNode)base).getTarget();
          }
          else {
            break;
          }
        }
      }
      else {
        base = null;
      }

      if (base != null) {
        return new AliasNode(lexeme, base);
      }

      return bindRow((ROW)object, lexeme);
    }
    else {
      // prefer member of "this" to class name
      Object thisVar = symbols.lookup("this");
      if (thisVar instanceof AliasNode) {
        thisVar = ((AliasNode)thisVar).getTarget();
        if (thisVar instanceof VariableNode) {
          thisVar = ((VariableNode)thisVar).getVariable();
        }
      }
      // A member of "this" is looked up only when "this" is bound to a variable, either directly
      // or through an alias of a variable node.
      if (thisVar instanceof VAR) {
        try {
          QueryNode result = resolveMember(build(new Token(169, "this")), name, lexeme);
          if (result != null) {
            return result;
          }
        }
        catch (UserException e) {
          // A member failure that matches the current context error is reported against the name.
          // Any other failure falls through to class-name lookup.
          if (errors != null) {
            if (errors.matches(e)) {
              throw pathOf(lexeme).error(errors.create(name));
            }
          }
        }
      }
      try {
        Class c = typeResolver.resolveClass(name, lexeme);
        IntValue value = typeResolver.getTypeValue(c);
        return new LiteralNode2(session, lexeme, value);
      }
      catch (UserException e) {
        // An unknown class at this point means the name matched nothing, so it is reported as an
        // unexpected token rather than as a class error.
        if (e instanceof ClassLoadException) {
          throw lexeme.error();
        }
        throw e;
      }
    }
  }

  /**
   * Builds a parameter sub-query, named or numeric.
   */
  QueryNode buildParameter(Token node) {
    Token c = node.firstChild(); // name

    // Named parameters must pass the keyword check for the current mode, and numeric parameters
    // must be numeric literals (type 2).
    if (node.getType() == 7) { // named parameter
      if (!Keywords.isParameterName(c, mode)) {
        throw c.error();
      }
    }
    else { // numeric parameter
      InternalException.check(node.getType() == 8);
      if (c.getType() != 2) {
        throw c.error();
      }
    }

    // The ":" prefix keeps parameter keys apart from plain symbol names. A repeated parameter
    // reuses its first declaration, while a non-parameter symbol under that key is rejected.
    String name = (":" + c.getText());
    Object parameter = symbols.lookup(name);
    if (parameter == null) {
      parameter = symbols.declareParameter(c);
    }
    else if (!(parameter instanceof Parameter)) {
      throw c.error();
    }

    return new ParameterNode(session, (Parameter)parameter, node);
  }

  QueryNode resolveMember(QueryNode instance, String memberName, Token node) {
    Token arg = node.firstChild();
    if (arg != null && arg.getType() != 15) {  // a closing ')' of "(name)" is no argument list
      return buildMemberAccess(node, instance, memberName, arg);
    }
    else {
      return resolveField(node, instance, node, memberName);
    }
  }

  /**
   * Builds a sub-query for a binary operator node.
   */
  QueryNode buildOperator(Token token, int operator) {
    Token left = token.firstChild();
    QueryNode expr = build(left);
    Token right = left.next();
    // A missing right operand, or a separator token (type 15) in its place, compares against a
    // null literal.
    if ((right == null) || (right.getType() == 15)) {
      expr.setNext(new LiteralNode2(session, token, null, Object.class));
    }
    else {
      expr.setNext(build(right));
    }
    return ComparisonExpression.createComparison(token, operator, expr);
  }

  /**
   * Builds a conjunction of two comparisons, the second one on an alias
   * of the first operand.
   */
  QueryNode buildAssign(Token token) {
    Token var = token.firstChild();
    // The second child must itself have a child holding the alias. The third operand follows the
    // alias.
    Token alias = var.next().firstChild();
    Token arg3 = alias.next();
    QueryNode leftEqExpr = build(var);
    leftEqExpr.setNext(build(alias));
    // The second comparison reads the same left operand through an alias, so the two comparisons
    // share one evaluated value.
    QueryNode rightEqExpr = new AliasNode(var, leftEqExpr);
    rightEqExpr.setNext(build(arg3));

    if (leftEqExpr instanceof NavRef) {
      ((NavRef)leftEqExpr).getNavigation().increment();
    }
    // The result is (var op28 alias) AND (var op26 arg3).
    QueryNode eqOp1 = ComparisonExpression.createComparison(token, 28, leftEqExpr);
    eqOp1.setNext(ComparisonExpression.createComparison(token, 26, rightEqExpr));
    return new AndNode(token, eqOp1);
  }

  /**
   * Builds a like function node from a sequence of operands.
   */
  QueryNode buildContains(Token token) {
    QueryNode arg1 = buildSequence(token.firstChild());
    return new StringFunction.LikeFunction(token, arg1);
  }

  /**
   * Builds a chain of operands of the same operator (e.g. 'or' / 'and').
   */
  QueryNode buildChain(Token node1, int operator, QueryNode predicate) {
    QueryNode vg, vd;
    // A left-nested chain such as ((a or b) or c) is flattened. Each operand is linked to the
    // operand built before it through setNext, and the last one built is returned.
    if (node1.getType() == operator) {
      Token intermediate = node1.firstChild();
      vg = buildChain(intermediate, operator, predicate);
      vd = buildChain(intermediate.next(), operator, vg);
    }
    else {
      vg = build(node1);
      vg.setNext(predicate);
      vd = vg;
    }
    return vd;
  }

  /**
   * Builds a negation, using the negated operator when there is one.
   */
  QueryNode buildNegation(Token node) {
    Token next = node.firstChild();
    int operator = ComparisonExpression.negateOperator(next.getType());
    // The negated operator is used directly unless it is 23 or 24 or there is none. Those cases
    // build the operand and wrap it in a negation.
    if ((operator >= 0) && (operator != 23) && (operator != 24)) {
      return buildOperator(next, operator);
    }
    QueryNode expr = build(next);
    // A double negation cancels, and the inner operand is returned.
    if (expr instanceof NotNode) {
      return ((NotNode)expr).getFirstOperand();
    }
    return new NotNode(node, expr);
  }

  /**
   * Builds a collection node from one or two operands.
   */
  QueryNode buildArray(Token node) {
    Token firstNode = node.firstChild();
    QueryNode expr = build(firstNode);
    Token secondNode = firstNode.next();
    if (secondNode != null) {
      QueryNode indexExpr = build(secondNode);
      expr.setNext(indexExpr);
    }
    return CollectionNode.create(node, expr);
  }

  /**
   * Builds a sub-query for a "typeof" operator.
   */
  QueryNode buildTypeOf(Token node) {
    Token target = node.firstChild();
    InternalException.check(target.getType() == 14);
    Token src = target.firstChild();
    return TypeCheckNode.newClassNode(node, build(src));
  }

  /**
   * Builds a sub-query for a cast: token 59, "(Type)" with the type name as text and the operand
   * as child.
   */
  QueryNode buildInstanceOf(Token node) {
    Token src = node.firstChild();
    String typeName = node.getText();
    Class c2 = typeResolver.resolveClass(typeName, null);
    return TypeCheckNode.newCastNode(node, build(src), c2);
  }

  /**
   * Builds a sub-query for an "instanceof" operator: token 170 with the operand and the type.
   */
  QueryNode buildCastTo(Token node) {
    Token src = node.firstChild();
    Token c2 = src.next();
    Class c3 = typeResolver.resolveClass(c2.getQualifiedName(), null);
    return TypeCheckNode.newInstanceOfNode(node, build(src), c3);
  }

  /**
   * Builds a sub-query like "Class.field|method()".
   */
  QueryNode buildStaticRef(Token token) {
    Token className = token.firstChild();
    Token memberField = className.next();
    String memberName = memberField.getText();
    try {
      // This lookup's result is discarded and its UserException is swallowed.
      if (className.getType() == 6) {
        className.getQualifiedName();
      }
      else {
        className.getText();
      }
    }
    catch (UserException e) {
    }
    Token memberName2 = memberField.next();
    // When arguments follow, the token is first treated as a call on an instance of the left side.
    // If that fails, it is treated as a static call on the named class, and the first error is
    // kept when that also fails.
    if ((memberName2 != null) && (memberName2.getType() != 15)) {
      try {
        return buildMemberAccess(token, build(className), memberName, memberName2);
      }
      catch (RuntimeException e) {
        try {
          QueryNode arg = buildArgs(memberName2);
          String typeName = className.getQualifiedName();
          // JDOHelper is matched by its simple name without going through the type resolver.
          Class type = "JDOHelper".equals(typeName) ? JDOHelper.class : typeResolver.resolveClass(typeName, null);
          return callBuilder.buildCall(token, type, null, memberName, arg);
        }
        catch (UserException e2) {
          throw e;
        }
      }
    }
    try {
      return resolveField(token, build(className), memberField, memberName);
    }
    catch (RuntimeException e) {
      Class type;
      try {
        String typeName = className.getQualifiedName();
        type = typeResolver.resolveClass(typeName, null);
      }
      catch (Exception e2) {
        throw e;
      }

      try {
        QueryNode qe = findPersistentField(type, memberName, token);
        if (qe != null) {
          return qe;
        }
        Field field = type.getField(memberName);
        field.setAccessible(true);
        if ((field.getModifiers() & Modifier.STATIC) != 0) {
          return new LiteralNode2(session, token, field.get(null), field.getType());
        }
      }
      catch (NoSuchFieldException e2) {
      }
      catch (Exception e2) {
        throw e; // report the original error instead
      }

      throw memberField.error(Messages.FIELD_NOT_FOUND.create(memberName, type.getName()));
    }
  }

  QueryNode buildMemberAccess(Token token, QueryNode instance, String memberName, Token memberField) {
    // contains() with one argument on a constant navigation node becomes a join with the
    // collection's element variable. This applies only when the symbol table supplies that element
    // variable.
    if (("contains".equals(memberName))
        && (instance instanceof ConstantNode)) {
      CollectionVariable collection = ((ConstantNode)instance).getCollectionVariable();
      Token args = memberField.firstChild();
      Token arg2 = args.next();
      if ((collection != null) && ((arg2 == null) || (arg2.getType() == 15))) {
        VAR element = symbols.resolveName(collection, args);
        if (element != null) {
          return new JoinNode(null, false, instance, bindRow(element, null));
        }
      }
    }
    QueryNode arg = buildArgs(memberField);
    return callBuilder.buildCall(token, null, instance, memberName, arg);
  }

  /**
   * Builds a list of arguments. Returns the first node, linked to the others.
   */
  QueryNode buildArgs(Token listNode) {
    InternalException.check(listNode.getType() == 14);

    Token item = listNode.firstChild(); // first in list
    // An empty list, or one that starts with a separator, yields null. Separators (type 15)
    // between items are skipped.
    if ((item == null) || (item.getType() == 15)) {
      return null;
    }
    QueryNode filter = build(item);
    QueryNode fv = filter; // last in list
    // following nodes
    while ((item = item.next()) != null) {
      if (item.getType() == 15) {
        continue;
      }
      QueryNode next = build(item);
      fv.setNext(next);
      fv = next;
    }
    return filter;
  }

  /******************************************************
   *                   Field Resolution                 *
   ******************************************************/

  /**
   * Builds a sub-query for a member of an instance.
   */
  QueryNode resolveField(Token parent, QueryNode instance, Token child, String fieldName) {
    OType type = instance.getRegister().getType();
    if (type == null) {
      throw Messages.INVALID_NAVIGATION.create("unknown type", fieldName);
    }
    OType targetType = type.getTargetType();
    // In mode 2 a container type cannot be navigated. Only entity target types have members.
    if (((type instanceof ContainerType) && (mode == 2)) || !(targetType instanceof EntityType et)) {
      throw Messages.INVALID_NAVIGATION.create(type.getName(), fieldName);
    }
    EntityMembers ms = et.getMembers();
    if (ms == null) {
      throw child.error(Messages.FIELD_NOT_FOUND.create(fieldName, type.getName()));
    }
    ObjectMember foridx = ms.getMemberByName(fieldName);
    if (foridx != null) {
      final FieldDef field = foridx.getMemberDef();
      final boolean inaccessible = !field.isPersistent();
      if (inaccessible) {
        String typeName = type.getName();
        throw child.error(Messages.FIELD_NOT_ACCESSIBLE.create(fieldName, typeName));
      }

      // An element of an embedded collection gets its own variable, named after the field and
      // joined back to the owner through the inverse member. The join is registered on the
      // context.
      if (foridx.getType().isMulti() && foridx.getValueType().isEmbeddable()) { // collection of embedded instances
        EntityType elementType = (EntityType)foridx.getValueType();
        VAR scope = symbols.createVariable(elementType.getSysType(), null);
        scope.setName(field.getName());
        VariableNode expr = new VariableNode(session, scope, child);
        if (instance instanceof VariableNode) {
          scope.setParent(((VariableNode)instance).getVariable());
        }
        QueryNode vf = bindRow((CollectionVariable)scope.navigate(elementType.getMembers().getMemberByName(field.getInverseName())), child);
        JoinNode fja = new JoinNode(null, symbols.resolving, vf, instance);
        context.addJoin(fja);
        return expr;
      }
      else {
        QueryNode instanceNoAlias = (instance instanceof AliasNode) ? ((AliasNode)instance).getTarget() : instance;

        if (instanceNoAlias instanceof LiteralNode) {

          // A relation found through an alias is wrapped in an aggregate reference and registered
          // on the context. A direct instance returns the relation node itself.
          QueryNode vf1 = resolveRelation(parent, child, instanceNoAlias, type, foridx);

          if (vf1 != null) {
            if (instanceNoAlias == instance) {
              return vf1;
            }
            AggregateNode.Ranked op = new AggregateNode.Ranked(child, vf1);
            context.addAggregate(op);
            return op;
          }
        }
        return new FieldExpression(parent, instance, fieldName);
      }
    }

    // Not a known member - try reflection.
    try {
      Class javaType = type.getSysType();
      QueryNode qe = findPersistentField(javaType, fieldName, parent);
      if (qe != null) {
        return qe;
      }
      Field field = javaType.getField(fieldName);
      field.setAccessible(true);
      int mod = field.getModifiers();
      // Static fields become constants, but only when they are final. Non-static public fields
      // fall through to the not-found error.
      if ((mod & Modifier.STATIC) != 0) {
        if ((mod & Modifier.FINAL) == 0) {
          throw parent.error(Messages.NON_FINAL_STATIC_FIELD.create(fieldName, type.getName()));
        }
        return new LiteralNode2(session, parent, field.get(null), field.getType());
      }
    }
    catch (Exception e) {
      // Ignore and throw below.
    }
    throw child.error(Messages.FIELD_NOT_FOUND.create(fieldName, type.getName()));
  }

  /**
   * Returns a literal node for a named field definition of a persistable type.
   *
   * @param type The type class
   * @param fieldName The field's name
   * @param parent The context parent node
   * @return The QueryNode or null if not found
   */
  QueryNode findPersistentField(Class type, String fieldName, Token parent) throws ReflectiveOperationException {
    final OType et = typeResolver.getType(type);
    // Only persistable types are searched. The first field definition with the given name wins.
    if (et.isPersistable()) {
      for (FieldDef field : ((EntityType)et).getDefinition().getConstants()) {
        if (fieldName.equals(field.getName())) {
          // The definition holds no value: it is read from the static field
          Field f = type.getDeclaredField(fieldName);
          f.setAccessible(true);
          return new LiteralNode2(session, parent, f.get(null), f.getType());
        }
      }
    }
    return null;
  }

  /**
   * Builds a node for a navigation from an instance through a member,
   * or returns null.
   */
  QueryNode resolveRelation(Token parent, Token child, QueryNode instance, OType type, ObjectMember foridx) {
    if (instance instanceof VariableNode) {
      VAR entity = ((VariableNode)instance).getVariable();
      NAV relation = entity.navigate(foridx);
      if (relation != null) {
        QueryNode op = bindRow(relation, child);
        return op;
      }
    }
    if (instance instanceof EmbeddedNode && type.isEmbeddable()) {
      EmbeddedNode cx = (EmbeddedNode)instance;
      EmbeddedField vf = cx.getEmbeddedField().getEmbeddedField(cx, foridx);
      if (vf != null) {
        QueryNode op = bindRow(vf, child);
        return op;
      }
    }
    else if (instance instanceof ConstantNode) {
      VAR entity = bindNavigationVariable(instance);
      NAV navigation = entity.navigate(foridx);
      if (navigation != null) {
        QueryNode op = bindRow(navigation, child);
        return op;
      }
    }
    return null;
  }

  /**
   * Returns the variable of a navigation node, declaring it (and its join)
   * on first use.
   *
   * @param instance The navigation node
   * @return The variable of the navigation
   */
  VAR bindNavigationVariable(QueryNode instance) {
    NAV navigation = ((NavRef)instance).getNavigation();
    VAR declaration = navigation.getTarget();
    // The navigation variable is created once and stored on the navigation, so later navigations
    // reuse it together with its single join.
    if (declaration == null) {
      final OType type = navigation.getType();
      declaration = symbols.createVariable(type.getTargetType().getSysType(), navigation);
      navigation.setTarget(declaration);
      MSG oldErrors = errors;
      // Errors are cleared while the join is built so that bindRow accepts the new variable. The
      // finally block restores them even if building fails.
      errors = null;
      try {
        QueryNode op = bindRow(declaration, null);

        QueryNode join;
        // Embedded fields are tied to their source by comparison 21 rather than by a join.
        if (navigation instanceof EmbeddedField) {
          op.setNext(instance);
          join = ComparisonExpression.createComparison(null, 21, op);
        }
        else {
          join = new JoinNode(null, symbols.isFetching(), instance, op);
        }
        context.addJoin(join);
      }
      finally {
        errors = oldErrors;
      }
    }
    return declaration;
  }

  /**
   * Builds an aggregate function sub-query, e.g. "sum(arguments)".
   */
  QueryNode buildAggregate(Token token) {
    MSG errors = this.errors;
    // Aggregates are allowed only where an error context is set. Nested aggregates are rejected
    // because the context is cleared while the argument is built.
    if (errors == null) {
      String fn = token.getText();
      throw token.error(Messages.AGGREGATE_NOT_ALLOWED.create(fn));
    }
    this.errors = null;
    Token node = token.firstChild(); // arguments
    InternalException.check(node.getType() == 14);

    node = node.firstChild();
    boolean distinct;
    if (node.getType() == 94) { // distinct keyword
      node = node.next(); // expression
      distinct = true;
    }
    else {
      distinct = false; // no distinct keyword
    }
    QueryNode arg;
    try {
      arg = build(node);
    }
    finally {
      this.errors = errors;
    }
    AggregateNode qf = AggregateNode.create(token, distinct, arg);

    context.addAggregate(qf);
    // The aggregate is cached by its token so that a repeated occurrence becomes an alias of this
    // node.
    cacheNode(token, qf);
    return qf;
  }

  /**
   * Builds a count node for an operand.
   */
  QueryNode buildCount(Token f) {
    QueryNode arg = build(f.firstChild());
    return new ColumnNode.CountNode(f, arg, false);
  }

  /**
   * Builds a comparison or a collection path node from an operand and an
   * optional second operand.
   */
  QueryNode buildCollectionRef(Token f) {
    Token left = f.firstChild();
    QueryNode root = build(left);

    Token next = left.next();
    // A missing second operand compares against a null literal. The filter is placed before the
    // root in the linked operands.
    QueryNode filter = (next != null) ? build(next) : new LiteralNode2(session, f, null, Object.class);
    filter.setNext(root);
    OType t = filter.getRegister().getType();
    // A known non-collection type becomes comparison 22; otherwise a column path node is built.
    if ((t != null) && !t.isCollection()) {
      return ComparisonExpression.createComparison(f, 22, filter);
    }
    return new ColumnNode.ColumnPathNode(f, filter);
  }

  /**
   * Builds a list node, or returns the single node of a one element list.
   */
  QueryNode buildTruth(Token t) {
    QueryNode expr = buildArgs(t);
    // A list with no usable items leaves expr null, which is not handled here.
    if (expr.getNext() == null) {
      return expr;
    }
    return new ColumnNode.ListNode(t, expr);
  }

  /**
   * Builds the nodes of a token and its right siblings, linking each
   * node to the previous one. Returns the first node.
   */
  QueryNode buildSequence(Token node) {
    QueryNode v0 = build(node);
    QueryNode vg = v0;
    // Loop over sequence and append at end
    while (((node = node.next()) != null) && (node.getType() != 15)) {
      // A token of type 99 is unwrapped to its first child before it is built.
      Token item = node;
      if (node.getType() == 99) {
        item = node.firstChild();
      }
      QueryNode vd = build(item);
      vg.setNext(vd);
      vg = vd;
    }
    return v0;
  }
}
