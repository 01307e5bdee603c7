package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Gives the current value of one referred column for the row being evaluated.
 */
public interface IValueGetter
{
	/**
	 * Read during evaluate, so it reflects the row the executor is on.
	 */
	Object get( ) throws LinkedDataModelException;
}
