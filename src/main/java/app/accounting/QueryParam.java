/*
 * Holds one query parameter read in order from an XArray (name, SQL type, length, nullable flag,
 * default). It builds the editor that matches the SQL type and parses the default into a Java
 * value.
 */
package app.accounting;

import java.sql.Types;

import lib.util.ValueHolder;
import lib.util.XArray;

/**
 * Campo del formulario de parametrización previa al lanzamiento
 * de una consulta.
 */

class QueryParam {

	final String name;
	private final String defaultValue;
	private final int sqlType;
	private final int length;
	final boolean nullable;

	QueryParam( XArray info) {
		// The reads follow the XArray's fixed order; changing it shifts every field.
		int p = 0;
		name = (String)info.get( p++);
		sqlType = (Integer)info.get( p++);
		length = (Integer)info.get( p++);
		nullable = (Boolean)info.get( p++);
		defaultValue = (String)info.get( p++);
		}

	final Object toJavaValue() {
		return QueryRunner.parseValue( sqlType, defaultValue);
		}

	final ValueHolder createEditor() {
		switch (sqlType) {
			case Types.BIT:
				return new ObjectCheckBox( name);

			case Types.INTEGER:
				return new IntegerField( length);

			case Types.DECIMAL:
				return new DecimalField( 12, length);

			case Types.DATE:
				return new DateField();

			case Types.TIME:
				return new TimeField();

			case Types.CHAR:
				ValidatedTextField tf = new ValidatedTextField( length);
				tf.setUpperCase( true);
				return tf;

			// Any SQL type other than the six handled above raises AssertionError.
			default:
				throw new AssertionError();
			}
		}

	} // QueryParam
