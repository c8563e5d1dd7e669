/*
 * Single-method callback that receives an untyped result.
 */
package com.ixlevex.base;

public interface ICallback 
{
	void call(Object obj);	
}
