package com.fenvedex.core;

/**
 Intermediate abstract base node that supports recursive evaluation of operands. */

public abstract class BaseNode extends QueryNode {

    /**
     * Operands form a singly linked list through next.
     */
    Class resultClass;              // Class of expression result values
    QueryNode firstOperand;


    BaseNode(QueryProgram prg, Token tkn) {
        super(prg, tkn);
        reg = new RegisterField(program, null);
    }

    BaseNode(Token tkn, QueryNode operand) {
        super(operand.program, tkn);
        firstOperand = operand;
        for(QueryNode op = operand; op != null; op = op.next)
            op.parent = this;
        reg = new RegisterField(program, null);
    }

    @Override
    public Class getType() {
        return resultClass;
    }

    @Override
    public void init(){
        super.init();

        // Run init() on all operands, then combine their summaries (used variables, navigation
        // bits per variable) into this node's.
        for(QueryNode operand = firstOperand;operand!=null;operand=operand.next) {
            operand.parent = this;
            operand.init();
            addSummary(operand);
        }

        // Name the register after the expression, unless it is shared with a named one
        if (reg.name == null) reg.setName(toString());
    }

    /**
     * A replaced operand takes the old one's place in the next list, keeping its successor.
     */
    @Override
    public QueryNode bind(VAR rootVar){
        // Optimize operands
        QueryNode prevOperand=null,newOperand;
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next) {
            newOperand = operand.bind(rootVar);
            if (newOperand != operand) {
                if(prevOperand!=null) prevOperand.next = newOperand;
                else firstOperand = newOperand;
                newOperand.next = operand.next;
                newOperand.parent = this;
                operand = newOperand;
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
        if(cv == null || cv.getPathLength() != 1 || cv.getRootVariable() != rootVar)
            return null;
        else if (!fieldNode.isLocalTo(rootVar)) {
            return null;
        }

        return cv;
    }


    //
    // OPERANDS & OPERATORS
    //

    // Get the first operand
    public final QueryNode getFirstOperand(){
        return firstOperand;
    }

    /**
     * Counts firstOperand and its successors.
     */
    public final int getOperandRank(){
        int count = 0;
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next)
            count++;
        return count;
    }

    /**
     * An expression of constants only is constant.
     */
    @Override
    public boolean isConstant() {
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next)
            if(!operand.isConstant())
                return false;
        return firstOperand != null;
    }

    /**
     * An expression can be evaluated on index keys only if all its operands can.
     */
    @Override
    public boolean isIndexable() {
        for(QueryNode operand = firstOperand; operand != null; operand = operand.next)
            if(!operand.isIndexable())
                return false;
        return true;
    }

    // Checks if any operand uses the specified root variable
    @Override
    public boolean matchesVars(VAR rootVar, VariableSet rules, VariableSet rules2) {
        for(QueryNode operand = firstOperand;operand!=null;operand = operand.next)
            if(operand.matchesVars(rootVar, rules, rules2))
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

    final void requireNumeric(QueryNode operand) {
        if(operand.isNumeric()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireInteger(QueryNode operand) {
        if(operand.isInteger()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireBoolean(QueryNode operand) {
        if(operand.isBoolean()) return;
        // Throw an exception
        throw typeError(operand);
    }

    final void requireText(QueryNode operand) {
        if(operand.isString()) return;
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
        if(operand.isCollectionOrMap()) return;
        // Throw an exception
        throw typeError(operand);
    }

    /**
     * The message names the operand's result type and this node's token text.
     */
    UserException typeError(QueryNode operand){
        MSG msg = Messages.INVALID_OPERAND_TYPE;
        Token next = (token != null) ? token.getNextToken() : null;
        if(next != null && next.getType() == 14) msg = Messages.OPERAND_TYPE_MISMATCH;
        UserException e = msg.create((operand.getType() != null) ? operand.getType().getName() : "null", (token != null) ? token.getText() : getNodeName());
        // A node built by the compiler (e.g. an added join condition) may have no token.
        Token at = (operand.token != null) ? operand.token : token;
        return (at != null) ? at.error(e) : e;
    }

    /**
     * Logical operators take boolean operands only.
     */
    final void requireAllOperands(){
        for(QueryNode operand = firstOperand; operand!=null;operand=operand.next)
            requireBoolean(operand);
    }

    /**
     * Multiplies own selectivity with the operands', e.g. own 0.5 with operands 0.2 and 0.5
     * gives 0.05.
     */
    @Override
    public double getSelectivity(){
        // Multiply all operands selectivity's with this
        double yy = super.getSelectivity();
        for(QueryNode operand=firstOperand; operand!=null; operand=operand.next)
            yy *= operand.getSelectivity();
        return yy;
    }

    @Override
    public int getCost() {
        int cost = super.getCost();
        for(QueryNode operand=firstOperand; operand!=null; operand=operand.next)
            cost += operand.getCost();
        return cost;
    }


    //
    // EXECUTION BY STATE MACHINE
    //

    @Override
    public void reset() {
        // Supports one to three operands. A fourth trips the assertion. Any null register goes to
        // the matching onNull callback instead of evaluate.
        // Resolve all operands
        for(QueryNode operand = firstOperand; operand != null; operand =operand.next)
            operand.reset();
        // Read first operand and run the appropriate callback method
        final QueryNode args = firstOperand;
        RegisterField r1 = args.getRegister();
        QueryNode args2 = args.next;
        if(args2 == null) {
            // Check for null value
            if (r1.isNull()) onNullOperands();
            else evaluate(r1);
        // Read second operand and run the appropriate callback method
        } else {
            RegisterField r2 = args2.getRegister();
            QueryNode args3 = args2.next;
            if(args3 == null) {
                // Check for null values
                if (r1.isNull() || r2.isNull()) onNullPair(r1, r2);
                else evaluate(r1, r2);
            // Read third operand and run the appropriate callback method
            } else {
                RegisterField r3 = args3.getRegister();
                InternalException.check(args3.next == null);
                // Check for null values
                if (r1.isNull() || r2.isNull() || r3.isNull()) onNullTriple(r1, r2, r3);
                else evaluate(r1, r2, r3);
            }
        }
    }

    /**
     * A subclass must override the evaluate method for each operand count it accepts. The defaults
     * throw.
     */
    protected void evaluate(RegisterField r) { throw new InternalException(); }
    protected void evaluate(RegisterField r1,RegisterField r2) { throw new InternalException(); }
    protected void evaluate(RegisterField r1,RegisterField r2,RegisterField r3) { throw new InternalException(); }

    /**
     * Default: any null operand makes the whole result null. Override to give null a meaning.
     */
    protected void onNullOperands(){
        // Evaluates to null
        setNull();
    }

    protected void onNullPair(RegisterField r1,RegisterField r2) {
        // Evaluates to null
        setNull();
    }

    protected void onNullTriple(RegisterField r1,RegisterField r2,RegisterField r3) {
        // Evaluates to null
        setNull();
    }


    //
    // TEMP OPERAND TREE MAINTENANCE
    //

    @Override
    public ClockRef getCollector(){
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
            logNode.appendChild(operand.toLogNode());
        return logNode;
    }

    /**
     * The operator symbol of an operator node, or null for a function-style node.
     */
    String getSymbol() {
        return null;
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
        if (op != null && firstOperand != null) {
            sb.append('(');
            if (firstOperand.next == null)
                sb.append(op).append(firstOperand);
            else
                sb.append(firstOperand).append(op).append(firstOperand.next);
        }
        else
            sb.append(getNodeName()).append('(').append(joinOperands());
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
}
