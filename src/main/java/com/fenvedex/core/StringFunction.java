/*
 * Builds and evaluates string functions in a query tree, one subclass per function. create chooses
 * the subclass from the token type, and each constructor checks the operand count and types its
 * arguments through addArg or addIntArg. Evaluation either recomputes in reset, as concat does, or
 * receives operand registers in the evaluate overloads. bind lets a subclass that returns an
 * opcode hand itself to a collection variable and be replaced by its first operand. Regex and LIKE
 * matchers keep the last compiled pattern and reuse it while the pattern stays the same.
 */
package com.fenvedex.core;

import java.util.regex.Pattern;

/**
 * String functions.
 */
public abstract class StringFunction extends BaseNode {

    /**
     * Factory method.
     *
     * @param k Token that specifies the kind of function
     * @param v The first value node
     */
    public static StringFunction create(Token k, QueryNode v) {
        // The shown branches only ever build the one-based forms, so IndexOfFunction gets the
        // locate behaviour and SubstringFunction gets the one-based one.
        final int type = k.getType();
        switch (type) {
            case 87:
                return new ConcatFunction(k, v);

            case 114:
                return new LengthFunction(k, v);

            case 116:
                return new IndexOfFunction(k, v, false);

            case 117:
                return new ToLowerFunction(k, v);

            case 142:
                return new TrimFunction(k, v);

            case 147:
                return new ToUpperFunction(k, v);

            default:
                // Any token type not listed above must be the substring one; otherwise the check
                // fails and no function is built.
                InternalException.check(type == 138);
                return new SubstringFunction(k, v, false);
        }
    }

    StringFunction(Token k, QueryNode v) {
        super(k, v);
    }

    /**
     * Optimizes the function.
     */
    @Override
    public QueryNode bind(VAR x) {
        // A negative opcode means the function can't be handed to a collection variable, so the
        // node stays as it is.
        final int opcode = opcode();
        if (opcode < 0) return this;

        final QueryNode v0 = firstOperand.next;
        // A null result means the operands don't form a condition over a collection variable, and
        // the function stays a normal node.
        final CollectionVariable cnv = extractCondition(x, firstOperand, v0);
        if (cnv == null) return this;

        // The variable takes over the function. The second operand is passed along and detached
        // from the first, and the first operand replaces this node in the tree.
        cnv.addFunction(this, v0, opcode);
        final QueryNode first = firstOperand;
        first.next = null;
        return first;
    }

    /**
     * Returns the operation code used by optimize, or -1 if there is none.
     */
    int opcode() {
        // Among the subclasses here, StartsWithFunction and a two-operand LikeFunction override
        // this with a non-negative code.
        return -1;
    }

    /**
     * Checks a text argument. An untyped parameter is typed as a string.
     */
    final void addArg(QueryNode arg) {
        // An untyped parameter is given the String type and skips the type check, so a parameter
        // placeholder is accepted as text.
        if (arg.getType() == null && arg.getRegister() instanceof Parameter) {
            ((Parameter) arg.getRegister()).setJavaType(String.class);
            return;
        }
        requireText(arg);
    }

    /**
     * Checks an integer argument. An untyped parameter is typed as an int.
     */
    final void addIntArg(QueryNode arg) {
        // Same rule as addArg, but an untyped parameter becomes an int.
        if (arg.getType() == null && arg.getRegister() instanceof Parameter) {
            ((Parameter) arg.getRegister()).setJavaType(int.class);
            return;
        }
        requireInteger(arg);
    }

    /**
     * x.concat(y)
     */
    public static final class ConcatFunction extends StringFunction {

        ConcatFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(1, Integer.MAX_VALUE);
            for (QueryNode v0 = firstOperand; v0 != null; v0 = v0.next) addArg(v0);
            resultClass = String.class;
        }

        @Override
        public void reset() {
            // Concat works in reset because it takes any number of operands, from one up to
            // Integer.MAX_VALUE, so the fixed evaluate overloads can't serve it.
            final StringBuilder sb = new StringBuilder(64);
            QueryNode v = firstOperand;
            do {
                // Each operand is reset just before its register is read, so its value is current.
                v.reset();
                final RegisterField r = v.getRegister();
                if (r.isNull()) { // a null argument makes the result null
                    setNull();
                    return;
                }
                // Operands are joined in chain order, so concat('a', 'b', 'c') gives "abc".
                sb.append(r.getValue().asString());
            } while ((v = v.next) != null);
            setValue(StringValue.of(sb.toString()));
        }

        @Override
        String getNodeName() {
            return "concat";
        }
    }

    /**
     * x.length()
     */
    public static final class LengthFunction extends StringFunction {

        public LengthFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(1, 1);
            addArg(v);
            resultClass = int.class;
        }

        @Override
        public void evaluate(final RegisterField r) {
            // Counts UTF-16 chars of the decoded string, not the stored UTF bytes.
            setValue(IntegerValue.of(r.getValue().asString().length()));
        }

        @Override
        String getNodeName() {
            return "length";
        }
    }

    /**
     * x.indexOf(y)
     * locate(y, x, z)
     */
    public static final class IndexOfFunction extends StringFunction {

        final int indexBase;

        public IndexOfFunction(Token k, QueryNode v, boolean zeroBased) {
            super(k, v);
            resultClass = int.class;

            // With base 1 the first operand is the searched-for text and the second the text
            // searched, as in locate(y, x).
            indexBase = zeroBased ? 0 : 1;
            final int len = checkRank(2, 3);
            addArg(v);
            addArg(v.next);
            // A third operand, when present, is the start position and must be an integer.
            if (len == 3) addIntArg(v.next.next);
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            // Adding the base turns String.indexOf's -1 for not found into 0 in the one-based
            // form. A match at index 0 becomes 1. The locate form takes the searched string
            // first: locate(y, x).
            final RegisterField str = (indexBase == 0) ? r0 : r1, sub = (indexBase == 0) ? r1 : r0;
            final int ix = str.getValue().asString().indexOf(sub.getValue().asString()) + indexBase;
            setValue(new IntegerValue(ix));
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1, final RegisterField r2) {
            // Same operand swap as the two-argument form.
            final RegisterField str = (indexBase == 0) ? r0 : r1, sub = (indexBase == 0) ? r1 : r0;
            final String haystack = str.getValue().asString();
            // The start is taken in the same base as the result: locate('b', 'abcb', 3) searches
            // "abcb" from index 2, finds index 3, and returns 4.
            final int ix = haystack.indexOf(sub.getValue().asString(), r2.getValue().intValue() - indexBase) + indexBase;
            setValue(new IntegerValue(ix));
        }

        @Override
        String getNodeName() {
            return (indexBase == 0) ? "indexOf" : "locate";
        }
    }

    /**
     * x.toUpper()
     */
    public static final class ToUpperFunction extends StringFunction {

        public ToUpperFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(1, 1);
            addArg(v);
            resultClass = String.class;
        }

        @Override
        public void evaluate(final RegisterField r) {
            // Uses the no-argument String conversion, so case mapping follows the JVM's default
            // locale.
            setValue(StringValue.of(r.getValue().asString().toUpperCase()));
        }

        @Override
        String getNodeName() {
            return "toUpper";
        }
    }

    /**
     * x.toLower()
     */
    public static final class ToLowerFunction extends StringFunction {

        public ToLowerFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(1, 1);
            addArg(v);
            resultClass = String.class;
        }

        @Override
        public void evaluate(final RegisterField r) {
            // As with toUpper, this follows the default locale.
            setValue(StringValue.of(r.getValue().asString().toLowerCase()));
        }

        @Override
        String getNodeName() {
            return "toLower";
        }
    }

    /**
     * trim(x)
     * trim(x, y)
     * x.trim()
     * x.trim(y)
     * x.trimLeading[(y)], x.trimTrailing[(y)]
     */
    public static final class TrimFunction extends StringFunction {

        final boolean trimStart;
        final boolean trimEnd;

        public TrimFunction(final Token k, QueryNode v) {
            super(k, v);
            // The first operand's token type chooses the mode: one type trims only the start, one
            // only the end, and a third is skipped like the other two but then falls through to
            // trimming both ends. An operand without a token trims both ends.
            switch ((v.getToken() != null) ? v.getToken().getType() : 0) {
                case 112:
                    trimStart = true;
                    trimEnd = false;
                    // The keyword operand is dropped from the chain, so the rank check below
                    // counts only the real arguments.
                    firstOperand = (v = v.next); // skip LEADING
                    break;
                case 141:
                    trimStart = false;
                    trimEnd = true;
                    firstOperand = (v = v.next); // skip TRAILING
                    break;
                case 80:
                    firstOperand = (v = v.next); // skip BOTH
                default:
                    trimStart = trimEnd = true;
                    break;
            }
            resultClass = String.class;
            // After any keyword is dropped, one operand means trim spaces and two mean a trim
            // character plus the string.
            final int len = checkRank(1, 2);
            addArg(v);
            if (len == 2) addArg(v.next);
        }

        @Override
        protected void evaluate(final RegisterField r) {
            setValue(StringValue.of(trimChars(r.getValue().asString(), ' ')));
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            final String s0 = r0.getValue().asString();
            // The first operand supplies the trim character from its first char, and an empty
            // string falls back to a space: trim('x', 'xxaxx') yields "a".
            final char tc = (s0.length() == 0) ? ' ' : s0.charAt(0);
            setValue(StringValue.of(trimChars(r1.getValue().asString(), tc)));
        }

        String trimChars(final String s, final char tc) {
            // The two indices move toward each other. The end loop stops at begin, so a string
            // made only of trim chars becomes empty and the range never crosses.
            int begin = 0, end = s.length();
            if (trimStart) {
                while (begin < end && s.charAt(begin) == tc) ++begin;
            }
            if (trimEnd) {
                while (end > begin && s.charAt(end - 1) == tc) --end;
            }
            // If nothing was trimmed, the same String instance is returned.
            if (begin == 0 && end == s.length()) return s;
            return StringUtil.substring(s, begin, end);
        }

        @Override
        String getNodeName() {
            return (!trimStart) ? "trimTrailing" :
                   (!trimEnd)   ? "trimLeading"  :
                                  "trim";
        }
    }

    /**
     * substring(x, y, z)
     * substring(x, y)
     */
    public static final class SubstringFunction extends StringFunction {

        final int indexBase;

        public SubstringFunction(Token k, QueryNode v, boolean zeroBased) {
            super(k, v);
            final int len = checkRank(2, 3);
            addArg(firstOperand); addIntArg(firstOperand.next);
            if (len == 3) addIntArg(firstOperand.next.next);
            resultClass = String.class;
            indexBase = zeroBased ? 0 : 1;
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            final String str = r0.getValue().asString();
            // The start is shifted into zero-based form: subString('hello', 2) starts at index 1.
            final int i = r1.getValue().intValue() - indexBase;
            setValue(StringValue.of(StringUtil.substringFrom(str, i)));
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1, final RegisterField r2) {
            final String str = r0.getValue().asString();
            final int i = r1.getValue().intValue(), j = r2.getValue().intValue();
            // The zero-based form passes i and j to substring as they are. The one-based form
            // shifts only the start, passing i - 1 and j unchanged to substringByLength.
            setValue(StringValue.of((indexBase == 0) ? StringUtil.substring(str, i, j) :
                                                     StringUtil.substringByLength(str, i - 1, j)));
        }

        @Override
        String getNodeName() {
            return (indexBase == 0) ? "substring" : "subString";
        }
    }

    /**
     * x.startsWith(y)
     */
    public static final class StartsWithFunction extends StringFunction {

        public StartsWithFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(2, 2);
            addArg(v);
            addArg(v.next);
            resultClass = Boolean.TYPE;
        }

        @Override
        int opcode() {
            // A non-zero opcode lets bind hand startsWith to a collection variable.
            return 201;
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            // Delegates to the value's own prefix test, which compares UTF bytes directly for
            // string values instead of decoding them.
            setValue(r0.getValue().startsWithValue(r1.getValue()));
        }

        @Override
        String getNodeName() {
            return "startsWith";
        }
    }

    /**
     * x.endsWith(y)
     */
    public static final class EndsWithFunction extends StringFunction {

        public EndsWithFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(2, 2);
            addArg(v);
            addArg(v.next);
            resultClass = Boolean.TYPE;
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            // Unlike startsWith, this decodes both values to Strings and compares them as text.
            setBoolean(r0.getValue().asString().endsWith(r1.getValue().asString()));
        }

        @Override
        String getNodeName() {
            return "endsWith";
        }
    }

    /**
     * x.matches(y)
     */
    public static final class MatchesFunction extends StringFunction {

        /**
         * These two fields cache the last compiled regex and its source text, so a constant
         * pattern is compiled only once across rows.
         */
        Pattern pattern;
        String patternText;

        public MatchesFunction(Token k, QueryNode v) {
            super(k, v);
            checkRank(2, 2);
            addArg(v);
            addArg(v.next);
            resultClass = Boolean.TYPE;
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            final String pt = r1.getValue().asString();
            if (!pt.equals(patternText)) { // quick compare to the current pattern
                patternText = pt;
                // A new pattern text triggers a recompile, and a bad regex throws from
                // Pattern.compile at this point.
                pattern = Pattern.compile(pt);
            }
            final String s = r0.getValue().asString();
            // matches() needs the whole string to match, not just a part of it.
            setBoolean(pattern.matcher(s).matches());
        }

        @Override
        String getNodeName() {
            return "matches";
        }
    }

    /**
     * x.like(y[, z])
     */
    public static final class LikeFunction extends StringFunction {

        /**
         * The last built LIKE matcher, reused while the pattern and escape stay the same.
         */
        LikePattern matcher;

        public LikeFunction(Token k, QueryNode v) {
            super(k, v);
            resultClass = Boolean.TYPE;

            final int len = checkRank(2, 3);
            addArg(v);
            addArg(v.next);
            if (len == 3) addArg(v.next.next);
        }

        @Override
        int opcode() {
            // Only the two-operand form can be handed to a collection variable; an escape operand
            // keeps the function as a normal node.
            return (getOperandRank() == 2) ? 115 : -1;
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1) {
            final Value pattern = r1.getValue();
            // A two-operand call compares against a null escape, so a matcher built with an escape
            // is replaced here.
            if (matcher == null || !matcher.isSame(pattern, null))
                matcher = new LikePattern(pattern.asString(), null);
            setBoolean(matcher.match(r0.getValue()));
        }

        @Override
        protected void evaluate(final RegisterField r0, final RegisterField r1, final RegisterField r2) {
            final Value pattern = r1.getValue();
            final String escape = r2.getValue().asString();
            if (matcher == null || !matcher.isSame(pattern, escape))
                matcher = new LikePattern(pattern.asString(), escape);
            setBoolean(matcher.match(r0.getValue()));
        }

        @Override
        String getNodeName() {
            return "like";
        }
    }
}
