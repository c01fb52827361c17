/*
 * A checked exception that carries an integer error type with its message; toString puts the
 * type's name from StringUtils.typeName before the message.
 */
package app.phone;

import app.text.StringUtils;

public final class ErrorTypeException extends Exception
{
	public String message;
	public int errorType;
	
	@Override
	public final String toString()
	{
		return StringUtils.newBuilder("Error type: ").append(StringUtils.typeName(errorType)).append(". ").append(message).toString();
	}
	
	public ErrorTypeException(final int errorType, final String message)
	{
		super(message);
		
		this.message = message;
		this.errorType = errorType;
	}
}
