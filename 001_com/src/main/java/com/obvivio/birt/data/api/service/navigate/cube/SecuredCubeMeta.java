/*
 * Builds a per-user view of a cube's metadata by filtering the full CubeMeta against
 * access-control holders, doing all the work once in the constructor. Each dimension and measure
 * is matched by name to a holder in cubeMetaACL. It is dropped when the holder lists ACLs and none
 * of them is in userACL; otherwise it is kept. Kept dimensions that have a holder are wrapped in
 * SecuredDimensionMeta so that their levels are filtered as well. Calculated measures are copied
 * without filtering. The getters return these lists directly, so changes a caller makes to them
 * show up here.
 */
package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.MeasureACLHolder;
import com.obvivio.birt.data.impl.service.navigate.cube.CubeMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;

public class SecuredCubeMeta implements ICubeMeta{
	
	private List<IDimensionMeta> dimMeta;
	private List<IMeasureMeta> measureMeta;
	private List<IMeasureMeta> calculatedMeasureMeta;
	
	public SecuredCubeMeta(String cubeName, ICube cube, List<Integer> userACL, CubeMetaACLHolder cubeMetaACL)
	{
		dimMeta = new ArrayList<IDimensionMeta>();
		measureMeta = new ArrayList<IMeasureMeta>();
		calculatedMeasureMeta = new ArrayList<IMeasureMeta>();

		CubeMeta cubeMeta = new CubeMeta(cubeName, cube);
		List<IDimensionMeta> candidateDimMeta =  cubeMeta.getDimensions();
		// A dimension with no matching holder has no restriction and is kept unchanged; the first
		// holder with an equal name wins. For example, holder ACLs [2,4] with userACL [4] share 4,
		// so the dimension stays, while userACL [7] drops it, and an empty holder ACL list keeps
		// it for everyone.
		for(IDimensionMeta dimMeta : candidateDimMeta)
		{
			DimensionACLHolder dimACLHolder = null;
			for(DimensionACLHolder dimHolder : cubeMetaACL.getDimensions())
			{
				if(dimHolder.getName().equals(dimMeta.getName()))
				{
					dimACLHolder = dimHolder;
					break;
				}
			}
			if(dimACLHolder != null)
			{
				// security check.
				if(!(dimACLHolder.getACLs().isEmpty()) && Collections.disjoint(userACL, dimACLHolder.getACLs()))
					continue;
				// Filter level meta
				SecuredDimensionMeta securedDimMeta = new SecuredDimensionMeta(dimMeta.getDimension(), userACL, dimACLHolder);
				this.dimMeta.add(securedDimMeta);
			}
			else
			{
				this.dimMeta.add(dimMeta);
			}
		}
		List<IMeasureMeta>  candidateMeasureMeta = cubeMeta.getMeasures();
		// Measures follow the same rule as dimensions but are added without wrapping, since they
		// have no levels to filter.
		for(IMeasureMeta mMeta : candidateMeasureMeta)
		{
			MeasureACLHolder measureACLHolder = null;
			for(MeasureACLHolder measure : cubeMetaACL.getMeasures())
			{
				if(measure.getName().equals(mMeta.getName()))
				{
					measureACLHolder = measure;
					break;
				}
			}
			if(measureACLHolder != null)
			{
				// security check.
				if(!(measureACLHolder.getACLs().isEmpty()) && Collections.disjoint(userACL, measureACLHolder.getACLs()))
					continue;
				else
					measureMeta.add(mMeta);
			}
			else
			{
				measureMeta.add(mMeta);
			}
		}
		
		List<IMeasureMeta>  candidateCalculatedMeasureMeta = cubeMeta.getCalculatedMeasure();
		for(IMeasureMeta mMeta : candidateCalculatedMeasureMeta)
		{
			calculatedMeasureMeta.add(mMeta);
		}
	}

	public List<IDimensionMeta> getDimensions() {
		return this.dimMeta;
	}

	public List<IMeasureMeta> getMeasures() {
		return this.measureMeta;
	}

	public List<IMeasureMeta> getCalculatedMeasure() {
		return this.calculatedMeasureMeta;
	}
	
	
}
