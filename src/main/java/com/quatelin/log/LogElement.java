package com.quatelin.log;

/**
 * One entry handed to a Log: its level (null for none), an optional throwable and the message.
 * The caller's stack is captured when the entry is made, on the caller's thread, so the Log's
 * worker can name the caller later.
 */
public class LogElement
{
	private final Log.LogLevel level;
	
	private final Throwable throwable;
	
	private final String message;
	
	private final Throwable traceableComponent;
	
	public LogElement(Log.LogLevel level, Throwable throwable, String message)
	{
		this.level = level;
		this.throwable = throwable;
		this.message = message;
		this.traceableComponent = new Throwable();
	}
	
	public Log.LogLevel getLevel()
	{
		return level;
	}
	
	public Throwable getThrowable()
	{
		return throwable;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * @return a throwable whose stack trace is the one of the thread that made this entry
	 */
	public Throwable getTraceableComponent()
	{
		return traceableComponent;
	}
}
