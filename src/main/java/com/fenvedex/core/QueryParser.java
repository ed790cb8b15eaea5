/*
 * Turns a token stream into a token tree without recursion, using an explicit stack of small
 * integer states. Each positive state is one grammar step, and the numbers form a precedence
 * ladder: state 1 binds loosest and states 12 and 13 bind tightest. Negative entries hold a token
 * position; that token adopts the latest result once its operand is complete. The parse loop pops
 * entries until the stack is empty, and because the stack is last-in-first-out, each step emits
 * what should run after it before what should run first.
 */
package com.fenvedex.core;

public final class QueryParser extends TokenParser {
    
    /**
     * Holds both positive state numbers and negative ~index fold entries; entries pushed later run
     * first.
     */
    final IntArrayList codeStack = new IntArrayList(16);
    /**
     * The subtree built so far; each fold replaces it with the root of the tree that now contains
     * it.
     */
    Token result;
    
    public QueryParser(Config cfg, TokenSource source, int splits) {
        super(cfg, source, splits);
    }
    
    /**
     * Parses the current expression and returns its root token.
     * Negative stack entries are token positions whose tokens take the latest result as a sub-token.
     */
    public Token parse() {
        result = null;
        codeStack.clear();
        pushState(1);
        while (!codeStack.isEmpty()) {
            int state = popState();
            if (state < 0) {
                Token tail = tokens[~state];
                tail.insertChild(result);
                result = tail;
                // Climbing to the root lets the next operator adopt the whole tree built so far,
                // so a chain a OP b OP c becomes (a OP b) OP c.
                while (result.getParent() != null) {
                    result = result.getParent();
                }
                continue;
            }
            // At end of input only the states accepted by canStart still run; optional rules are
            // dropped.
            if (current == null && !canStart(state)) {                
                continue;
            }
            applyRule(state);
        }
        return result;
    }

    /**
     * Returns true if this state can be executed with no input.
     */
    boolean canStart(int state) {
        // States 8, 16 and 20 begin with require, and 13 and 14 with requireToken, so at end of
        // input these checks still run; 18 must still pop its paired entry, and 5 still queues the
        // operand chain.
        switch (state) {
            case 5:
            case 8:
            case 13:
            case 14:
            case 16:
            case 18:
            case 20:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * In pushRule the arguments are the operator type (or -1 for none), the chain for the right
     * operand, a state run after that operand, and a state run after the fold; cases 1 to 4 read
     * one operator level each, parse the right operand one level tighter and then repeat their own
     * level.
     */
    void applyRule(int ruleNum) {
        switch (ruleNum) {
            case 1:
                pushRule(128, 2, -1, 1);
                break;
            case 2:
                pushRule(73, 3, -1, 2);
                break;
            case 3:
                pushRule(42, 4, -1, 3);
                break;
            case 4:
                pushRule(44, 5, -1, 4);
                break;
            case 5:
                parseGroup();
                break;
            case 6:
                if (matches(22) || matches(24) || 
                    matches(21) || matches(23)) {
                    pushRule(-1, 7, -1, 6);
                }
                break;
            case 7:
                // current is non-null here, because canStart does not admit state 7.
                switch (current.getType()) {
                    case 20:
                    case 106:
                        parseTail();
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 31:
                    case 119:
                    case 170:
                        // These types take a single operand parsed by state 13 alone, and then
                        // state 7 repeats.
                        pushRule(-1, -1, -1, 7);
                        break;
                    case 29:
                    case 115:
                        // State 9 runs before the fold, so a following type 99 token can wrap the
                        // right operand and take one more operand before the operator token adopts
                        // it.
                        pushRule(-1, 10, 9, 7);
                        break;
                    case 32:
                    case 78:
                        // State 8 then expects a type 73 token, followed by one more operand
                        // parsed from level 10.
                        pushRule(-1, 10, 8, 7);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                require(73);
                pushRule(-1, 10, -1, -1);
                break;
            case 9:
                if (matches(99)) {
                    pushRule(-1, -1, -1, -1);
                }
                break;
            case 10:
                parseOptional();
                break;
            case 11:
                if (matches(55) || matches(56)) {
                    pushRule(-1, 12, -1, 11);
                }
                break;
            case 12:
                if (matches(51) || matches(52) || matches(121)) {
                    pushRule(-1, 13, -1, 12);
                }
                break;
            case 13:
                parseClause();
                break;
            case 14:
                parseIdentifier();
                break;
            case 15:
                parseNamed();
                break;
            case 16:
                require(15);
                result.insertChild(advance());
                break;
            case 17:
                parseRelation();
                break;
            case 18:
                parseIf();
                break;
            case 19:
                parseAssign();
                break;
            case 20:
                require(15);
                // The type 15 token becomes the result, so the fold below it in the stack attaches
                // it to the token that opened the list.
                result = advance();
                break;
            default:    // state 21
                InternalException.check(ruleNum == 21);
                parseTrailing();
                break;
        }
    }

    void parseGroup() {
        // Each leading type 123 token gets a fold, so it adopts the group's operand; a token whose
        // text is "!" ends the loop.
        while (matches(123) && !"!".equals(current.getText())) {
            emitSkip();
            advance();
        }
        pushState(6);
    }
    
    /**
     * Pop order afterwards: the preState chain (the right operand), then postState, then the fold
     * into the operator token, then retState. The operator token adopts the left operand now,
     * before the parser advances past it.
     */
    void pushRule(int nextToken, int preState, int postState, int retState) {
        if (nextToken >= 0 && !matches(nextToken)) {
            return;
        }
        if (retState >= 0) {
            emit(retState);
        }
        emitSkip();
        if (postState >= 0) {
            emit(postState);
        }
        pushState(preState);
        current.insertChild(result);
        advance();
    }
    
    void parseTail() {
        current.insertChild(result);
        emitSkip();
        advance();
        if (matches(14)) {
            parseSuffix();
        }
        else {
            // -1 is not a listed state, so this queues only 13: the operand after IN.
            pushState(-1);
        }
    }
    
    void parseOptional() {
        if (current.isPostfix()) {
            current.insertChild(result);
            result = advance();
        }
    }
    
    void parseClause() {
        requireToken();
        // Each prefix token gets its own fold, and the last one pushed pops first: with prefixes
        // at positions 0 and 1 and an operand at 2, token 1 adopts the operand and token 0 then
        // adopts token 1.
        while (current.isPrefix()) {
            emitSkip();
            advance();
        }
        switch (current.getType()) {
            case 1:
            case 7:
                parseIdentifier();
                // Pop order is 17, 15, 19: an optional type 14 argument list, then optional type 6
                // chaining, then an optional type 75 assignment.
                emit(19);
                emit(15);
                emit(17);
                break;
            case 2:
            case 89:
            case 90:
            case 91:
                result = advance();
                emit(15);
                break;
            case 8:
                {
                    result = advance();
                    // The argument must be a type 2 token with an int value; otherwise its error
                    // is thrown.
                    Token argument = expect(2);
                    if (argument.getValueType() != int.class) {
                        throw argument.error();
                    }
                    result.addChild(argument);
                    break;
                }
            case 14:
                // Parses a full expression from state 1; state 16 then appends the type 15 token,
                // and state 15 allows chaining.
                emit(15);
                emit(16);
                pushState(1);
                advance();
                break;
            case 71:
            case 87:
            case 114:
            case 116:
            case 117:
            case 134:
            case 136:
            case 137:
            case 138:
            case 147:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
                parseIdentifier();
                emit(17);
                break;
            case 77:
            case 88:
            case 118:
            case 120:
            case 139:
                parseCompare(true);
                break;
            case 142:
                parseIn();
                break;
            case 144:
                parseCompare(false);
                break;
            case 169:
                parseIdentifier();
                emit(15);
                break;
            default:
                throw current.error();
        }
    }
    
    void parseIdentifier() {
        requireToken();
        Token prefix;
        if (matches(7)) {
            prefix = current;
            advance();
        }
        else {
            prefix = null;
        }
        if (!Character.isJavaIdentifierStart(current.getText().charAt(0))) {
            throw current.error().append(" (expected identifier)");
        }
        // A type 7 prefix becomes the parent, so the pair acts as one operand.
        if (prefix != null) {
            prefix.addChild(current);
            result = prefix;
        }
        else {
            result = current;
        }
        advance();
    }
    
    void parseNamed() {
        // Token 6 adopts the current result, and state 14 reads the identifier that its fold
        // attaches; 17 and 15 then repeat, so chains of any length are read.
        if (matches(6)) {
            emit(15);
            emit(17);
            emitSkip();
            emit(14);
            current.insertChild(result);
            advance();
        }
    }
    
    void parseRelation() {
        if (matches(14)) {
            result.insertChild(current);
            parseSuffix();
        }
    }
    
    void parseSuffix() {
        // Encodes the position of the type 14 token, so later folds attach each argument and the
        // closing token to it.
        int state = ~index;
        advance();
        emit(state);
        emit(20);
        // A type 15 token right away means an empty list, and only the closing fold runs.
        // Otherwise one argument is parsed from state 1, and state 18 decides whether another
        // follows.
        if (current != null && !matches(15)) {
            emit(state);
            emit(18);
            emit(state);
            pushState(1);
        }
    }

    void parseIf() {
        // Pops the fold entry queued under state 18. It is queued again only when a type 9 token
        // starts another argument; otherwise it is dropped, and state 20 with its fold closes the
        // list.
        int state = popState();
        if (consumeIf(9) != null) {
            emit(state);
            emit(18);
            emit(state);
            pushState(1);
        }
    }
    
    void parseAssign() {
        // The type 75 token adopts the token after it first and then the prior result.
        Token argument = consumeIf(75);
        if (argument != null) {
            argument.addChild(advance());
            argument.addChild(result);
            result = argument;
        }
    }
    
    void parseCompare(boolean positive) {
        Token argument1 = advance();
        // Taken after advancing, so it encodes the type 14 token that expect reads next.
        int state = ~index;
        Token argument2 = expect(14);
        argument1.addChild(argument2);
        if (matches(94)) {
            argument2.addChild(advance());
        }
        // Exactly one argument is parsed, with no state 18 loop, and then state 20 attaches the
        // type 15 token.
        emit(state);
        emit(20);
        emit(state);
        pushState(1);
    }

    void parseIn() {
        Token argument = advance();
        int state = ~index;
        Token argument2 = expect(14);
        argument.addChild(argument2);
        if (matches(112) || matches(141) ||
            matches(80)) {
            argument2.addChild(advance());
        }
        emit(state);
        emit(20);
        if (!matches(15)) {
            // A type 103 token before the first argument skips state 21; otherwise state 21 allows
            // at most one more argument after a type 103 token.
            if (consumeIf(103) == null) {
                emit(state);
                emit(21);
            }       
            emit(state);
            pushState(1);
        }
    }
    
    void parseTrailing() {
        int state = popState();
        if (consumeIf(103) != null) {
            emit(state);
            pushState(1);
        }
    }
    
    void emit(int id) {
        codeStack.add(id);
    }
    
    // Pushes a state together with the chain of states that follow it.
    void pushState(int id) {
        // Cases fall through. pushState(1) emits 1 to 5, so 5 pops first and 1 last; pushState(6)
        // emits 6, 7, 10, 11, 12, 13; any other id, including -1, emits only 13.
        switch (id) {
            case 1:
                emit(1);
            case 2:
                emit(2);
            case 3:
                emit(3);
            case 4:
                emit(4);
            case 5:
                emit(5);
                break;
            case 6:
                emit(6);
            case 7:
                emit(7);
            case 10:
                emit(10);
            case 11:
                emit(11);
            case 12:
                emit(12);
            default:
                emit(13);
                break;
        }
    }
    
    void emitSkip() {
        // ~index is negative for any index of zero or more, so parse can tell it from a state.
        emit(~index);
    }
    
    int popState() {
        return codeStack.pop();
    }

}
