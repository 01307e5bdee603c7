package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.cube.ICubeMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IDimensionMeta;
import com.obvivio.birt.data.api.service.navigate.cube.IMeasureMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.data.engine.olap.data.api.MeasureInfo;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.api.cube.IDimension;
import org.eclipse.birt.data.engine.olap.data.impl.Cube;

/**
 * Implementation of cube meta, which extends from NamedObject.
 */
public class CubeMeta extends NamedObject implements ICubeMeta
{
    /**
     * The three lists are filled once in the constructor and keep the order in which the cube
     * reports dimensions, measures and calculated measures.
     */
    private List<IDimensionMeta> dimensionMetaList = new ArrayList<IDimensionMeta>( );
    private List<IMeasureMeta> measureMetaList = new ArrayList<IMeasureMeta>( );
    private List<IMeasureMeta> calMeasureMetaList = new ArrayList<IMeasureMeta>( );
    /**
     * Constructor.
     * @param name Name of the underlying cube.
     * @param cube the underlying cube.
     */
    public CubeMeta( String name, ICube cube )
    {
        super( name );
        populateMetaData( cube );
    }
    /**
     * population all dimension, measure and calculated measure meta data.
     * @param cube Cube.
     */
    private void populateMetaData( ICube cube )
    {
        // A null cube or null dimension array throws NullPointerException here, while an empty
        // array leaves the dimension list empty.
        IDimension[] dimensions = cube.getDimesions( );
        for(int i=0; i<dimensions.length; i++)
        {
            dimensionMetaList.add( new DimensionMeta( dimensions[i] ) );
        }
        // The cast requires the cube to be a Cube, otherwise this throws ClassCastException before
        // any measures are added.
        MeasureInfo[] measureInfos = ((Cube)cube).getFactTable( ).getMeasureInfo( );
        for(int i=0; i< measureInfos.length; i++)
        {
            measureMetaList.add( new MeasureMeta( measureInfos[i].getMeasureName( ), measureInfos[i].getDataType( ) ) );
        }
        
        MeasureInfo[] cmeasureInfos = ((Cube)cube).getFactTable( ).getCalcualtedMeasureInfo( );
        for(int i=0; i< cmeasureInfos.length; i++)
        {
            calMeasureMetaList.add( new MeasureMeta( cmeasureInfos[i].getMeasureName( ), cmeasureInfos[i].getDataType( ) ) );
        }
     }

    /**
     * Get dimension list in cube.
     * @return the dimensionList A list of IDimensionMeta object in a fixed order.
     */
    public List<IDimensionMeta> getDimensions( )
    {
        // Returns the live internal list, so callers that change it also change this metadata.
        return dimensionMetaList;
    }

    /**
     * Get measure list in cube.
     * @return the measureList A list of IMeasureMeta object in a fixed order.
     */
    public List<IMeasureMeta> getMeasures( )
    {
        return measureMetaList;
    }

    /**
     * @return the calMeasureMetaList
     */
    public List<IMeasureMeta> getCalculatedMeasure( )
    {
        return calMeasureMetaList;
    }
}
