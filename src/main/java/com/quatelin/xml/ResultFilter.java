package com.quatelin.xml;

/**
 * A filter applied to each value a SimpleDocument returns. Placeholders in a value are names wrapped
 * in getTag() on both sides, e.g. %APPNAME%.
 */
public abstract class ResultFilter
{
	/**
	 * The placeholder marker. It is used inside regular expressions, so it holds no regex
	 * metacharacters.
	 */
	public static final String TAG = "%";
	
	public ResultFilter()
	{
	}
	
	/**
	 * @return the value with this filter's placeholders replaced
	 */
	public abstract String filter(String result);
	
	/**
	 * Rebuilds the placeholders this filter looks for from getTag().
	 */
	protected abstract void updateReferences();
	
	public String getTag()
	{
		return TAG;
	}
}
