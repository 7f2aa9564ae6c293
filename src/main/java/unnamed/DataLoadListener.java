/*
 * Single callback that hands a LoginStep value to its listener.
 */
package unnamed;

public interface DataLoadListener
{
	public void onDataLoaded(LoginStep step);
}
