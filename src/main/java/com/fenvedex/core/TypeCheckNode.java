package com.fenvedex.core;

/**
 * Base of query nodes that deal with types: type retrieval, type checks,
 * instanceof and casting.
 */
public abstract class TypeCheckNode extends BaseNode
{
	
	public static QueryNode newClassNode( Token token, QueryNode inner )
	{
		return new ClassNode( token, inner );
	}

    /**
     * Returns a new boolean expression testing the type of the referred object.
     */
    public static QueryNode newBooleanCheck( Token token, int mode, QueryNode operand, QueryNode operand1 )
    {
    	// The second operand must hold a constant integer type id; any other value is rejected as
    	// an invalid operator.
    	Value val = operand1.getInner().getValue();
    	if ( val instanceof IntValue )
    	{
    		int targetTypeId = ( (IntValue )val ).getValue();
    		switch ( mode )
    		{
                // Modes 21 and 22 build a node with the flag set; 23 and 24 build it cleared.
                case 21: case 22:
                    return new BooleanCheckNode( token, operand, targetTypeId, true );
                case 23: case 24:
                	return new BooleanCheckNode( token, operand, targetTypeId, false );
                default:
                	throw token.error( Messages.invalidOperator.create( token.getText() ) );
    		}
    	}
    	else
    	{
    		throw token.error( Messages.invalidOperator.create( token.getText() ) );
    	}
    }
	
	/**
	 * Returns a new boolean expression testing the type of the referred object.
	 */
	public static QueryNode newInstanceOfNode( Token token, QueryNode operand, Class targetClass )
	{
		return new InstanceOfNode( token, operand, targetClass );
	}
	
    /**
     * Returns a new expression implementing a type conversion.
     */
    public static QueryNode newCastNode( Token token, QueryNode operand, Class targetClass )
    {
    	return new CastNode( token, operand, targetClass );
    }

	TypeCheckNode( Token token, QueryNode target )
    {
        super( token, target );
    }
	
	static final class ClassNode extends TypeCheckNode
	{
		
		public ClassNode( Token token, QueryNode inner )
		{
			super( token, inner );
			this.resultClass = Class.class;
		}

        /** {@inheritDoc} */
        @Override
        protected void evaluate( Register reg )
        {
        	setResult( reg.resolveValue() );
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		return super.toLogNode();
        }
		
		@Override
		String getOpName()
		{
			return "type";
		}

	}
	
	/**
	 * A boolean expression testing the type id of the referred object.
	 */
    public static final class BooleanCheckNode extends TypeCheckNode
    {
    	
    	/** The type id to compare with. */
        int targetTypeId;
        boolean negated;
    	
    	public BooleanCheckNode( Token token, QueryNode target, int targetTypeId, boolean checkMode )
        {
            super( token, target );
            // The target node's source is cleared when it is wrapped in a type check.
            target.setSource( null );
            this.targetTypeId = targetTypeId;
            this.negated = checkMode;
            this.resultClass = boolean.class;
        }
    	
    	/**
    	 * With the flag set, the map keeps at most the target id, and only if it was present;
    	 * otherwise only the target id is removed.
    	 */
    	public void applyTo( IntObjectMap map )
    	{
    		if ( negated )
    		{
    			boolean present = map.get( targetTypeId ) != null;
    			map.clear();
    			if ( present )
    			{
    				map.put( targetTypeId, Boolean.TRUE );
    			}
    		}
    		else
    		{
    			map.remove( targetTypeId );
    		}
    	}
    	
    	/**
    	 * Adds the target id and returns true only when the flag is set.
    	 */
    	public boolean addIfChecked( IntArrayList list )
    	{
    		if ( negated )
    		{
    			list.add( targetTypeId );
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	
        /** {@inheritDoc} */
        @Override
        protected void evaluate( Register reg )
        {
        	Value val = reg.getValue();
        	if ( val instanceof IntValue )
        	{
        		// With the flag set the result is true when the ids are equal; cleared, true when
        		// they differ. A non-integer value yields a null result.
        		setBoolResult( negated == ( ( (IntValue )val ).getValue() == targetTypeId ) );
        	}
        	else
        	{
        		setNullResult();
        	}
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		LogNode lgn = super.toLogNode();
    		lgn.put( "targetTypeId", targetTypeId );
    		lgn.put( "checkMode", negated );
    		return lgn;
        }
		
		@Override
		String getOpName()
		{
			return "typeCheck";
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder( 64 );
			builder.append( symbol );
			builder.append( negated ? "!" : "~" );
			builder.append( targetTypeId );
			return builder.toString();
	    }

    }
	
    /**
     * A boolean expression testing whether the referred object is an instance of a class.
     */
    static final class InstanceOfNode extends TypeCheckNode
    {
    	
        Class targetClass;

        InstanceOfNode( Token token, QueryNode target, Class targetClass )
        {
            super( token, target );
            this.targetClass = targetClass;
            this.resultClass = boolean.class;
            // Rejected when built if the operand's result class cannot be compatible with the
            // target class.
            if ( !TypeHelper.isCompatible( target.getResultClass(), targetClass ) )
            {
            	throw token.error( Messages.invalidOperator.create( "instanceof" ) );
            }
        }
        
        /** {@inheritDoc} */
        @Override
        protected void evaluate( Register reg )
        {
        	setBoolResult( targetClass.isInstance( reg.getObject() ) );
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		LogNode lgn = super.toLogNode();
    		lgn.put( "target-type", targetClass.getName() );
    		return lgn;
        }
		
		@Override
		String getOpName()
		{
			return "instanceof";
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder( 64 );
			builder.append( '(' ).append( symbol ).append( ')' );
			builder.append( " instanceof " );
			builder.append( targetClass.getName() ).append( ')' );
			return builder.toString();
	    }
		
    }
    
    /**
     * A node implementing cast operation.
     */
    static final class CastNode extends TypeCheckNode
    {
    	
    	final int opCode;
    	
        CastNode( Token token, QueryNode operand, Class targetClass )
        {
            super( token, operand );
            this.resultClass = targetClass;
            // The operand is given the manager's type for the target class before the cast code is
            // looked up.
            target.setType( session.getTypes().getTypeOf( targetClass ) );
            this.opCode = ValueUtil.codeOf( targetClass );
        }
        
        /** {@inheritDoc} */
        @Override
        protected void evaluate( Register reg )
        {
        	if ( reg.getObject() != null )
        	{
        		// A null or incompatible value makes the result null instead of failing.
        		if ( TypeHelper.isCompatible( resultClass, reg.getObject().getClass() ) )
        		{
		        	Value val = reg.getValue();
		        	switch ( opCode )
		        	{
		                // Listed codes convert the value to the target's numeric or boolean form;
		                // narrow integer targets go through int, and boolean becomes true for any
		                // non-zero value.
		                case -21:
		                	setResult( NumberConverter.of( val.toBigDecimal() ) );
		                	break;
		                case -16:
		                	setResult( BigIntegerValue.of( val.toBigInteger2() ) );
		                	break;
		                case -19:
		                	setResult( DoubleValue.of( val.toDouble() ) );
		                	break;
		                case -18:
		                	setResult( FloatValue.of( val.toFloat() ) );
		                	break;
		                case -13:
		                	setResult( LongValue.of( val.longValue() ) );
		                	break;
		                case -11:
		                	setResult( IntegerValue.of( val.intValue() ) );
		                	break;
		                case -9:
		                	setResult( ShortValue.of( val.intValue() ) );
		                	break;
		                case -6:
		                	setResult( CharValue.of( val.intValue() ) );
		                	break;
		                case -5:
		                	setResult( ByteValue.of( val.intValue() ) );
		                	break;
		                case -2:
		                	setResult( BoolValue.of( val.isNonZero() ) );
		                	break;
		                // Any other target code is handled by the generic evaluation.
		                default:
		                	evaluateGeneric( reg );
		        	}
	        	}
	        	else
	        	{
	        		setNullResult();
	        	}
        	}
        	else
        	{
        		setNullResult();
        	}
        }
		
		@Override
		String getOpName()
		{
			return "casting";
		}
		
    }
    
}
