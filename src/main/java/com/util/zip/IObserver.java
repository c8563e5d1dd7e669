/*
 * Progress callbacks for a maximum, the current count and completion.
 */
package com.util.zip;

public interface IObserver 
{
	void progressSetMax(int max);
	
	void progressSetProgress(int progress);
	
	void progressSetEnded();
}
