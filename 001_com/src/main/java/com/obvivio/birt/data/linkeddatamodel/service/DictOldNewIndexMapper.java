package com.obvivio.birt.data.linkeddatamodel.service;

/**
 * A dictionary value with the new index it gets once the values are sorted; the data set feeders
 * sort a copy of the mapper array and read the new indexes back in the original order.
 */
class DictOldNewIndexMapper implements Comparable<DictOldNewIndexMapper>
{

	Comparable value;
	int newIndex;

	public DictOldNewIndexMapper( Object value )
	{
		// The value must be Comparable or null; anything else fails this cast.
		this.value = (Comparable) value;
	}

	public int compareTo( DictOldNewIndexMapper o )
	{
		// A null value sorts before any non-null value.
		if ( o.value == null )
			return 1;
		if ( this.value == null )
			return -1;

		return this.value.compareTo( o.value );
	}

	// null-safe value equality, consistent with the sort order
	boolean hasSameValue( DictOldNewIndexMapper o )
	{
		// Two nulls count as the same value; a null and a non-null do not.
		if ( this.value == null || o.value == null )
			return this.value == o.value;
		return this.value.compareTo( o.value ) == 0;
	}

}
