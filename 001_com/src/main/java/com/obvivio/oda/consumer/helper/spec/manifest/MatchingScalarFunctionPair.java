/*
 * Holds three ids that are set once by the constructor and never changed.
 * ScalarFunctionMappingExplorer fills them with a driver function's name, the extension that
 * declares it, and the function's id.
 */
package com.obvivio.oda.consumer.helper.spec.manifest;

/**
 * A consumer's scalar function and the ODA driver function that does the same.
 */
public class MatchingScalarFunctionPair
{
	private String consumerExpressionId;
	private String providerExtensionId;
	private String providerExpressionId;

	public MatchingScalarFunctionPair( String consumerExpressionId,
			String providerExtensionId, String providerExpressionId )
	{
		this.consumerExpressionId = consumerExpressionId;
		this.providerExtensionId = providerExtensionId;
		this.providerExpressionId = providerExpressionId;
	}

	public String getConsumerExpressionId( )
	{
		return consumerExpressionId;
	}

	public String getProviderExtensionId( )
	{
		return providerExtensionId;
	}

	public String getProviderExpressionId( )
	{
		return providerExpressionId;
	}
}
