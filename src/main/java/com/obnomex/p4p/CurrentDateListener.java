/*
 * Callback that receives the result of a current date query.
 */
package com.obnomex.p4p;

public interface CurrentDateListener {

	public void onResult(ApiResult<CurrentDateResult> result); 
	
}
