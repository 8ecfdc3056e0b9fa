package dalmefen.features;

import dalmefen.DalmeFenFeature;
import dalmefen.DalmeFenLogic;
import dalmefen.FeatureID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import salt.SALTMessage;
import salt.SALTMessage.MessageCategory;
import salt.SALTMessage.MessageWay;
import salt.SALTState;

/**
 * @class DalmeFenCPUFeature
 * Feature for manipulation with FST registers from within the FST instructions.
 * Each register can hold some value as a string.
 *<pre>
 * Following instructions and conditions (instruction code in parentesses) are
 * available:
 *   - basic arithmetic operations (+=,-=,*=,/=)
 *   - set instruction (=)
 *   - string concat operation (.=)
 *   - equality, difference, less, less or equal, greater and greather or equal (==,!=,<,<=,>,>=)
 *
 * If instructions are not applicable for the operands (for example + instruction
 * for string type), nothing will happen. Conditions can be used
 * on all types.
 *
 * Registers can be accesed using name r[number] (for example r1) from output or input messages.
 *</pre>
 */
@FeatureID("cpu")
public class DalmeFenCPUFeature implements DalmeFenFeature
{
	/**
	 * @class InstructionCode
	 * Contains CPU instruction opcodes.
	 */
	public enum InstructionCode
	{
		/**
		 * Set value instruction.
		 */
		SET( "=",                                 // Operation
			 new int[] { TYPE_REGISTER | TYPE_ALL_VALUES, TYPE_ALL_VALUES }  // Arguments
		   ),
		   
		/**
		 * Add instruction.
		 */
		ADD( "+=",
			 new int[] { TYPE_REGISTER | TYPE_INTEGER | TYPE_FLOAT, TYPE_INTEGER | TYPE_FLOAT }
		   ),
		   
		/**
		 * Substract instruction.
		 */
		SUB( "-=",
			 new int[] { TYPE_REGISTER | TYPE_INTEGER | TYPE_FLOAT, TYPE_INTEGER | TYPE_FLOAT }
		   ),
		   
		/**
		 * Multiply instruction.
		 */
		MUL( "*=",
			 new int[] { TYPE_REGISTER | TYPE_INTEGER | TYPE_FLOAT, TYPE_INTEGER | TYPE_FLOAT }
		   ),
		   
		/**
		 * Divide instruction.
		 */
		DIV( "/=",
			 new int[] { TYPE_REGISTER | TYPE_INTEGER | TYPE_FLOAT, TYPE_INTEGER | TYPE_FLOAT }
		   ),
		  
		/**
		 * Concat instruction.
		 */
		CONCAT( ".=",
			    new int[] { TYPE_REGISTER | TYPE_STRING, TYPE_STRING }
			  );
		
		// Fields.
		private String opStr;
		/**
		 * One type bitmask per operand, so the array length is the parameter count a message must
		 * have. A mask with TYPE_REGISTER requires that operand to name a register.
		 */
		private int[]  operands;
		
		/**
		 * Creates a new {@see InstructionCode} enumeration member.
		 * @param opStr    String representation of the instruction
		 * @param operands Type bitmasks of the instruction operands
		 */
		private InstructionCode( String opStr, int[] operands )
		{
			this.opStr    = opStr;
			this.operands = operands;
		}
		
		/**
		 * Returns the string representation of the instruction.
		 * @return String representation of the instruction
		 */
		@Override
		public String toString()
		{
			return opStr;
		}
		
		/**
		 * @return Number of operand bands for the instruction.
		 */
		public int getArgsCount()
		{
			return operands.length;
		}
		
		/**
		 * @return Operand types.
		 */
		public int[] getArgsTypes()
		{
			// Returns the shared array itself. Callers clone it before narrowing, or every later
			// message would see the narrowed masks.
			return operands;
		}
		
		/**
		 * Returns the instruction opcode by its string representation.
		 * @param op The instruction as string
		 * @return The instruction opcode
		 * @exception IllegalArgumentException if the <code>op</code> is not a valid instruction.
		 */
		public static InstructionCode valueOfByOp( String op )
				throws IllegalArgumentException
		{
			// Exact, case-sensitive match on the operator text; an unknown or null op throws.
			for( InstructionCode code: InstructionCode.values() )
			{
				if( code.opStr.equals(op) )
				{
					return code;
				}
			}
			throw new IllegalArgumentException();
		}
	};
	
	/**
	 * @class ConditionCode
	 * Contains CPU condition opcodes.
	 */
	public enum ConditionCode
	{
		/**
		 * Conditions have no register flag: operands are compared as given, not looked up as
		 * register names.
		 */
		EQUALS( "==", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } ),
		DIFFERENT( "!=", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } ),
		LESS( "<", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } ),
		LESS_EQUAL( "<=", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } ),
		GREATER( ">", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } ),
		GREATER_EQUAL( ">=", new int[] { TYPE_ALL_VALUES, TYPE_ALL_VALUES } );
		
		// Fields.
		private String opStr;
		private int[]  operands;
		
		/**
		 * Creates a new {@see ConditionCode} enumeration member.
		 * @param opStr    String representation of the condition
		 * @param operands Type bitmasks of the condition operands
		 */
		private ConditionCode( String opStr, int[] operands )
		{
			this.opStr    = opStr;
			this.operands = operands;
		}
		
		/**
		 * Returns the string representation of the condition.
		 * @return String representation of the condition
		 */
		@Override
		public String toString()
		{
			return opStr;
		}
		
		/**
		 * @return Number of operand bands for the condition.
		 */
		public int getArgsCount()
		{
			return operands.length;
		}
		
		/**
		 * @return Operand types.
		 */
		public int[] getArgsTypes()
		{
			return operands;
		}
		
		/**
		 * Returns the condition opcode by its string representation.
		 * @param op The condition as string
		 * @return The condition opcode
		 * @exception IllegalArgumentException if the <code>op</code> is not a valid condition.
		 */
		public static ConditionCode valueOfByOp( String op )
				throws IllegalArgumentException
		{
			for( ConditionCode code: ConditionCode.values() )
			{
				if( code.opStr.equals(op) )
				{
					return code;
				}
			}
			throw new IllegalArgumentException();
		}
	};
	
	/**
	 * @interface DalmeFenCPURenderer
	 * This interface can be used by renderers to obtain information from CPU.
	 */
	public interface DalmeFenCPURenderer
	{
		/**
		 * Called when some register's value changes.
		 * @param number The register number. Number of all available registers is stored in the constant REGISTERS_NUMBER of DalmeFenCPUFeature.
		 * @param value Current register value.
		 */
		void registerChanged( int number, String value );
		
		/// Called when the registers are reset.
		void registersReset();
	};
	
	/// Operand values bitmask for values with all allowed types.
	private static final int TYPE_ALL_VALUES = DalmeFenCPUFeature.TYPE_INTEGER | DalmeFenCPUFeature.TYPE_FLOAT | DalmeFenCPUFeature.TYPE_STRING;

	/// Operand values bitmask for register.
	private static final int TYPE_REGISTER = 0x0008;
	
	/// Operand value is integer.
	private static final int TYPE_INTEGER = 0x0001;
	
	/// Operand value is floating point number.
	private static final int TYPE_FLOAT = 0x0002;

	/// Operand value is string.
	private static final int TYPE_STRING = 0x0004;

	// Private fields.
	Pattern registerPattern = Pattern.compile( "^r(\\d{1,2})$" );
	
	// Renderer.
	private DalmeFenCPURenderer renderer;

	// Number of registers.
	public static final int REGISTERS_NUMBER = 32;
	
	// Registers.
	private String[] registers = new String[REGISTERS_NUMBER];
	
	/**
	 * Creates a new {@See DalmeFenCPUFeature} instance.
	 * @param fst The logic that the feature is attached to
	 */
	public DalmeFenCPUFeature( DalmeFenLogic fst )
	{
		if( this.renderer != null )
		{
			this.renderer.registersReset();
		}
	}
	
	/**
	 * Sets the renderer.
	 * @param renderer The new renderer.
	 */
	public void setRenderer( DalmeFenCPURenderer renderer )
	{
		this.renderer = renderer;
	}
	
	/**
	 * Sets given register to given value.
	 * @param name Register name (r1, where 1 can be up to 2-digits number) (case sensitive)
	 * @param newValue The new register value
	 */
	public void setRegister( String name, String newValue )
	{
		// Names that are not a valid register are ignored without error.
		Integer register = this.getRegisterIndex( name );
		
		if( register != null )
		{
			this.registers[register] = newValue;
			
			if( this.renderer != null )
			{
				this.renderer.registerChanged( register, newValue );
			}
		}
	}
	
	/**
	 * Sets given register to integer value.
	 * @param name Register name (r1, where 1 can be up to 2-digits number) (case sensitive)
	 * @param newValue The new register value
	 */
	public void setRegister( String name, int newValue )
	{
		this.setRegister( name, Integer.toString( newValue ) );
	}

	/**
	 * Sets given register to float value.
	 * @param name Register name (r1, where 1 can be up to 2-digits number) (case sensitive)
	 * @param newValue The new register value
	 */
	public void setRegister( String name, float newValue )
	{
		// Float.toString always gives a decimal form, e.g. 3f becomes "3.0". That no longer parses
		// as an integer, so later arithmetic on that register uses float.
		this.setRegister( name, Float.toString( newValue ) );
	}

	@Override
	public boolean evaluateInput( SALTMessage msg )
	{
		// False unless the message is a logic-category condition with a known operator and exactly
		// two parameters.
		boolean result = false;
		
		if( msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_LOGIC )
		{
			ConditionCode code = null;
			int[] bandTypes;
			
			try
			{
				code = ConditionCode.valueOfByOp( msg.getMessage() );
			}
			catch( IllegalArgumentException exc )
			{
				return result;
			}
			
			if( code.getArgsCount() != msg.getParameters().length )
			{
				return result;
			}
				
			bandTypes = code.getArgsTypes().clone();
			
			// Narrow the operand types down to the types both operand values match.
			bandTypes[0] = getTypes( msg.getParameters()[0], bandTypes[0], false );
			// Masking with the first operand's remaining types picks a type both values fit, tried
			// as integer, then float, then string. "3" and "3.0" both fit only float, so 3.0 ==
			// 3.0 is true. "abc" and "3" fit only string. "" fits integer and counts as 0, so ""
			// == "0" is true. If no type remains, every condition is false.
			bandTypes[1] = getTypes( msg.getParameters()[1], bandTypes[1] & bandTypes[0], false );
			
			switch( code )
			{
			case EQUALS:
				// The integer bit in the second mask also guarantees the first operand parses as
				// an integer, because that mask was already narrowed by the first.
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ).intValue() == this.getInteger( msg.getParameters()[1], false ).intValue() )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ).floatValue() == this.getFloat( msg.getParameters()[1], false ).floatValue() )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					if( msg.getParameters()[0].equals( msg.getParameters()[1] ) )
					{
						result = true;
					}
				}
				
				break;
				
			case DIFFERENT:
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ).intValue() != this.getInteger( msg.getParameters()[1], false ).intValue() )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ).floatValue() != this.getFloat( msg.getParameters()[1], false ).floatValue() )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					if( !msg.getParameters()[0].equals( msg.getParameters()[1] ) )
					{
						result = true;
					}
				}
				
				break;
				
			case LESS:
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ) < this.getInteger( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ) < this.getFloat( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					// Strings compare by char value, so "B" < "a"; two numeric texts never reach
					// here because they match integer or float first.
					if( msg.getParameters()[0].compareTo( msg.getParameters()[1] ) < 0 )
					{
						result = true;
					}
				}
				
				break;
				
			case LESS_EQUAL:
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ) <= this.getInteger( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ) <= this.getFloat( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					if( msg.getParameters()[0].compareTo( msg.getParameters()[1] ) <= 0 )
					{
						result = true;
					}
				}
				
				break;
				
			case GREATER:
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ) > this.getInteger( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ) > this.getFloat( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					if( msg.getParameters()[0].compareTo( msg.getParameters()[1] ) > 0 )
					{
						result = true;
					}
				}
				
				break;
				
			case GREATER_EQUAL:
				if( (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					if( this.getInteger( msg.getParameters()[0], false ) >= this.getInteger( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					if( this.getFloat( msg.getParameters()[0], false ) >= this.getFloat( msg.getParameters()[1], false ) )
					{
						result = true;
					}
				}
				else if( (bandTypes[1] & TYPE_STRING) != 0 )
				{
					if( msg.getParameters()[0].compareTo( msg.getParameters()[1] ) >= 0 )
					{
						result = true;
					}
				}
				
				break;
			}
		}
		 
		return result;
	}
	
	@Override
	public void outputMessage( SALTMessage msg )
	{
		// Acts only on logic-category messages with a known instruction and the right parameter
		// count; anything else is ignored.
		if( msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_LOGIC )
		{
			InstructionCode code = null;	
			int[] bandTypes;
			
			try
			{
				code = InstructionCode.valueOfByOp( msg.getMessage() );
			}
			catch( IllegalArgumentException exc )
			{
				return;
			}
			
			if( code.getArgsCount() != msg.getParameters().length )
			{
				return;
			}
				
			bandTypes = code.getArgsTypes().clone();
			
			// Narrow the operand types down to the types the operand values match;
			// stop when some operand matches none of them.
			for( int i = 0; i < bandTypes.length; i++ )
			{
				// With parsing on, operand 0 must be a register name from r0 to r31 and is tested
				// by its current value. Other operands are tested by their register value or
				// literal text. An unset register counts as "", which passes the integer and float
				// tests.
				bandTypes[i] = getTypes( msg.getParameters()[i], bandTypes[i], true );
				
				// One operand with no matching type cancels the whole instruction.
				if( bandTypes[i] == 0 )
				{
					return;
				}
			}
			
			switch( code )
			{
			case SET:
				// A register name as the second operand copies that register's value; any other
				// text is stored literally.
				this.setRegister( msg.getParameters()[0], this.getValue( msg.getParameters()[1] ) );
				break;
				
			case ADD:
				// Integer is tried before float: r1 = "2" plus "3" gives "5", while r1 = "2.5"
				// plus "3" gives "5.5". A literal beyond int range, such as "3000000000", fails
				// the integer test and is added as float. Integer results wrap on overflow.
				if( (bandTypes[0] & TYPE_INTEGER) != 0 && (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getInteger( msg.getParameters()[0], true ) + this.getInteger( msg.getParameters()[1], true ) );
				}
				else if( (bandTypes[0] & TYPE_FLOAT) != 0 && (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getFloat( msg.getParameters()[0], true ) + this.getFloat( msg.getParameters()[1], true ) );
				}
				
				break;
				
			case SUB:
				if( (bandTypes[0] & TYPE_INTEGER) != 0 && (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getInteger( msg.getParameters()[0], true ) - this.getInteger( msg.getParameters()[1], true ) );
				}
				else if( (bandTypes[0] & TYPE_FLOAT) != 0 && (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getFloat( msg.getParameters()[0], true ) - this.getFloat( msg.getParameters()[1], true ) );
				}
				
				break;
			
			case MUL:
				if( (bandTypes[0] & TYPE_INTEGER) != 0 && (bandTypes[1] & TYPE_INTEGER) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getInteger( msg.getParameters()[0], true ) * this.getInteger( msg.getParameters()[1], true ) );
				}
				else if( (bandTypes[0] & TYPE_FLOAT) != 0 && (bandTypes[1] & TYPE_FLOAT) != 0 )
				{
					this.setRegister( msg.getParameters()[0], this.getFloat( msg.getParameters()[0], true ) * this.getFloat( msg.getParameters()[1], true ) );
				}
				
				break;
				
			case DIV:
				// Integer division by zero will throw ArithmeticException.
				try
				{
					// Integer division truncates toward zero: "7" divided by "2" gives "3". Float
					// division by zero does not throw and stores "Infinity" or "NaN".
					if( (bandTypes[0] & TYPE_INTEGER) != 0 && (bandTypes[1] & TYPE_INTEGER) != 0 )
					{
						this.setRegister( msg.getParameters()[0], this.getInteger( msg.getParameters()[0], true ) / this.getInteger( msg.getParameters()[1], true ) );
					}
					else if( (bandTypes[0] & TYPE_FLOAT) != 0 && (bandTypes[1] & TYPE_FLOAT) != 0 )
					{
						this.setRegister( msg.getParameters()[0], this.getFloat( msg.getParameters()[0], true ) / this.getFloat( msg.getParameters()[1], true ) );
					}
				}
				catch( ArithmeticException exc )
				{
					// Reset register to zero.
					this.setRegister( msg.getParameters()[0], "0" );
				}
				
				break;
			
			case CONCAT:
				// Both values are taken as text, and an unset register adds "", so r1 = "ab" with
				// "c" gives "abc".
				this.setRegister( msg.getParameters()[0], this.getValue( msg.getParameters()[0] ) + this.getValue( msg.getParameters()[1] ) );
				break;
			}
		}
	}

	@Override
	public String parseParameter( SALTMessage msg, int id )
	{
		// Parameters of logic output messages are instruction operands and keep their register names.
		if( msg.getWay() == MessageWay.MESSAGE_WAY_OUTPUT && msg.getCategory() == MessageCategory.MESSAGE_CATEGORY_LOGIC )
		{
			return null;
		}
		else
		{
			// For any other message a register name yields its value, "" if unset, and any other
			// parameter yields null.
			return this.replaceRegisters( msg.getParameters()[id] );
		}
	}

	@Override
	public void stateChanged( SALTState newState )
	{
	}
	
	@Override
	public void started( SALTState state )
	{
	}
	
	@Override
	public void reseted()
	{
		// A fresh array leaves every register unset (null), which reads as "" and as 0 in
		// arithmetic.
		this.registers = new String[REGISTERS_NUMBER];
		
		if( this.renderer != null )
		{
			this.renderer.registersReset();
		}
	}
	
	/**
	 * Returns value for the given register name.
	 * @param input Register name.
	 * @return If the input is not a register name, null is returned. Otherwise the register value is returned.
	 */
	private String replaceRegisters( String input )
	{
		String output = null;
		Integer register = this.getRegisterIndex( input );
	
		if( register != null )
		{
			output = this.registers[register];
			// Null register is register with unset value.
			if( output == null )
			{
				output = "";
			}
		}
		
		return output;
	}
	
	/**
	 * Gets the integer value for the <code>input</code>.
	 * @param input The input value or register name.
	 * @param parse If the input value should be parsed.
	 * @return Integer value.
	 */
	private Integer getInteger( String input, boolean parse )
	{
		String value = input;
		
		if( parse )
		{
			value = this.getValue( input );
		}
		
		// An empty value, such as an unset register, counts as 0.
		if( "".equals( value ) )
		{
			value = "0";
		}

		// Callers check the value with getTypes first; text that is not an integer would throw
		// NumberFormatException here.
		return Integer.parseInt( value );
	}
	
	/**
	 * Gets the float value for the <code>input</code>.
	 * @param input The input value or register name.
	 * @param parse If the input value should be parsed.
	 * @return Float value.
	 */
	private Float getFloat( String input, boolean parse )
	{
		String value = input;
		
		if( parse )
		{
			value = this.getValue( input );
		}
		
		if( "".equals( value ) )
		{
			value = "0";
		}
		
		return Float.parseFloat( value );
	}
	
	/**
	 * Returns register value.
	 * @param input Register name or value.
	 * @return Register value, or the input itself if it is not a register name.
	 */
	private String getValue( String input )
	{
		String value = null;
		
		if( input == null )
		{
			value = null;
		}
		else
		{
			Integer register = getRegisterIndex( input );
			
			if( register != null )
			{
				value = this.registers[register];
				// Null register is register with unset value.
				if( value == null )
				{
					value = "";
				}
			}
			else
			{
				// Text that is not a register name is its own value, so "5" stays "5" but "r5"
				// reads register 5.
				value = input;
			}
		}
		
		return value;
	}
	
	/**
	 * Returns register index for the <code>input</code>.
	 * @param input Input register mame.
	 * @return If not register, null is returned. Else the index is returned.
	 */
	private Integer getRegisterIndex( String input )
	{
		Integer register = null;
		
		if( input == null )
		{
			register = null;
		}
		else
		{
			Matcher mat =  this.registerPattern.matcher( input );
			
			// The pattern accepts a lowercase r and one or two digits, r0 to r99, and "r07" reads
			// as 7. Indices from 32 up are rejected below, so "r40" and "R5" both give null.
			if( mat.matches() )
			{
				register = new Integer( mat.group(1) );
				if( register >= this.registers.length )
				{
					register = null;
				}
			}
		}
		
		return register;
	}
	
	/**
	 * Returns operand types.
	 * @param input  Operand (can be register name)
	 * @param type   Types for which we want to test the value (bitmask of the TYPE_ constants ored together)
	 * @param bParse Set to true if <code>input</code> needs to be parsed and the value needs to be extracted.
	 * @return The <code>type</code> bitmask with the types the value doesn't match unset, or 0 if a register operand is not a register name.
	 */
	private int getTypes( String input, int type, boolean bParse )
	{
		// Start from all requested types and clear the ones the value fails.
		int types = type;
		
		// If the value is a register, then use register value as input value.
		if( bParse )
		{
			if( (type & TYPE_REGISTER) != 0 )
			{
				// The operand must be a register name.
				Integer id = getRegisterIndex( input );
				if( id ==null )
				{
					// Returning 0 makes outputMessage drop the instruction.
					return 0;
				}
				input = this.registers[id];
				if( input == null )
				{
					input = "";
				}
			}
			else
			{
				input = this.getValue( input );
			}
		}
		
		if( (type & TYPE_FLOAT) != 0 )
		{
			// Empty text keeps the numeric bits, so an unset register passes as 0.
			// Float.parseFloat also accepts forms such as "1e3" and "NaN", which then count as
			// float.
			if( !"".equals( input ) )
			{
				try
				{
					Float.parseFloat( input );
				}
				catch( NumberFormatException exc )
				{
					types &= ~TYPE_FLOAT;
				}
			}
		}

		if( (type & TYPE_INTEGER) != 0 )
		{
			if( !"".equals( input ) )
			{
				try
				{
					Integer.parseInt( input );
				}
				catch( NumberFormatException exc )
				{
					types &= ~TYPE_INTEGER;
				}
			}
		}

		if( (type & TYPE_STRING) != 0 )
		{
			if( input == null )
			{
				// Any non-null text, numeric or not, can be treated as a string.
				types &= ~TYPE_STRING;
			}
		}

		return types;
	}
}
