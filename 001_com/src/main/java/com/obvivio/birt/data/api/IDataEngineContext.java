package com.obvivio.birt.data.api;

/**
 * Int option codes for data mart work; the two values must differ.
 */
public interface IDataEngineContext {
	/**
	 *Data mart generating option 
	 */
	public static final int GENERATION_OPTION_DATAMAT = 5;
	/**
	 * Data mart incremental updateing option
	 */
	public static final int INCREMENTAL_UPDATE_OPTION_DATAMAT = 6;
}
