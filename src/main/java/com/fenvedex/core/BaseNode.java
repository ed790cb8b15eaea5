package com.fenvedex.core;

/**
 Intermediate abstract base node that supports recursive evaluation of operands. */

public abstract class BaseNode extends QueryNode {

    /**
     * Operands form a singly linked list through next. operandChain is a separate list through
     * nextInChain that resolve() and getSelectivity() walk.
     */
    Class resultClass;              // Class of expression result values
    QueryNode firstOperand;
    QueryNode operandChain;


    BaseNode(QueryProgram prg, Token tkn) {
        super(prg, tkn);
        resultRegister = new REG(program, toString());
    }

    BaseNode(Token tkn, QueryNode operand) {
        super(operand.program, tkn);
        firstOperand = operand;
        resultRegister = new REG(program, null);
    }

    @Override
    public void compile(){
        // Operands are compiled first, because the summaries combined below are read from their
        // compiled state.
        super.compile();

        // Run compile() on all operands
        for(QueryNode operand = firstOperand;operand!=null;operand=operand.next)
            operand.compile();
        operandChain = firstOperand;
        // The evaluation chain starts at the first operand's nextInChain when that operand has no
        // ClockRef.
        if (operandChain!=null && operandChain.asClock()==null)
            operandChain = operandChain.nextInChain;

        // Combine operand summary information
        navigations = new BIT();
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next) {
            // Update relative expression metrics
            usedVariables.addAll(operand.usedVariables);
            relatedVariables.addAll(operand.relatedVariables);
            // Build combined navigation array
            BIT nav = operand.navigations;
            if (nav != null)
                navigations.or(operand.navigations);
        }

        // Determine which variables are used by this node based on the operands
        final VAR[] variables = program.getVariables();
        // Counts down from the last variable. A used variable keeps only the navigation bits for
        // its own index; an unused one gets an empty BIT.
        int i = variables.length;
        while(i-->0){
            if (usedVariables.contains(variables[i])) {
                BIT bits = navigations.copy();
                bits.retain(variables[i].getIndex());
                variableNavigations[i] = bits;
            }
            else
                variableNavigations[i] = new BIT();
        }

        // Update the register name
        resultRegister.setName(toString());
    }

    /**
     * Returns the union of all operands' rules. The navigation set is passed unchanged to each
     * operand.
     */
    @Override
    public VarRules prepare(BIT navigation){
        // Collect the rules of all operands
        VarRules vrs = new VarRules(program,false);
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next)
            vrs.addAll(operand.prepare(navigation));
        return vrs;
    }

    /**
     * A replaced operand takes the old one's place in the next list, keeping its successor. The
     * old node is removed only from the evaluation chain.
     */
    @Override
    public QueryNode optimize(VAR rootVar){
        // Optimize operands
        QueryNode prevOperand=null,newOperand;
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next) {
            newOperand = operand.optimize(rootVar);
            if (newOperand != operand) {
                if(prevOperand!=null) prevOperand.next = newOperand;
                else firstOperand = newOperand;
                newOperand.next = operand.next;
                unlinkOperand(operand);
            }
            prevOperand = newOperand;
        }
        return this;
    }

    /**
     * Returns the constant's collection variable only when it has path length 1, its root is
     * rootVar, and fieldNode is local to rootVar; otherwise returns null.
     */
    static CollectionVariable extractCondition(VAR rootVar, QueryNode constNode,
                                               QueryNode fieldNode) {
        // Extract the values out of the constant operand
        if(!(constNode instanceof ConstantNode)) return null;
        ConstantNode constant = (ConstantNode)constNode;

        CollectionVariable cv = constant.getCollectionVariable();
        // Check if root var is matches var and field is local
        if(cv.getPathLength() != 1 || cv.getRootVariable() != rootVar)
            return null;
        else if (!fieldNode.isLocalTo(rootVar)) {
            return null;
        }

        return cv;
    }

    /**
     * Remove an obsolete operand from the operands chain
     */
    void unlinkOperand(QueryNode delOperand) {
        // Does nothing when delOperand is not in the chain.
        if(operandChain == delOperand) {
            operandChain = operandChain.nextInChain;
            return;
        }
        QueryNode prevOperand = operandChain;
        while(prevOperand != null) {
            if(prevOperand.nextInChain == delOperand) {
                prevOperand.nextInChain = delOperand.nextInChain;
                return;
            }
            prevOperand = prevOperand.nextInChain;
        }
    }


    //
    // OPERANDS & OPERATORS
    //

    // Return the type of the result value stored in registers
    @Override
    public final Class getResultType() {
        return resultClass;
    }

    // Get the first operand
    public final QueryNode getFirstOperand(){
        return firstOperand;
    }

    /**
     * Counts firstOperand and its successors, so at least one operand is required.
     */
    public final int getOperandRank(){
        return firstOperand.getChainLength();
    }

    // Checks if any operand uses the specified root variable
    @Override
    public boolean matchesAny(VAR rootVar, VarRules rules, VarRules rules2) {
        for(QueryNode operand = firstOperand;operand!=null;operand = operand.next)
            if(operand.matchesAny(rootVar, rules, rules2))
                return true;
        return false;
    }

    /**
     * Both bounds are inclusive: checkRank(1, 2) accepts 1 or 2 operands and returns the count.
     */
    final int checkRank(int min, int max) {
        // Check the operands count
        int o = getOperandRank();
        if(o >= min && o <= max) return o;
        // Throw an exception
        throw token.error(Messages.INVALID_OPERAND_COUNT.create(token.getText()));
    }

    final void requireAny(QueryNode operand) {
        if(operand.isAnyType()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireNumeric(QueryNode operand) {
        if(operand.isNumeric()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireBoolean(QueryNode operand) {
        if(operand.isBoolean()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireText(QueryNode operand) {
        if(operand.isText()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireDate(QueryNode operand){
        if(operand.isDate()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireClass(QueryNode operand, Class cls){
        if(operand.isOfType(cls)) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireCollection(QueryNode operand){
        if(operand.isCollection()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireNullable(QueryNode operand){
        if(operand.acceptsNull()) return;
        // Throw an exception
        throw typeError(operand);
    }

    /**
     * The message names the operand's result type and this node's token text.
     */
    UserException typeError(QueryNode operand){
        MSG msg = Messages.INVALID_OPERAND_TYPE;
        if(token.getNextToken().getType() == 14) msg = Messages.OPERAND_TYPE_MISMATCH;
        return operand.token.error(msg.create(operand.getResultType().getName(), token.getText()));
    }
    final void requireAllOperands(){
        for(QueryNode operand = firstOperand; operand!=null;operand=operand.next)
            requireAny(operand);
    }

    /**
     * Multiplies only chained operands, e.g. own 0.5 with operands 0.2 and 0.5 gives 0.05.
     */
    @Override
    public double getSelectivity(){
        // Multiply all operands selectivity's with this
        double yy = super.getSelectivity();
        for(QueryNode operand=operandChain; operand!=null; operand=operand.nextInChain)
            yy *= operand.getSelectivity();
        return yy;
    }


    //
    // EXECUTION BY STATE MACHINE
    //

    @Override
    public void resolve() {
        // Supports one to three operands. A fourth trips the assertion. Any null register goes to
        // the matching onNull callback instead of evaluate.
        try {
            // Resolve all chained operands
            for(QueryNode operand = operandChain; operand != null; operand =operand.nextInChain)
                operand.resolve();
            // Read first operand and run the appropriate callback method
            final QueryNode args = firstOperand;
            REG r1 = args.getRegister();
            QueryNode args2 = args.next;
            if(args2 == null) {
                // Check for null value
                if (r1.isNull()) onNullOperands();
                else evaluateUnary(r1);
            // Read second operand and run the appropriate callback method
            } else {
                REG r2 = args2.getRegister();
                QueryNode args3 = args2.next;
                if(args3 == null) {
                    // Check for null values
                    if (r1.isNull() || r2.isNull()) onNullPair(r1, r2);
                    else evaluateBinary(r1, r2);
                // Read third operand and run the appropriate callback method
                } else {
                    REG r3 = args3.getRegister();
                    InternalException.check(args3.next == null);
                    // Check for null values
                    if (r1.isNull() || r2.isNull() || r3.isNull()) onNullTriple(r1, r2, r3);
                    else evaluateTernary(r1, r2, r3);
                }
            }
        }
        catch(NullPointerException npe) {
            // An operand evaluated to null
            setNullResult();
        }
    }

    /**
     * A subclass must override the evaluate method for each operand count it accepts. The defaults
     * throw.
     */
    protected void evaluateUnary(REG r) { throw new InternalException(); }
    protected void evaluateBinary(REG r1,REG r2) { throw new InternalException(); }
    protected void evaluateTernary(REG r1,REG r2,REG r3) { throw new InternalException(); }

    /**
     * Default: any null operand makes the whole result null. Override to give null a meaning.
     */
    protected void onNullOperands(){
        // Evaluates to null
        setNullResult();
    }

    protected void onNullPair(REG r1,REG r2) {
        // Evaluates to null
        setNullResult();
    }

    protected void onNullTriple(REG r1,REG r2,REG r3) {
        // Evaluates to null
        setNullResult();
    }


    //
    // TEMP OPERAND TREE MAINTENANCE
    //

    @Override
    public ClockRef asClock(){
        return this;
    }

    @Override
    public void close(){
        for(QueryNode operand = firstOperand;operand!=null;operand = operand.next)
            operand.close();
        super.close();
    }

    //
    // DEBUG LOGGING
    //

    /**
     * Produces LogNode tree structure of this node and its operands
     */
    @Override
    public LogNode toLogNode() {
        LogNode logNode = super.toLogNode();
        for(QueryNode operand=firstOperand; operand != null; operand=operand.next)
            logNode.addChild(operand.toLogNode());
        return logNode;
    }

    /**
     * Formats the node with its operands
     */
    @Override
    public String toString() {
        // With a symbol: one operand prints "(-x)", two print "(a+b)", and a third operand is not
        // printed. Without a symbol: "name(a,b,c)".
        StringBuilder sb = new StringBuilder(64);
        final String op = getSymbol();
        if (op != null) {
            sb.append('(');
            if (firstOperand.next == null)
                sb.append(op).append(firstOperand);
            else
                sb.append(firstOperand).append(op).append(firstOperand.next);
        }
        else
            sb.append(name()).append('(').append(joinOperands());
        sb.append(')');
        return sb.toString();
    }

    public final String joinOperands() {
        StringBuilder sb = new StringBuilder(64);
        QueryNode operand=firstOperand;
        if (operand != null) {
            sb.append(operand);
            while((operand=operand.next) != null)
                sb.append(',').append(operand);
        }
        return sb.toString();
    }

    /**
     * Checks if this node and all its operands can run in a
     * local query.
     */
    @Override
    public boolean isLocallyEvaluated(){
        for(QueryNode operand = firstOperand;operand!=null;operand = operand.next)
            if(!operand.isLocallyEvaluated()) return false;
        return true;
    }
}
