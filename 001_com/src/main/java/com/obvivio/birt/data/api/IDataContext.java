package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.queryplan.IQueryVisitor;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * Interface of data context
 *
 */
public interface IDataContext
{
	//APP_KEY
	public static final String APP_KEY = "com.obvivio.birt.data.api.IDataContext"; //$NON-NLS-1$
	
	/**
	 * register query visitor
	 * @param visitor
	 * @throws DataException
	 */
	public void registerQueryVisitor( IQueryVisitor visitor )
			throws DataException;
	
	/**
	 * get query visitor
	 * @return
	 * @throws DataException
	 */

	public IQueryVisitor getQueryVisitor( ) throws DataException;
	
	/**
	 * get data mart repository
	 * @return
	 * @throws DataException
	 */

	public IDataMartRepository getDataMartRepository( ) throws DataException;
	
	/**
	 * set data mart repository
	 * @param repository
	 * @throws DataException
	 */
	
	public void setDataMartRepository( IDataMartRepository repository )
			throws DataException;
	
	/**
	 * get security context
	 * @return
	 * @throws DataException
	 */
	
	public ISecurity getSecurity( ) throws DataException;

	/**
	 * Sets the security context for this data context. Like every method here it may throw
	 * DataException, so callers must handle it even though it is a plain setter.
	 */
	void setSecurity( ISecurity security ) throws DataException;

}
