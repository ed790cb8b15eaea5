package com.fenvedex.core;

import com.fenvedex.spi.OType;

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
    	Value val = operand1.getRegister().getValue();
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

    /**
     * The class of a register's value: the class of its object, or, for a reference that is not
     * materialized (a query run on the storage side reads records as references), the class of
     * its type. Null for null.
     */
    static Class valueClass( RegisterField reg )
    {
    	Object obj = reg.getObject();
    	if ( obj instanceof Value )
    	{
    		OType type = reg.getValueType();
    		return ( type != null ) ? type.getSysType() : null;
    	}
    	return ( obj != null ) ? obj.getClass() : null;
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
        protected void evaluate( RegisterField reg )
        {
        	setValue( reg.resolveValue() );
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		return super.toLogNode();
        }
		
		@Override
		String getNodeName()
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
        /** True for an equality test (= or ==), false for an inequality test. */
        boolean equal;
    	
    	public BooleanCheckNode( Token token, QueryNode target, int targetTypeId, boolean checkMode )
        {
            super( token, target );
            // The literal compared with the target is unlinked when the target is wrapped in a
            // type check.
            target.setNext( null );
            this.targetTypeId = targetTypeId;
            this.equal = checkMode;
            this.resultClass = boolean.class;
        }
    	
    	/**
    	 * With the flag set, the map keeps at most the target id, and only if it was present;
    	 * otherwise only the target id is removed.
    	 */
    	public void applyTo( IntObjectMap map )
    	{
    		if ( equal )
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
    		if ( equal )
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
        protected void evaluate( RegisterField reg )
        {
        	Value val = reg.getValue();
        	if ( val instanceof IntValue )
        	{
        		// With the flag set the result is true when the ids are equal; cleared, true when
        		// they differ. A non-integer value yields a null result.
        		setBoolean( equal == ( ( (IntValue )val ).getValue() == targetTypeId ) );
        	}
        	else
        	{
        		setNull();
        	}
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		LogNode lgn = super.toLogNode();
    		lgn.addAttribute( "targetTypeId", targetTypeId );
    		lgn.addAttribute( "checkMode", equal );
    		return lgn;
        }
		
		@Override
		String getNodeName()
		{
			return "typeCheck";
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder( 64 );
			builder.append( firstOperand );
			builder.append( equal ? "~" : "!" );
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
            if ( target.getType() != null && !TypeHelper.isCompatible( target.getType(), targetClass ) )
            {
            	throw token.error( Messages.invalidOperator.create( "instanceof" ) );
            }
        }
        
        /** {@inheritDoc} */
        @Override
        protected void evaluate( RegisterField reg )
        {
        	Class cls = valueClass( reg );
        	setBoolean( cls != null && targetClass.isAssignableFrom( cls ) );
        }
     
    	/** {@inheritDoc} */
    	@Override
    	public LogNode toLogNode()
        {
    		LogNode lgn = super.toLogNode();
    		lgn.addAttribute( "target-type", targetClass.getName() );
    		return lgn;
        }
		
		@Override
		String getNodeName()
		{
			return "instanceof";
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder( 64 );
			builder.append( '(' ).append( firstOperand ).append( ')' );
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
            // The result register is given the manager's type for the target class before the cast code is
            // looked up.
            reg.setType( program.getTypeManager().getTypeOf( targetClass ) );
            this.opCode = ValueUtil.codeOf( targetClass );
        }
        
        /** {@inheritDoc} */
        @Override
        protected void evaluate( RegisterField reg )
        {
        	Class cls = valueClass( reg );
        	if ( cls != null )
        	{
        		// A null or incompatible value makes the result null instead of failing.
        		if ( TypeHelper.isCompatible( resultClass, cls ) )
        		{
		        	Value val = reg.getValue();
		        	switch ( opCode )
		        	{
		                // Listed codes convert the value to the target's numeric or boolean form;
		                // narrow integer targets go through int, and boolean becomes true for any
		                // non-zero value.
		                case -21:
		                	setValue( NumberConverter.of( val.toBigDecimal() ) );
		                	break;
		                case -16:
		                	setValue( BigIntegerValue.of( val.toBigInteger2() ) );
		                	break;
		                case -19:
		                	setValue( DoubleValue.of( val.toDouble() ) );
		                	break;
		                case -18:
		                	setValue( FloatValue.of( val.toFloat() ) );
		                	break;
		                case -13:
		                	setValue( LongValue.of( val.longValue() ) );
		                	break;
		                case -11:
		                	setValue( IntegerValue.of( val.intValue() ) );
		                	break;
		                case -9:
		                	setValue( ShortValue.of( val.intValue() ) );
		                	break;
		                case -6:
		                	setValue( CharValue.of( val.intValue() ) );
		                	break;
		                case -5:
		                	setValue( ByteValue.of( val.intValue() ) );
		                	break;
		                case -2:
		                	setValue( BoolValue.of( val.isNonZero() ) );
		                	break;
		                // Any other target keeps the operand's value as it is.
		                default:
		                	copyFrom( reg );
		        	}
	        	}
	        	else
	        	{
	        		setNull();
	        	}
        	}
        	else
        	{
        		setNull();
        	}
        }
		
		@Override
		String getNodeName()
		{
			return "casting";
		}
		
    }
    
}
