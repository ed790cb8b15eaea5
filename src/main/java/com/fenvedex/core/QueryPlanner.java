/*
 * Builds the execution plan of a compiled query from its definition and compile state. buildPlan
 * either returns one plan over a local register of the first variable, or asks WhereBuilder for
 * candidate plans from the where clause. selectPlan then passes the candidates through the
 * wrapping steps in a fixed order: equality filters, entity fetches, grouping, distinct and
 * sorting. It then initializes them, optionally logs them, and picks one by batch size and hint.
 * On the non-local path, aggregate read plans are then merged around the chosen plan. prepare sets
 * level 1 and initializes a plan with the target registers and bound variables.
 */
package com.fenvedex.core;

import com.fenvedex.spi.OType;

/**
 * Part of the query execution core.
 */
public final class QueryPlanner {

  final QueryDefinition queryDescriptor;
  final CompileState queryConfig;
  final QueryProgram session;

  QueryPlanner(QueryDefinition queryDescriptor, CompileState queryConfig, QueryProgram session) {
    this.queryDescriptor = queryDescriptor;
    this.queryConfig = queryConfig;
    this.session = session;
  }

  /**
   * Builds the execution plan of the query.
   */
  QueryPlan buildPlan() {
    QueryPlan preferred;
    // On this path the local plan is returned at once, so wrapFetches never runs and aggregate
    // read plans are not merged in.
    if (queryDescriptor.allowNonLocal) {
      return buildLocalPlan();
    }
    else {
      // An empty result builds no candidates; preferred stays null, and wrapFetches can still
      // build a plan from aggregate reads alone or return null.
      if (queryConfig.isEmptyResult()) {
        preferred = null;
      }
      else {
        ClauseNode wheres = queryConfig.whereClause;
        QueryNode node = (wheres == null) ? null : wheres.getFirstOperand(); // skip clause header
        WhereBuilder generator = new WhereBuilder(node, queryConfig, session);
        QueryPlan[] preferredCandidates = generator.buildPlans();
        preferred = selectPlan(preferredCandidates);
      }
    }
    preferred = wrapFetches(preferred);
    return preferred;
  }

  /**
   * Builds an execution plan over a local register of the first variable.
   */
  QueryPlan buildLocalPlan() {
    RegisterField registers = new RegisterField(session, "local");
    session.addRegister(registers);

    VAR[] variables = session.getVariables();
    // Requires at least one declared variable, since index 0 is read without a length check.
    VAR firstVar = variables[0];

    QueryPlan basePlan = new BasePlan(session, firstVar, null, registers);

    // Apply the where condition to the base plan, if any
    if (queryConfig.whereClause != null) {
      basePlan = QueryPlanGenerator.applyNode(basePlan, firstVar, queryConfig.whereClause.getFirstOperand());
    }

    QueryPlan[] candidates = {basePlan}; // single plan
    return selectPlan(candidates);
  }

  /**
   * Completes the candidate plans and selects the preferred one.
   */
  QueryPlan selectPlan(QueryPlan[] candidates) {
    // With no candidates, null comes back before any wrapping step runs.
    if (candidates.length == 0) {
      return null;
    }

    // Each step below replaces array entries with wrappers around the current entries, so the
    // order fixes the nesting: sort plans end up outermost, equality plans innermost.
    applyFilters(candidates);

    wrapFetchPlans(candidates);

    wrapExists(candidates);

    wrapSort(candidates);

    wrapProjections(candidates);

    // Write plans to log, if required
    if (queryConfig.logger.isLoggable(200)) {
      // initPlans runs here for the log and again below, whether or not logging is enabled.
      ObjectHelper.initPlans(candidates);

      LogNode root = new LogNode("finalPlans");
      for (QueryPlan plan : candidates) {
        LogNode leaf = plan.toLog(true);
        root.appendChild(leaf);
      }
      queryConfig.logger.log(root);
    }

    ObjectHelper.initPlans(candidates);

    int index = 0;

    // batchSize works as a 1-based plan number: with batchSize 3 and 5 candidates the index
    // becomes 2, while a batchSize above the candidate count leaves the index at 0.
    if ((queryDescriptor.batchSize > 0) && (queryDescriptor.batchSize <= candidates.length)) {
      index = queryDescriptor.batchSize - 1;
    }

    // The hint search starts at the batch index and stops at the first plan whose log text
    // contains the hint; with no match, the batch index stands.
    if (queryDescriptor.hint != null) {
      // find a plan that contains the hint text
      for (int k = index; k < candidates.length; k++) {
        LogNode logNode = candidates[k].toLog(true);
        String nodeText = logNode.toString();
        if (nodeText.contains(queryDescriptor.hint)) {
          index = k; // found
          break;
        }
      }
    }
    QueryPlan plan = candidates[index];
    // The description is 1-based, e.g. index 2 of 5 gives "Query plan 3/5".
    plan.setDescription("Query plan " + (index + 1) + "/" + candidates.length);
    return plan;
  }

  /**
   * Wraps each plan with an equality plan for every variable
   * that the plan does not cover.
   *
   * @param candidates
   */
  void applyFilters(QueryPlan[] candidates) {
    int index = candidates.length;
    while (index-- > 0) {
      QueryPlan candidate = candidates[index];
      // The bound set is read once from the original candidate, so each variable it does not cover
      // adds one more EqualityPlan layer around the current entry.
      BitArray filters = candidate.getBoundVars();
      for (VAR var : session.getVariables()) {
        // Dependencies already bound by the query are dropped first: dependencies {a, b} with b
        // bound leave {a}, which the plan must bind itself.
        BitArray without = var.getDependencies().toBitSet();
        without.removeAll(queryConfig.boundVars);
        if (!filters.containsAll(without)) {
          EqualityPlan ep = new EqualityPlan(candidates[index], var);
          candidates[index] = ep;
        }
      }
    }
  }

  /**
   * Handles a group by.
   */
  void wrapExists(QueryPlan[] plans) {
    // Only a non-null aggregateList triggers grouping; then every plan is wrapped with the group
    // and having clauses.
    ObjectList having = queryConfig.aggregateList;
    if (having != null) {
      int index = plans.length;
      while (index-- > 0) {
        plans[index] = new GroupPlan(plans[index], queryConfig.groupClause, queryConfig.havingClause, having);
      }
    }
  }

  /**
   * Wraps plans that do not cover all the entity registers with a fetch plan.
   */
  void wrapFetchPlans(QueryPlan[] candidates) {
    if (queryDescriptor.nativeQuery || queryDescriptor.forUpdate) {
      return;
    }

    ObjectList objects = new ObjectList<>(4);
    // Only registers whose type is known and is an entity are candidates for fetching.
    for (Object rObject : queryConfig.registers.toArray(new Object[queryConfig.registers.size()])) {
      RegisterField r = (RegisterField)rObject;
      OType type = r.getType();
      if ((type != null) && type.isEntity()) {
        objects.add(r);
      }
    }
    int objectCount = objects.size();
    if (objectCount == 0) {
      return;
    }

    RegisterField[] mainObjects = new RegisterField[objectCount];
    objects.toArray(mainObjects);

    int i = candidates.length;
    while (i-- > 0) {
      QueryPlan candidate = candidates[i];

      // The same list is reused: it is cleared and refilled with the entity registers this
      // candidate lacks.
      objects.clear();
      for (RegisterField extraObject : mainObjects) {
        if (!candidate.hasRegister(extraObject)) {
          objects.add(extraObject);
        }
      }
      if (!objects.isEmpty()) {
        RegisterField[] extraObjects2 = new RegisterField[objects.size()];
        objects.toArray(extraObjects2);
        candidates[i] = new FetchPlan3(candidate, extraObjects2);
      }
    }
  }

  /**
   * Handles a distinct operation, if any.
   */
  void wrapSort(QueryPlan[] candidates) {
    ObjectList distinct = queryConfig.nonLocalList;
    if (distinct == null) {
      return;
    }

    ClauseNode header = queryConfig.selectClause;

    // When shared plans are allowed (non-local query, GROUP BY, or a select collector), every plan
    // gets a DistinctPlan; otherwise only plans whose requiresDistinct is true for the selected
    // entity variables.
    boolean allowsSharedPlans =
        queryDescriptor.allowNonLocal
            || (queryConfig.groupClause != null) // GROUP BY
            || (header.getCollector() != null);
    if (allowsSharedPlans) {
      int i = candidates.length;
      while (i-- > 0) {
        candidates[i] = new DistinctPlan(candidates[i], header, null, distinct);
      }
    }
    else {
      // Collect the entity variables of the selected expressions.
      VariableSet vrs = new VariableSet(session, false);
      QueryNode vf = header.getFirstOperand();
      while (vf != null) {
        // The next link is taken before unwrapping the alias, so the walk follows the select list
        // rather than the alias target's links.
        QueryNode next = vf.getNext();
        if (vf instanceof AliasNode) {
          vf = ((AliasNode)vf).getTarget();
        }
        if (vf instanceof VariableNode) {
          VAR source = ((VariableNode)vf).getVariable();
          if (source.getType().isEntity()) {
            vrs.add(source);
          }
        }
        vf = next;
      }

      int i = candidates.length;
      while (i-- > 0) {
        QueryPlan candidate = candidates[i];
        if (candidate.requiresDistinct(vrs)) {
          candidates[i] = new DistinctPlan(candidate, header, null, distinct);
        }
      }
    }
  }

  /**
   * Wraps plans that are not already sorted by the order expressions
   * with a sort plan.
   */
  void wrapProjections(QueryPlan[] candidates) {
    ClauseNode header = queryConfig.orderClause;
    if (header == null) {
      return;
    }

    int sortCount = header.getOperandRank();
    QueryNode[] sorts = new QueryNode[sortCount];
    RegisterField[] regs = new RegisterField[sortCount];
    boolean[] reversals = new boolean[sortCount];

    QueryNode ss0 = header.getFirstOperand();
    int i = 0;
    while (ss0 != null) {
      QueryNode next = ss0.getNext();
      // A DistinctNode in the order list marks a reversed key; the wrappers are peeled in the
      // order DistinctNode, AliasNode, Ranked to reach the node whose register is sorted on.
      if (ss0 instanceof DistinctNode) {
        reversals[i] = true;
        ss0 = ((DistinctNode)ss0).getFirstOperand();
      }
      if (ss0 instanceof AliasNode) {
        ss0 = ((AliasNode)ss0).getTarget();
      }
      if (ss0 instanceof AggregateNode.Ranked) {
        ss0 = ((AggregateNode.Ranked)ss0).getFirstOperand();
      }
      sorts[i] = ss0;
      regs[i] = ss0.getRegister();
      ss0 = next;
      i++;
    }
    ClockRef clockRef = CompositeListener.combine(queryConfig.clockRef, header.getCollector());
    ResultMapping mapping = new ResultMapping(regs);
    mapping.setAliases(queryConfig.finalPlan);
    i = candidates.length;
    while (i-- > 0) {
      QueryPlan candidate = candidates[i];
      // Only a plan that already yields all keys in order is marked sorted: with 2 keys and a
      // sorted count of 1, a SortPlan is added.
      if (candidate.getSortedCount(sorts, reversals, 0, queryConfig.hints) != sortCount) {
        candidates[i] = new SortPlan(candidate, regs, reversals, mapping, clockRef);
      }
      else { // Already sorted.
        candidates[i].markSorted();
      }
    }
  }

  /**
   * Merges a read plan of every aggregate into the plan.
   */
  QueryPlan wrapFetches(QueryPlan basePlan) {
    ObjectList afterFetches = queryConfig.predicateList;
    if (afterFetches != null) {
      int count = afterFetches.size();
      // Aggregates are taken from last to first, each merged in front of the current plan:
      // aggregates A0, A1 and base P give Merge(A0, Merge(A1, P)).
      while (count-- > 0) {
        AggregateNode aggregate = (AggregateNode)afterFetches.get(count);
        ReadPlan fap = new ReadPlan(session, aggregate);
        if (basePlan == null) {
          basePlan = fap;
        }
        else {
          basePlan = new MergePlan(fap, basePlan, false, VariableSet.EMPTY, new BitArray());
        }
      }
    }
    return basePlan;
  }

  /**
   * Prepares a selected plan.
   */
  void prepare(QueryPlan plan) {
    // The clock reference is cleared only when the root plan is a SortPlan or a DistinctPlan.
    if ((plan instanceof SortPlan) || (plan instanceof DistinctPlan)) {
      queryConfig.clockRef = null;
    }
    plan.setLevel(1);
    plan.init(queryConfig.targets, queryConfig.boundVars);
  }
}
