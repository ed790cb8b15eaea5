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
        // The token type picks the function; the numeric codes must match the parser's token
        // types.
        final int type = k.getType();
        switch (type) {
            case 87:
                return new ConcatFunction(k, v);

            case 114:
                return new LengthFunction(k, v);

            case 116:
                // Built as one-based, so this is the locate form: a 1-based start position and
                // result, with 0 for not found.
                return new IndexOfFunction(k, v, false);

            case 117:
                return new ToLowerFunction(k, v);

            case 142:
                return new TrimFunction(k, v);

            case 147:
                return new ToUpperFunction(k, v);

            default:
                // Any token not listed above must be the substring token; anything else is an
                // internal error.
                InternalException.check(type == 138);
                // Built as one-based, so the three-argument form takes a start and a length rather
                // than two indices.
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
    public QueryNode optimize(VAR x) {
        // A negative opcode means the function cannot be handed to a collection variable, so the
        // node stays as it is.
        final int opcode = opcode();
        if (opcode < 0) return this;

        final QueryNode v0 = firstArg.next;
        final CollectionVariable cnv = findCollectionVariable(x, firstArg, v0);
        if (cnv == null) return this;

        // The collection variable now evaluates the function itself. The first argument is
        // unlinked from its siblings and takes this node's place in the tree.
        cnv.addFunction(this, v0, opcode);
        firstArg.next = firstArg.previous = null;
        return firstArg;
    }

    /**
     * Returns the operation code used by optimize, or -1 if there is none.
     */
    int opcode() {
        // Subclasses that a collection variable can evaluate directly override this with a
        // non-negative code.
        return -1;
    }

    /**
     * x.concat(y)
     */
    public static final class ConcatFunction extends StringFunction {

        ConcatFunction(Token k, QueryNode v) {
            super(k, v);
            // Accepts any number of arguments from one up, each added in order.
            checkArgCount(1, Integer.MAX_VALUE);
            for (QueryNode v0 = firstArg; v0 != null; v0 = v0.next) addArg(v0);
            resultType = String.class;
        }

        @Override
        public void evaluate() {
            final StringBuilder sb = new StringBuilder(64);
            QueryNode v = firstArg;
            // Arguments are evaluated left to right. Evaluation stops at the first null, so later
            // arguments are not evaluated.
            do {
                v.evaluate();
                final REG r = v.getRegister();
                if (r.isNull()) { // a null argument makes the result null
                    setNullResult();
                    return;
                }
                sb.append(r.value().asString());
            } while ((v = v.nextArg()) != null);
            setResult(StringValue.of(sb.toString()));
        }

        @Override
        String functionName() {
            return "concat";
        }
    }

    /**
     * x.length()
     */
    public static final class LengthFunction extends StringFunction {

        public LengthFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(1, 1);
            addArg(v);
            resultType = int.class;
        }

        @Override
        public void evaluate(final REG r) {
            setResult(IntegerValue.of(r.value().asString().length()));
        }

        @Override
        String functionName() {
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
            resultType = int.class;

            indexBase = zeroBased ? 0 : 1;
            final int len = checkArgCount(2, 3);
            addArg(v);
            addArg(v.next);
            if (len == 3) addIntArg(v.next.next);
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            // Adding the base turns String.indexOf's -1 for not found into 0 in the one-based
            // form. A match at index 0 becomes 1.
            final int ix = r0.value().asString().indexOf(r1.value().asString()) + indexBase;
            setResult(new IntegerValue(ix));
        }

        @Override
        protected void evaluate(final REG r0, final REG r1, final REG r2) {
            final String haystack = r0.value().asString();
            // The start position arrives in the caller's base and is converted to zero-based for
            // String.indexOf. For example, with base 1, a start of 1 searches from index 0.
            final int ix = haystack.indexOf(r1.value().asString(), r2.value().intValue() - indexBase) + indexBase;
            setResult(new IntegerValue(ix));
        }

        @Override
        String functionName() {
            return (indexBase == 0) ? "indexOf" : "locate";
        }
    }

    /**
     * x.toUpper()
     */
    public static final class ToUpperFunction extends StringFunction {

        public ToUpperFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(1, 1);
            addArg(v);
            resultType = String.class;
        }

        @Override
        public void evaluate(final REG r) {
            setResult(StringValue.of(r.value().asString().toUpperCase()));
        }

        @Override
        String functionName() {
            return "toUpper";
        }
    }

    /**
     * x.toLower()
     */
    public static final class ToLowerFunction extends StringFunction {

        public ToLowerFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(1, 1);
            addArg(v);
            resultType = String.class;
        }

        @Override
        public void evaluate(final REG r) {
            setResult(StringValue.of(r.value().asString().toLowerCase()));
        }

        @Override
        String functionName() {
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
            // The first argument may be a LEADING, TRAILING or BOTH marker token. It is dropped
            // from the argument list so only the value arguments remain.
            switch (v.getToken().getType()) {
                case 112:
                    trimStart = true;
                    trimEnd = false;
                    firstArg = (v = v.nextArg()); // skip LEADING
                    break;
                case 141:
                    trimStart = false;
                    trimEnd = true;
                    firstArg = (v = v.nextArg()); // skip TRAILING
                    break;
                case 80:
                    // This falls through to default on purpose: BOTH trims both ends, the same as
                    // having no marker.
                    firstArg = (v = v.nextArg()); // skip BOTH
                default:
                    trimStart = trimEnd = true;
                    break;
            }
            resultType = String.class;
            final int len = checkArgCount(1, 2);
            addArg(v);
            if (len == 2) addArg(v.next);
        }

        @Override
        protected void evaluate(final REG r) {
            setResult(StringValue.of(trimChars(r.value().asString(), ' ')));
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            final String s0 = r0.value().asString();
            // In the two-argument form the first argument holds the trim character and the second
            // the string. Only the first character is used, and an empty trim string means a
            // space.
            final char tc = (s0.length() == 0) ? ' ' : s0.charAt(0);
            setResult(StringValue.of(trimChars(r1.value().asString(), tc)));
        }

        /**
         * This trims runs of tc from the enabled ends, so "xxabx" with 'x' and both ends gives
         * "ab". When nothing is removed, the original string is returned as is.
         */
        String trimChars(final String s, final char tc) {
            int begin = 0, end = s.length();
            if (trimStart) {
                while (begin < end && s.charAt(begin) == tc) ++begin;
            }
            if (trimEnd) {
                while (end > begin && s.charAt(end - 1) == tc) --end;
            }
            if (begin == 0 && end == s.length()) return s;
            return StringUtil.substring(s, begin, end);
        }

        @Override
        String functionName() {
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
            final int len = checkArgCount(2, 3);
            addArg(firstArg); addIntArg(firstArg.next);
            if (len == 3) addIntArg(firstArg.next.next);
            resultType = String.class;
            indexBase = zeroBased ? 0 : 1;
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            final String str = r0.value().asString();
            // The start is converted from the caller's base to a zero-based offset.
            final int i = r1.value().intValue() - indexBase;
            setResult(StringValue.of(StringUtil.substringFrom(str, i)));
        }

        @Override
        protected void evaluate(final REG r0, final REG r1, final REG r2) {
            final String str = r0.value().asString();
            final int i = r1.value().intValue(), j = r2.value().intValue();
            // Zero-based takes (begin, end) indices. One-based takes (start, length), so
            // substring('hello', 2, 3) uses offset 1 and length 3 and gives "ell".
            setResult(StringValue.of((indexBase == 0) ? StringUtil.substring(str, i, j) :
                                                     StringUtil.substringByLength(str, i - 1, j)));
        }

        @Override
        String functionName() {
            return (indexBase == 0) ? "substring" : "subString";
        }
    }

    /**
     * x.startsWith(y)
     */
    public static final class StartsWithFunction extends StringFunction {

        public StartsWithFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(2, 2);
            addArg(v);
            addArg(v.next);
            resultType = Boolean.TYPE;
        }

        @Override
        int opcode() {
            // This opcode lets a collection variable evaluate startsWith directly, for example
            // over an index range.
            return 201;
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            setResult(r0.value().startsWithValue(r1.value()));
        }

        @Override
        String functionName() {
            return "startsWith";
        }
    }

    /**
     * x.endsWith(y)
     */
    public static final class EndsWithFunction extends StringFunction {

        public EndsWithFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(2, 2);
            addArg(v);
            addArg(v.next);
            resultType = Boolean.TYPE;
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            setBooleanResult(r0.value().asString().endsWith(r1.value().asString()));
        }

        @Override
        String functionName() {
            return "endsWith";
        }
    }

    /**
     * x.matches(y)
     */
    public static final class MatchesFunction extends StringFunction {

        Pattern pattern;
        String patternText;

        public MatchesFunction(Token k, QueryNode v) {
            super(k, v);
            checkArgCount(2, 2);
            addArg(v);
            addArg(v.next);
            resultType = Boolean.TYPE;
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            final String pt = r1.value().asString();
            // The compiled pattern is cached and recompiled only when the pattern text changes
            // from the previous evaluation.
            if (!pt.equals(patternText)) { // quick compare to the current pattern
                patternText = pt;
                pattern = Pattern.compile(pt);
            }
            final String s = r0.value().asString();
            setBooleanResult(pattern.matcher(s).matches());
        }

        @Override
        String functionName() {
            return "matches";
        }
    }

    /**
     * x.like(y[, z])
     */
    public static final class LikeFunction extends StringFunction {

        LikePattern matcher;

        public LikeFunction(Token k, QueryNode v) {
            super(k, v);
            resultType = Boolean.TYPE;

            final int len = checkArgCount(2, 3);
            addArg(v);
            addArg(v.next);
            if (len == 3) addArg(v.next.next);
        }

        @Override
        int opcode() {
            // Only the two-argument form, without an escape string, can be handed to a collection
            // variable.
            return (getArgCount() == 2) ? 115 : -1;
        }

        @Override
        protected void evaluate(final REG r0, final REG r1) {
            final Value pattern = r1.value();
            // The cached matcher is rebuilt only when the pattern or escape differs from the one
            // it was built with.
            if (matcher == null || !matcher.isSame(pattern, null))
                matcher = new LikePattern(pattern.asString(), null);
            setResult(matcher.match(r0.value()));
        }

        @Override
        protected void evaluate(final REG r0, final REG r1, final REG r2) {
            final Value pattern = r1.value();
            final String escape = r2.value().asString();
            if (matcher == null || !matcher.isSame(pattern, escape))
                matcher = new LikePattern(pattern.asString(), escape);
            setResult(matcher.match(r0.value()));
        }

        @Override
        String functionName() {
            return "like";
        }
    }
}
