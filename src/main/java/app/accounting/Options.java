/*
 * Parses a postfix token list into a typed SQL operand, which is a single column, parameter or
 * literal, or an expression tree of nested XArray nodes, and evaluates it against one row or
 * against an array holding one row per table. Construction type-checks the tree once, using
 * integer codes on an IntStack, and rejects mismatched operands with ExpressionException.
 * Evaluation walks the tree recursively, normalising column values and applying three-valued
 * logic. A missing row propagates the private UNDEFINED sentinel inside the tree, and the public
 * evaluate methods turn it into null. LIKE patterns become regular expressions that are compiled
 * and cached per instance.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Every final field must be assigned exactly once on each constructor path, which is why the
 * single-token branch returns early instead of falling through to the tree parser.
 */
public final class Options {
	/**
	 * Holds a ColumnRef for kind 0, the SqlToken for kind 1, the literal or null for kind 2, and
	 * the root node for kind 3; evaluate dispatches on kind, toString and the name collectors on
	 * this object's class.
	 */
	private final Object value;
	/**
	 * SqlTypes code of the result, or 0 for a NULL literal or a bare parameter, whose type is
	 * unknown when the operand is built.
	 */
	private final int type;
	/**
	 * Code of a leading MAX, MIN or SUM token, or of the COUNT token itself; 0 when no aggregate
	 * was given.
	 */
	private final int function;
	// 0: column reference, 1: parameter token, 2: literal value, 3: expression tree
	private final int kind;

	/**
	 * Created on the first LIKE evaluation; maps raw pattern text to its compiled Pattern so later
	 * rows reuse it.
	 */
	private HashMap patternCache;

	// Result of an operand whose row is missing
	private static final Object UNDEFINED=new Object();

	// Upper-cases characters and folds accented letters and line breaks
	private static final char[] ACCENT_MAP=new char[256];

	/**
	 * Fills all 256 entries once, e.g. 'é' to 'E', 'b' to 'B' and a tab to a space; characters
	 * from 256 up are never looked up and are kept as they are.
	 */
	static
	{
	for(char c=0;c<ACCENT_MAP.length;c++)
		{
		char mapped;
		switch(c)
			{
			case 'á':
			case 'à':
			case 'Á':
			case 'À':
				{
				mapped='A';
				}
			break;
			case 'é':
			case 'è':
			case 'É':
			case 'È':
				{
				mapped='E';
				}
			break;
			case 'í':
			case 'ì':
			case 'Í':
			case 'Ì':
				{
				mapped='I';
				}
			break;
			case 'ó':
			case 'ò':
			case 'Ó':
			case 'Ò':
				{
				mapped='O';
				}
			break;
			case 'ú':
			case 'ù':
			case 'Ú':
			case 'Ù':
			case 'ü':
			case 'Ü':
				{
				mapped='U';
				}
			break;
			case 'ñ':
			case 'Ñ':
				{
				mapped='N';
				}
			break;
			case 'ç':
			case 'Ç':
				{
				mapped='C';
				}
			break;
			case '\n':
			case '\r':
			case '\t':
				{
				mapped=' ';
				}
			break;
			default:
				{
				mapped=Character.toUpperCase(c);
				}
			break;
			}
		ACCENT_MAP[c]=mapped;
		}
	}

	public Options(final String schema,final FromClause context,final XArray tokens)
	{
	this(schema,null,context,tokens);
	}

	/**
	 * Uses the column's full name as the table name given to ColumnRef, with no FROM clause
	 * context.
	 */
	public Options(final TableDefinition column,final XArray tokens)
	{
	this(column.getFullName(),column,null,tokens);
	}

	private Options(final String table,final TableDefinition column,final FromClause context,final XArray tokens)
	{
	// A single token of a listed kind becomes a leaf operand; any other single token, and every
	// longer list, goes through the tree parser below.
	if(tokens.size()==1)
		{
		final SqlToken t=(SqlToken)tokens.get(0);
		switch(t.getCode())
			{
			case SqlToken.LOGIC:
				{
				this.type=SqlTypes.TYPE_BIT;
				this.value=(Boolean)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			case SqlToken.CHAR:
				{
				this.type=SqlTypes.TYPE_CHAR;
				this.value=(String)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			// Token code 35 carries an XDate literal, and code 43 further down carries an XTime.
			case 35:
				{
				this.type=SqlTypes.TYPE_DATE;
				this.value=(XDate)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			// COUNT has no value and is recorded only through function; toString relies on the
			// null value to print it.
			case SqlToken.COUNT:
				{
				this.type=SqlTypes.TYPE_INTEGER;
				this.value=null;
				this.function=t.getCode();
				this.kind=2;
				}
			return;
			case SqlToken.INTEGER:
				{
				this.type=SqlTypes.TYPE_INTEGER;
				this.value=(Integer)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			case SqlToken.DECIMAL:
				{
				this.type=SqlTypes.TYPE_DECIMAL;
				this.value=(BigDecimal)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			case SqlToken.NULL:
				{
				this.type=0;
				this.value=null;
				this.function=0;
				this.kind=2;
				}
			return;
			case 43:
				{
				this.type=SqlTypes.TYPE_TIME;
				this.value=(XTime)t.getObject();
				this.function=0;
				this.kind=2;
				}
			return;
			case SqlToken.IDENTIFICE:
				{
				final ColumnRef r=new ColumnRef(table,column,context,t.toString());
				this.type=r.type;
				this.value=r;
				this.function=0;
				this.kind=0;
				}
			return;
			// The token is kept rather than its object, so evaluate reads the object at each call,
			// not at construction.
			case SqlToken.PARAM:
				{
				this.type=0;
				this.value=t;
				this.function=0;
				this.kind=1;
				}
			return;
			}
		}
	final XArray nodes=new XArray();
	final IntStack types=new IntStack();
	final Iterator i=tokens.iterator();
	int fun=0;
	// A leading function token is consumed and remembered
	switch(((SqlToken)tokens.get(0)).getCode())
		{
		case SqlToken.MAX:
		case SqlToken.MIN:
		case SqlToken.SUM:
			{
			// Advancing the shared iterator keeps the function token away from parseTokens; an
			// aggregate over one column therefore yields a kind-3 operand whose root is that
			// ColumnRef.
			fun=((SqlToken)i.next()).getCode();
			}
		break;
		}
	this.function=fun;
	parseTokens(table,column,context,nodes,types,i);
	// parseTokens has already verified that exactly one node and one type code remain.
	this.value=nodes.remove(0);
	this.type=resultType(types);
	this.kind=3;
	}

	// Builds the operand tree from tokens in postfix order, tracking the operand type codes on a stack
	private void parseTokens(final String table,final TableDefinition column,final FromClause context,final XArray nodes,final IntStack types,final Iterator i)
	{
	// Each operator pops the right operand first, then the left, and pushes one combined node and
	// its result code; codes follow resultType (13 BIT, 15 CHAR, 35 DATE, 43 TIME, 63 INTEGER, 64
	// DECIMAL, 11 BINARY), plus 62 for NULL and 68 for a parameter whose object is null.
	while(i.hasNext())
		{
		final SqlToken t=(SqlToken)i.next();
		switch(t.getCode())
			{
			case SqlToken.AND:
			case SqlToken.OR:
				{
				// Both sides must be BIT or an unbound parameter, so a CHAR column AND TRUE
				// throws.
				final int t2=types.pop();
				final int t1=types.pop();
				final Object v2=nodes.remove(nodes.size()-1);
				final Object v1=nodes.remove(nodes.size()-1);
				switch(t1)
					{
					case 13:
					case 68:
						{
						switch(t2)
							{
							case 13:
							case 68:
								{
								}
							break;
							default:
								{
								throw new ExpressionException("Tipos incompatibles.");
								}
							}
						}
					break;
					default:
						{
						throw new ExpressionException("Tipos incompatibles.");
						}
					}
				types.push(13);
				// Binary nodes are three-element XArrays of operator, left and right; evaluateNode
				// and formatTree rely on this layout and size.
				final XArray node=new XArray(3);
				node.add(t);
				node.add(v1);
				node.add(v2);
				nodes.add(node);
				}
			break;
			case SqlToken.LOGIC:
				{
				types.push(13);
				nodes.add((Boolean)t.getObject());
				}
			break;
			case SqlToken.CHAR:
				{
				types.push(15);
				nodes.add((String)t.getObject());
				}
			break;
			case SqlToken.LIKE:
			case SqlToken.RELOP:
				{
				int t2=types.pop();
				int t1=types.pop();
				// A NULL operand takes the type of the other one
				if(t2==62)
					t2=t1;
				if(t1==62)
					t1=t2;
				final Object v2=nodes.remove(nodes.size()-1);
				final Object v1=nodes.remove(nodes.size()-1);
				// A parameter with type PARAM skips checking, since its value is only known at
				// evaluation.
				if(t1!=68&&t2!=68)
					{
					// Applies only when neither type is one of these codes; then both sides must
					// be INTEGER or DECIMAL.
					if(t1!=13&&t2!=13&&t1!=15&&t2!=15&&t1!=35&&t2!=35&&t1!=43&&t2!=43&&t1!=62&&t2!=62&&t1!=11&&t2!=11)
						{
						switch(t1)
							{
							case 63:
							case 64:
								{
								switch(t2)
									{
									case 63:
									case 64:
										{
										}
									break;
									default:
										{
										throw new ExpressionException();
										}
									}
								}
							break;
							default:
								throw new ExpressionException();
							}
						}
					else if(t1!=t2&&((t1!=35&&t2!=35)||(t1!=15&&t2!=15)))
						{
						// Reached when the codes differ and the pair is not a DATE with a CHAR, so
						// comparing a TIME with a CHAR throws while a DATE with a CHAR passes.
						throw new ExpressionException("Tipos incompatibles "+t1+" y "+t2+".");
						}
					}
				// Comparisons and LIKE always yield BIT.
				types.push(13);
				final XArray node=new XArray(3);
				node.add(t);
				node.add(v1);
				node.add(v2);
				nodes.add(node);
				}
			break;
			case SqlToken.MULOP:
			case SqlToken.ADDOP:
				{
				final int t2=types.pop();
				final int t1=types.pop();
				final Object v2=nodes.remove(nodes.size()-1);
				final Object v1=nodes.remove(nodes.size()-1);
				int type;
				// The result type starts from the left operand; a right operand of DECIMAL widens it,
				// so INTEGER with DECIMAL gives DECIMAL.
				switch(t1)
					{
					// An unbound parameter on the left counts as INTEGER, so a parameter times a
					// DECIMAL column gives DECIMAL; a NULL literal on either side is rejected.
					case 68:
						{
						type=63;
						}
					break;
					case 63:
						{
						type=63;
						}
					break;
					case 64:
						{
						type=64;
						}
					break;
					default:
						throw new ExpressionException("Tipo erróneo.");
					}
				switch(t2)
					{
					case 68:
						{
						}
					break;
					case 63:
						{
						}
					break;
					case 64:
						{
						type=64;
						}
					break;
					default:
						throw new ExpressionException("Tipo erróneo.");
					}
				types.push(type);
				final XArray node=new XArray(3);
				node.add(t);
				node.add(v1);
				node.add(v2);
				nodes.add(node);
				}
			break;
			case SqlToken.NOT:
				{
				// Accepts BIT or an unbound parameter and builds a two-element node, which
				// evaluateNode recognises by its size.
				final int t1=types.pop();
				final Object v1=nodes.remove(nodes.size()-1);
				if(t1!=13&&t1!=68)
					throw new ExpressionException("Tipo incompatible.");
				types.push(13);
				final XArray node=new XArray(2);
				node.add(t);
				node.add(v1);
				nodes.add(node);
				}
			break;
			case 35:
				{
				types.push(35);
				nodes.add((XDate)t.getObject());
				}
			break;
			case SqlToken.NULL:
				{
				types.push(62);
				nodes.add(null);
				}
			break;
			case SqlToken.INTEGER:
				{
				types.push(63);
				nodes.add((Integer)t.getObject());
				}
			break;
			case SqlToken.DECIMAL:
				{
				types.push(64);
				nodes.add((BigDecimal)t.getObject());
				}
			break;
			case SqlToken.PARAM:
				{
				// The type comes from the object bound when parsing: Integer, Short and Long count
				// as INTEGER, and a null object gets 68, which every operator check accepts.
				final Object o=t.getObject();
				final int t1;
				if(o==null)
					t1=68;
				else if(o instanceof String||o instanceof Character)
					t1=15;
				else if(o instanceof Boolean)
					t1=13;
				else if(isNumeric(o))
					t1=63;
				else if(o instanceof BigDecimal)
					t1=64;
				else if(o instanceof XDate)
					t1=35;
				else if(o instanceof XTime)
					t1=43;
				else
					throw new ExpressionException();
				types.push(t1);
				nodes.add(t);
				}
			break;
			case SqlToken.IDENTIFICE:
				{
				final ColumnRef r=new ColumnRef(table,column,context,t.toString());
				// columnTypeOf throws for JDBC types it does not map.
				types.push(columnTypeOf(r));
				nodes.add(r);
				}
			break;
			default:
				throw new ExpressionException();
			}
		}
	// An operand left without an operator, or a function token with nothing after it, leaves zero
	// or several nodes and is rejected.
	if(nodes.size()!=1||types.size()!=1)
		throw new ExpressionException();
	}

	/**
	 * Only these integral wrappers count; BigDecimal is tested afterwards and others, such as
	 * Double, end in the final exception.
	 */
	private boolean isNumeric(final Object o)
	{
	return o instanceof Integer||o instanceof Short||o instanceof Long;
	}

	/**
	 * Converts the last remaining code to the SqlTypes constant; NULL (62) and an unbound
	 * parameter (68) throw, so an expression whose overall type stays unknown is rejected.
	 */
	private int resultType(final IntStack stack)
	{
	int type;
	switch(stack.pop())
		{
		case 11:
			type=SqlTypes.TYPE_BINARY;
		break;
		case 13:
			type=SqlTypes.TYPE_BIT;
		break;
		case 15:
			type=SqlTypes.TYPE_CHAR;
		break;
		case 35:
			type=SqlTypes.TYPE_DATE;
		break;
		case 43:
			type=SqlTypes.TYPE_TIME;
		break;
		case 63:
			type=SqlTypes.TYPE_INTEGER;
		break;
		case 64:
			type=SqlTypes.TYPE_DECIMAL;
		break;
		default:
			throw new ExpressionException();
		}
	return type;
	}

	/**
	 * All integral widths, BIGINT included, share INTEGER (63), and the exact and floating kinds
	 * share DECIMAL (64).
	 */
	private int columnTypeOf(final ColumnRef ref)
	{
	int type;
	switch(SqlTypes.toJdbcType(ref.type))
		{
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
			{
			type=15;
			}
		break;
		case Types.DATE:
			{
			type=35;
			}
		break;
		case Types.TIME:
			{
			type=43;
			}
		break;
		case Types.BIT:
			{
			type=13;
			}
		break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:
			{
			type=63;
			}
		break;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			{
			type=64;
			}
		break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			{
			type=11;
			}
		break;
		default:
			throw new ExpressionException();
		}
	return type;
	}

	public int getType()
	{
	return this.type;
	}

	public int getCategory()
	{
	return ValueUtils.getType(this.type);
	}

	public int getFunction()
	{
	return this.function;
	}

	/**
	 * A bare column returns the value as the row holds it, whereas columns inside a tree go
	 * through readColumn's normalisation; UNDEFINED never leaves, since it becomes null.
	 */
	public Object evaluate(final Row key)
	{
	Object value;
	switch(this.kind)
		{
		case 0:
			{
			final ColumnRef ref=(ColumnRef)this.value;
			value=key.getValue(ref.length);
			}
		break;
		case 1:
			{
			final SqlToken t=(SqlToken)this.value;
			value=t.getObject();
			}
		break;
		case 2:
			{
			value=this.value;
			}
		break;
		case 3:
			{
			value=evaluateNode(this.value,key);
			if(value==UNDEFINED)
				value=null;
			}
		break;
		default:
			throw new AssertionError();
		}
	return value;
	}

	/**
	 * Dispatches on class: ColumnRef reads the row, SqlToken yields its bound object, XArray
	 * recurses, and anything else, including null for a NULL literal, is returned as the literal
	 * itself.
	 */
	private Object evaluateNode(final Object node,final Row key)
	{
	Object result;
	if(node instanceof ColumnRef)
		{
		final ColumnRef ref=(ColumnRef)node;
		result=readColumn(ref,key);
		}
	else if(node instanceof SqlToken)
		{
		final SqlToken t=(SqlToken)node;
		result=t.getObject();
		}
	else if(node==UNDEFINED)
		{
		result=UNDEFINED;
		}
	else if(!(node instanceof XArray))
		{
		result=node;
		}
	else
		{
		final XArray nodes=(XArray)node;
		final int operands=nodes.size();
		final SqlToken t=(SqlToken)nodes.get(0);
		// Size 2 is a unary node and size 3 a binary one; both operands are evaluated before
		// applyOperator, so AND and OR do not short-circuit.
		if(operands==2)
			{
			result=applyNot(t,evaluateNode(nodes.get(1),key));
			}
		else if(operands==3)
			{
			result=applyOperator(t,evaluateNode(nodes.get(1),key),evaluateNode(nodes.get(2),key));
			}
		else
			{
			throw new ExpressionException();
			}
		}
	return result;
	}

	/**
	 * Each ColumnRef picks its row by tableIndex, and a null slot means that table has no row: a
	 * bare column then yields null, while inside a tree it yields UNDEFINED.
	 */
	public Object evaluateWith(final Row[] keys)
	{
	Object value;
	switch(this.kind)
		{
		case 0:
			{
			final ColumnRef ref=(ColumnRef)this.value;
			final Row key=keys[ref.tableIndex];
			value=(key==null?null:key.getValue(ref.length));
			}
		break;
		case 1:
			{
			final SqlToken t=(SqlToken)this.value;
			value=t.getObject();
			}
		break;
		case 2:
			{
			value=this.value;
			}
		break;
		case 3:
			{
			value=evaluateNodeWith(this.value,keys);
			if(value==UNDEFINED)
				value=null;
			}
		break;
		default:
			throw new AssertionError();
		}
	return value;
	}

	/**
	 * Same walk as evaluateNode, except that columns are read through readColumnWith from the row
	 * array.
	 */
	private Object evaluateNodeWith(final Object node,final Row[] keys)
	{
	Object result;
	if(node instanceof ColumnRef)
		{
		final ColumnRef ref=(ColumnRef)node;
		result=readColumnWith(ref,keys);
		}
	else if(node instanceof SqlToken)
		{
		final SqlToken t=(SqlToken)node;
		result=t.getObject();
		}
	else if(node==UNDEFINED)
		{
		result=UNDEFINED;
		}
	else if(!(node instanceof XArray))
		{
		result=node;
		}
	else
		{
		final XArray nodes=(XArray)node;
		final int operands=nodes.size();
		final SqlToken t=(SqlToken)nodes.get(0);
		if(operands==2)
			{
			result=applyNot(t,evaluateNodeWith(nodes.get(1),keys));
			}
		else if(operands==3)
			{
			result=applyOperator(t,evaluateNodeWith(nodes.get(1),keys),evaluateNodeWith(nodes.get(2),keys));
			}
		else
			{
			throw new ExpressionException();
			}
		}
	return result;
	}

	/**
	 * Null and UNDEFINED pass through, so negating an unknown stays unknown.
	 */
	private Object applyNot(final SqlToken t,final Object operand)
	{
	if(operand==null||operand==UNDEFINED)
		return operand;
	switch(t.getCode())
		{
		case SqlToken.NOT:
			{
			return !(Boolean)operand;
			}
		default:
			throw new ExpressionException();
		}
	}

	/**
	 * Both operands arrive already evaluated; the token's text, such as "<=" or "/", picks the
	 * exact operation.
	 */
	private Object applyOperator(final SqlToken t,final Object v1,final Object v2)
	{
	Object op;
	switch(t.getCode())
		{
		case SqlToken.RELOP:
			{
			op=compareValues(t.toString(),v1,v2);
			}
		break;
		case SqlToken.MULOP:
		case SqlToken.ADDOP:
			{
			op=arithmetic(t.toString(),v1,v2);
			}
		break;
		case SqlToken.AND:
			{
			op=logicalAnd(v1,v2);
			}
		break;
		case SqlToken.OR:
			{
			op=logicalOr(v1,v2);
			}
		break;
		case SqlToken.LIKE:
			{
			op=matchesLike(v1,v2);
			}
		break;
		default:
			{
			throw new ExpressionException();
			}
		}
	return op;
	}

	/**
	 * A missing row gives UNDEFINED rather than null, keeping it apart from a stored SQL NULL.
	 */
	private Object readColumnWith(final ColumnRef ref,final Row[] keys)
	{
	Object value;
	final Row key=keys[ref.tableIndex];
	value=(key==null?UNDEFINED:readColumn(ref,key));
	return value;
	}

	/**
	 * Normalises numbers so evaluators see Integer for INTEGER, SMALLINT and TINYINT, Long for
	 * BIGINT and BigDecimal for decimal and floating types; building from toString turns a stored
	 * Double 0.1 into exactly 0.1.
	 */
	private Object readColumn(final ColumnRef ref,final Row key)
	{
	Object value=key.getValue(ref.length);
	if(value==null)
		return null;
	switch(SqlTypes.toJdbcType(ref.type))
		{
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			{
			if(!(value instanceof Integer))
				value=((Number)value).intValue();
			}
		break;
		case Types.BIGINT:
			{
			if(!(value instanceof Long))
				value=((Number)value).longValue();
			}
		break;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			{
			if(!(value instanceof BigDecimal))
				value=new BigDecimal(value.toString());
			}
		break;
		default:
		break;
		}
	return value;
	}

	/**
	 * Null and UNDEFINED count as unknown: FALSE AND anything is FALSE, TRUE AND an unknown
	 * returns that unknown, and two unknowns give UNDEFINED if either is UNDEFINED, else null.
	 */
	private Object logicalAnd(final Object v1,final Object v2)
	{
	Object value;
	final Boolean b1=(v1==null||v1==UNDEFINED?null:(Boolean)v1);
	final Boolean b2=(v2==null||v2==UNDEFINED?null:(Boolean)v2);
	if(b1!=null&&b2!=null)
		{
		value=b1&&b2;
		}
	else if(b1!=null)
		{
		value=(b1?v2:Boolean.FALSE);
		}
	else if(b2!=null)
		{
		value=(b2?v1:Boolean.FALSE);
		}
	else
		{
		value=(v1!=UNDEFINED?v2:v1);
		}
	return value;
	}

	/**
	 * TRUE OR anything is TRUE, FALSE OR an unknown returns that unknown, and two unknowns resolve
	 * as in logicalAnd, UNDEFINED winning over null.
	 */
	private Object logicalOr(final Object v1,final Object v2)
	{
	Object value;
	final Boolean b1=(v1==null||v1==UNDEFINED?null:(Boolean)v1);
	final Boolean b2=(v2==null||v2==UNDEFINED?null:(Boolean)v2);
	if(b1!=null&&b2!=null)
		{
		value=b1||b2;
		}
	else if(b1!=null)
		{
		value=(b1?Boolean.TRUE:v2);
		}
	else if(b2!=null)
		{
		value=(b2?Boolean.TRUE:v1);
		}
	else
		{
		value=(v1!=UNDEFINED?v2:v1);
		}
	return value;
	}

	/**
	 * Cases are tried in order: undefined, null, Integer pair, Long pair, text, date, time,
	 * boolean, then BigDecimal built from each value's text, so Integer 3 and BigDecimal 3.00
	 * compare equal.
	 */
	private Object compareValues(final String op,final Object v1,final Object v2)
	{
	Object value;
	if(v1==UNDEFINED||v2==UNDEFINED)
		{
		value=UNDEFINED;
		}
	else if(v1==null||v2==null)
		{
		// Otherwise nulls compare by presence, null sorting below any value and equal to another
		// null, so null < 5 and null = null are both true.
		if(v2==null&&op.equals("*="))
			value=true;
		else
			{
			final int i1=(v1==null?0:1);
			final int i2=(v2==null?0:1);
			value=compareResult(op,i1-i2);
			}
		}
	else if(v1 instanceof Integer&&v2 instanceof Integer)
		{
		value=compareResult(op,((Integer)v1).compareTo((Integer)v2));
		}
	else if(isLongPair(v1,v2))
		{
		value=compareResult(op,Long.compare(((Number)v1).longValue(),((Number)v2).longValue()));
		}
	else
		{
		final boolean s1=v1 instanceof String;
		final boolean s2=v2 instanceof String;
		if((s1||v1 instanceof Character)&&(s2||v2 instanceof Character))
			{
			value=compareResult(op,ValueUtils.compareCollated(v1.toString(),v2.toString()));
			}
		else if(v1 instanceof XDate||v2 instanceof XDate)
			{
			// A String facing a date is parsed with the XDate constructor; the XTime branch below
			// does the same.
			value=compareResult(op,(s1?new XDate((String)v1):(XDate)v1).compareTo(s2?new XDate((String)v2):(XDate)v2));
			}
		else if(v1 instanceof XTime||v2 instanceof XTime)
			{
			value=compareResult(op,(s1?new XTime((String)v1):(XTime)v1).compareTo(s2?new XTime((String)v2):(XTime)v2));
			}
		else if((v1 instanceof Boolean)&&(v2 instanceof Boolean))
			{
			final boolean b1=(Boolean)v1;
			final boolean b2=(Boolean)v2;
			// Booleans allow only equality and inequality; ordering operators throw.
			if(op.equals("=")||op.equals("*="))
				value=b1==b2;
			else if(op.equals("<>"))
				value=b1!=b2;
			else
				throw new ExpressionException();
			}
		else
			{
			final BigDecimal bd1=new BigDecimal(v1.toString());
			final BigDecimal bd2=new BigDecimal(v2.toString());
			value=compareResult(op,bd1.compareTo(bd2));
			}
		}
	return value;
	}

	/**
	 * "*=" is tested as plain equality here; its null case was already settled by compareValues.
	 */
	private Object compareResult(final String op,final int compare)
	{
	Object result;
	switch(op)
		{
		case "=":
		case "*=":
			result=(compare==0);
		break;
		case "<>":
			result=(compare!=0);
		break;
		case ">":
			result=(compare>0);
		break;
		case "<":
			result=(compare<0);
		break;
		case ">=":
			result=(compare>=0);
		break;
		case "<=":
			result=(compare<=0);
		break;
		default:
			throw new AssertionError(op);
		}
	return result;
	}

	/**
	 * Integer and Long pairs use Java arithmetic, which wraps on overflow and truncates, so 7/2
	 * gives 3; division by zero gives null instead of throwing.
	 */
	private Object arithmetic(final String op,final Object v1,final Object v2)
	{
	Object result;
	if(op.length()!=1)
		throw new ExpressionException();
	if(v1==UNDEFINED||v2==UNDEFINED)
		{
		result=UNDEFINED;
		}
	else if(v1==null||v2==null)
		{
		result=null;
		}
	else
		{
		final char type=op.charAt(0);
		if(v1 instanceof Integer&&v2 instanceof Integer)
			{
			final int i1=(Integer)v1;
			final int i2=(Integer)v2;
			switch(type)
				{
				case '+':
					{
					result=i1+i2;
					}
				break;
				case '-':
					{
					result=i1-i2;
					}
				break;
				case '*':
					{
					result=i1*i2;
					}
				break;
				case '/':
					{
					result=(i2==0?null:i1/i2);
					}
				break;
				default:
					{
					throw new ExpressionException();
					}
				}
			}
		else if(isLongPair(v1,v2))
			{
			final long l1=((Number)v1).longValue();
			final long l2=((Number)v2).longValue();
			switch(type)
				{
				case '+':
					{
					result=l1+l2;
					}
				break;
				case '-':
					{
					result=l1-l2;
					}
				break;
				case '*':
					{
					result=l1*l2;
					}
				break;
				case '/':
					{
					result=(l2==0?null:l1/l2);
					}
				break;
				default:
					{
					throw new ExpressionException();
					}
				}
			}
		else
			{
			// Mixed types and Shorts go through BigDecimal; divide keeps the dividend's scale with
			// HALF_UP, so Integer 7 divided by BigDecimal 2 gives 4, while 7.0 divided by 2 gives
			// 3.5.
			final BigDecimal bd1=(v1 instanceof BigDecimal?(BigDecimal)v1:new BigDecimal(v1.toString()));
			final BigDecimal bd2=(v2 instanceof BigDecimal?(BigDecimal)v2:new BigDecimal(v2.toString()));
			switch(type)
				{
				case '+':
					{
					result=bd1.add(bd2);
					}
				break;
				case '-':
					{
					result=bd1.subtract(bd2);
					}
				break;
				case '*':
					{
					result=bd1.multiply(bd2);
					}
				break;
				case '/':
					{
					result=(bd2.signum()==0?null:bd1.divide(bd2,RoundingMode.HALF_UP));
					}
				break;
				default:
					{
					throw new ExpressionException();
					}
				}
			}
		}
	return result;
	}

	/**
	 * A Short paired with a Long is not a long pair and takes the BigDecimal path.
	 */
	private boolean isLongPair(final Object v1,final Object v2)
	{
	final boolean e1=(v1 instanceof Long);
	final boolean e2=(v2 instanceof Long);
	return (e1&&(e2||v2 instanceof Integer))||(e2&&(e1||v1 instanceof Integer));
	}

	/**
	 * A null pattern matches anything and a null value nothing; the value is folded like the
	 * pattern's literals and must match whole, so "josé" LIKE "JOSE%" is true.
	 */
	private Object matchesLike(final Object v1,final Object v2)
	{
	Object value;
	if(v1==UNDEFINED||v2==UNDEFINED)
		{
		value=UNDEFINED;
		}
	else if(v2==null)
		{
		value=true;
		}
	else if(v1==null)
		{
		value=false;
		}
	else if(!(v2 instanceof String))
		{
		throw new ExpressionException("El patrón del operador LIKE debe ser de tipo String.");
		}
	else
		{
		value=compilePattern((String)v2).matcher(foldAccents(v1.toString())).matches();
		}
	return value;
	}

	/**
	 * Compiles only on a cache miss; a regex syntax error is rethrown as DbException carrying the
	 * original stack trace.
	 */
	private Pattern compilePattern(final String s)
	{
	Pattern p;
	if(this.patternCache==null)
		{
		this.patternCache=new HashMap();
		p=null;
		}
	else
		{
		p=(Pattern)this.patternCache.get(s);
		}
	if(p==null)
		{
		try
			{
			p=Pattern.compile(likeToRegex(s));
			}
		catch(final RuntimeException e)
			{
			final RuntimeException e2=new DbException(e);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
			}
		this.patternCache.put(s,p);
		}
	return p;
	}

	/**
	 * A two-element node prints as operator then operand, a three-element node as left, operator,
	 * right; nested nodes get parentheses, nulls print as NULL and a String on the right is
	 * single-quoted, so [+, 1, 2] gives "1 + 2".
	 */
	private String formatTree(final XArray nodes)
	{
	String result;
	final int operands=nodes.size();
	switch(operands)
		{
		case 1:
			{ 
			result=nodes.get(0).toString();
			}
		break;
		case 2:
			{
			final String s1=((SqlToken)nodes.get(0)).toString();
			final Object o2=nodes.get(1);
			result=(o2 instanceof XArray?s1+" ("+formatTree((XArray)o2)+")":s1+" "+o2.toString());
			}
		break;
		case 3:
			{
			final String s1=((SqlToken)nodes.get(0)).toString();
			final Object o2=nodes.get(1);
			final String s2=(o2 instanceof XArray?"("+formatTree((XArray)o2)+")":(o2==null?"NULL":o2.toString()));
			final Object o3=nodes.get(2);
			final String s3=(o3 instanceof XArray?"("+formatTree((XArray)o3)+")":(o3 instanceof String?"'"+o3+"'":(o3==null?"NULL":o3.toString())));
			result=s2+" "+s1+" "+s3;
			}
		break;
		default:
			throw new ExpressionException();
		}
	return result;
	}

	@Override
	public String toString()
	{
	String s;
	// A null value with function COUNT is the COUNT form; any other null value is the NULL literal.
	if(this.value==null)
		s=(this.function==23?"COUNT":"NULL");
	else if(this.value instanceof XArray)
		s=formatTree((XArray)this.value);
	else
		s=this.value.toString();
	return s;
	}

	/**
	 * Gathers the column names of every ColumnRef whose table equals the given name; the argument
	 * must not be null, since equals is called on it.
	 */
	public HashSet getColumnNames(final String table)
	{
	final HashSet names=new HashSet();
	collectColumnNames(this.value,table,names);
	return names;
	}

	/**
	 * Operator tokens in each node match neither branch and are skipped; a bare ColumnRef value is
	 * handled as well.
	 */
	private void collectColumnNames(final Object node,final String table,final HashSet names)
	{
	if(node instanceof XArray)
		{
		final Iterator i=((XArray)node).iterator();
		while(i.hasNext())
			{
			collectColumnNames(i.next(),table,names);
			}
		}
	else if(node instanceof ColumnRef)
		{
		final ColumnRef ref=(ColumnRef)node;
		if(table.equals(ref.table))
			{
			names.add(ref.column);
			}
		}
	}

	/**
	 * Same walk, gathering every referenced table name.
	 */
	public HashSet getTableNames()
	{
	final HashSet names=new HashSet();
	collectTableNames(this.value,names);
	return names;
	}

	private void collectTableNames(final Object node,final HashSet tables)
	{
	if(node instanceof XArray)
		{
		final Iterator i=((XArray)node).iterator();
		while(i.hasNext())
			{
			collectTableNames(i.next(),tables);
			}
		}
	else if(node instanceof ColumnRef)
		{
		tables.add(((ColumnRef)node).table);
		}
	}

	/**
	 * Puts the value into the same upper-case, accent-free form that likeToRegex gives the
	 * pattern's literals.
	 */
	private String foldAccents(final String s)
	{
	final int l=s.length();
	final StringBuilder b=new StringBuilder(l);
	for(int i=0;i<l;i++)
		{
		char c=s.charAt(i);
		b.append(c<ACCENT_MAP.length?ACCENT_MAP[c]:c);
		}
	return b.toString();
	}

	/**
	 * Escapes regex metacharacters, turns % into .* and folds other characters below 256, so
	 * "a.b%" becomes "A\.B.*".
	 */
	private String likeToRegex(final String s)
	{
	final int l=s.length();
	final StringBuilder b=new StringBuilder();
	for(int i=0;i<l;i++)
		{
		final char c=s.charAt(i);
		switch(c)
			{
			case '.':
				{
				b.append("\\.");
				}
			break;
			case '(':
				{
				b.append("\\(");
				}
			break;
			case ')':
				{
				b.append("\\)");
				}
			break;
			case '[':
				{
				b.append("\\[");
				}
			break;
			case ']':
				{
				b.append("\\]");
				}
			break;
			case '{':
				{
				b.append("\\{");
				}
			break;
			case '}':
				{
				b.append("\\}");
				}
			break;
			case '\\':
				{
				b.append("\\\\");
				}
			break;
			case '^':
				{
				b.append("\\^");
				}
			break;
			case '$':
				{
				b.append("\\$");
				}
			break;
			case '*':
				{
				b.append("\\*");
				}
			break;
			case '+':
				{
				b.append("\\+");
				}
			break;
			case '?':
				{
				b.append("\\?");
				}
			break;
			case '|':
				{
				b.append("\\|");
				}
			break;
			case '&':
				{
				b.append("\\&");
				}
			break;
			case '%':
				{
				// l2 is the last written index, so two characters must exist before a previous
				// ".*" can be seen; "A%%B" gives "A.*B".
				final int l2=b.length()-1;
				// consecutive wildcards collapse into one ".*"
				if(!(l2>=1&&b.charAt(l2-1)=='.'&&b.charAt(l2)=='*'))
					{
					b.append(".*");
					}
				}
			break;
			default:
				{
				b.append(c<ACCENT_MAP.length?ACCENT_MAP[c]:c);
				}
			break;
			}
		}
	return b.toString();
	}
}
