package com.obvivio.birt.data.impl.service.navigate.cube;

/**
 * Cube index.
 */

class CubeIndex
{
    /**
     * Measure.
     */
    static final int TYPE_MEASURE = 1;
    /**
     * Level key.
     */
    static final int TYPE_LEVEL_KEY = 2;
    /**
     * Level attribute.
     */
    static final int TYPE_LEVEL_ATTRIBUTE = 3;
    /**
     * Expected to hold TYPE_MEASURE, TYPE_LEVEL_KEY or TYPE_LEVEL_ATTRIBUTE. No check is made, so
     * any other value makes all three type tests return false.
     */
    private int cubeType;
    private int[] indexArray;
    
    /**
     * Constructor.
     * @param cubeType measure, level key or level attribute.
     * @param indexArray array of index values.
     */
    CubeIndex( int cubeType, int[] indexArray )
    {
        // Only checked when assertions are enabled. The array is kept by reference, so later
        // changes by the caller show through getIndexArray.
        assert indexArray != null;
        
        this.cubeType = cubeType;
        this.indexArray = indexArray;
    }

    /**
     * Checks whether cube index represents measure.
     * @return If the cube index represents measure, return true. Otherwise, return false.
     */
    boolean isMeasure( )
    {
        return cubeType == TYPE_MEASURE;
    }

    /**
     * Checks whether cube index represents level key.
     * @return If the cube index represents level key, return true. Otherwise, return false.
     */
    boolean isLevelKey( )
    {
        return cubeType == TYPE_LEVEL_KEY;
    }

    /**
     * Checks whether cube index represents level attribute.
     * @return If the cube index represents level attribute, return true. Otherwise, return false.
     */
    boolean isLevelAttribute( )
    {
        return cubeType == TYPE_LEVEL_ATTRIBUTE;
    }

    /**
     * Gets index value.
     * @return index array.
     */
    int[] getIndexArray( )
    {
        // Returns the stored array itself, so callers that change it also change this index.
        return indexArray;
    }
}
