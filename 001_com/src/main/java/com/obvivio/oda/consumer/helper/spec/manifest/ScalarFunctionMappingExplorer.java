package com.obvivio.oda.consumer.helper.spec.manifest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FunctionExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

/**
 * Maps a consumer's scalar functions to those an ODA driver declares in the dynamicResultSet
 * extension point: a declared function matches the consumer function of its name.
 */
public class ScalarFunctionMappingExplorer
{
	/**
	 * Created lazily, and getInstance is synchronized, so concurrent first calls still make one
	 * instance.
	 */
	private static ScalarFunctionMappingExplorer instance;

	private ScalarFunctionMappingExplorer( )
	{
	}

	public static synchronized ScalarFunctionMappingExplorer getInstance( )
	{
		if ( instance == null )
			instance = new ScalarFunctionMappingExplorer( );
		return instance;
	}

	/**
	 * @param consumerId the consumer the functions are mapped for
	 * @param providerExtensionId the id of the extension that contributes the driver's functions
	 * @return one pair per function the provider declares; empty, never null, when it declares none
	 */
	public MatchingScalarFunctionPair[] getFunctionExpressionMappings(
			String consumerId, String providerExtensionId ) throws OdaException
	{
		List<MatchingScalarFunctionPair> pairs = new ArrayList<MatchingScalarFunctionPair>( );
		for ( FunctionExpressionDefinition function : ResultExtensionExplorer.getInstance( )
				.getExtensionFunctionDefinitions( providerExtensionId ) )
		{
			// The consumer id is the function's name and the provider id its own id, so consumer
			// functions must bear the names the driver declares. Every declared function is
			// mapped, whatever consumerId is.
			pairs.add( new MatchingScalarFunctionPair( function.getName( ),
					function.getDeclaringExtensionId( ), function.getId( ) ) );
		}
		return pairs.toArray( new MatchingScalarFunctionPair[0] );
	}
}
