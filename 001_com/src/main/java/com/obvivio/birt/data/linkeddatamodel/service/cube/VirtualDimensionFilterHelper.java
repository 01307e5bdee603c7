/*
 * Turns the filters on one VirtualDimension into the set of fact table row ids that survive them.
 * The constructor first applies simple level filters and level filters, recording kept row
 * positions in dimPositions. It then runs script filters on those positions: one-round filters
 * test each row, while top/bottom N filters rank per-row expression values within groups, and all
 * results are intersected. A single VirtualDimensionRowAccessor is seeked to each position before
 * a script filter evaluates it. getFilterResult maps surviving positions to fact row ids, or
 * returns null when no filter applied to this dimension.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube;

import com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection.VirtualSelection;
import com.obvivio.birt.data.linkeddatamodel.service.cube.filter.selection.VirtualSelectionFactory;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.data.api.ILevel;
import org.eclipse.birt.data.engine.olap.data.api.ISelection;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.LevelFilter;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.SimpleLevelFilter;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.ValueObject;
import org.eclipse.birt.data.engine.olap.data.impl.dimension.Member;
import org.eclipse.birt.data.engine.olap.data.util.IDiskArray;
import org.eclipse.birt.data.engine.olap.data.util.OrderedDiskArray;
import org.eclipse.birt.data.engine.olap.data.util.SelectionUtil;
import org.eclipse.birt.data.engine.olap.util.filter.IJSDimensionFilterHelper;
import org.eclipse.birt.data.engine.olap.util.filter.IJSFilterHelper;
import org.eclipse.birt.data.engine.olap.util.filter.IJSTopBottomFilterHelper;

public class VirtualDimensionFilterHelper 
{
	private VirtualDimension dimension;
	private List<SimpleLevelFilter> simpleLevelFilters;
	private List<LevelFilter> levelFilters;
	private List<IJSFilterHelper> dimEvalFilters;
	/**
	 * When true, top/bottom N ranks all rows together; when false, ranking restarts for each run
	 * of rows sharing the members above the target level.
	 */
	private boolean isBreakHierarchy;
	private VirtualDimensionRowAccessor rowAccessor;
	
	//all legal dimension positions in current dimension 
	private IntSet dimPositions;
	//用于simple level filter过滤所用的简单结构，按level顺序组织，如果level上无过滤则位置上存null
	private ISelection[][] simpleFilterSelections; 
	//用于level filter过滤所用的简单结构，按level顺序组织，如果level上无过滤则位置上存null，
	//每个位置上存放一个list，list中的每一个元素对应一个level filter
	private List<LevelFilter>[] levelFilterSelections;
	//One Round filter JS list
	private List<IJSDimensionFilterHelper> oneRoundDimFilters;
	//Top Bottom N filterJS list
	private List<IJSTopBottomFilterHelper> topBottomFilters;
	//one top/bottom N evaluator for each top/bottom filter
	private TopBottomFilterEvaluator[] topBottomEvaluators;
	
	public VirtualDimensionFilterHelper(VirtualDimension dimension,
		List<SimpleLevelFilter> simpleLevelFilters,List<LevelFilter> levelFilters,
		List<IJSFilterHelper> dimEvalFilters, boolean isBreakHierarchy) throws DataException
	{
		this.dimension = dimension;
		this.simpleLevelFilters = simpleLevelFilters;
		this.levelFilters = levelFilters;
		this.dimEvalFilters = dimEvalFilters;
		this.isBreakHierarchy = isBreakHierarchy;
		// The one accessor is reused for every row; each evaluation reads whatever row it was last
		// seeked to.
		this.rowAccessor = new VirtualDimensionRowAccessor(dimension);
		// Order matters: the level filters must set dimPositions before the script filters read
		// it.
		processSimpleLevelFilters();
		processDimEvaluateFilters();
	}
	
	//Initialize the ISelection[] data for the given hierarchy
	private boolean populateSimpleLevelFiltersSelection(){
		if(simpleLevelFilters != null && simpleLevelFilters.size() > 0){
			ILevel[] levels = dimension.getHierarchy().getLevels();
			simpleFilterSelections = new ISelection[levels.length][];
			int filterCount = 0;
			//遍历所有level filter，设定相应的过滤逻辑
			for(int i = 0; i < simpleLevelFilters.size(); i++){
				SimpleLevelFilter filter = simpleLevelFilters.get(i);
				// Filters on other dimensions, or naming a level not in this hierarchy, are
				// ignored.
				if(!filter.getDimensionName().equals(dimension.getName()))
					continue;
				int index = getLevelIndex(levels, filter.getLevelName());
				if(index < 0)
					continue;
				// The first filter on a level counts that level; later filters on the same level
				// are intersected into it, so filterCount counts levels, not filters.
				if(simpleFilterSelections[index] == null){
					simpleFilterSelections[index] = filter.getSelections();
					filterCount++;
				}else{
					simpleFilterSelections[index] = SelectionUtil.intersect( simpleFilterSelections[index], filter.getSelections( ) );
				}
			}
			
			//Convert data selection to virtual selection
			for(int i = 0; i < simpleFilterSelections.length; i++)
			{
				for(int j = 0;simpleFilterSelections[i] != null && j < simpleFilterSelections[i].length; j++)
				{
					// Swapped for VirtualSelection so that isSimpleFilterSelected can cast it and
					// test VirtualMember objects.
					simpleFilterSelections[i][j] = VirtualSelectionFactory.adaptSelection(simpleFilterSelections[i][j]);
				}
			}
			
			// If no filter matched this dimension the array exists but holds only nulls, and false
			// tells the caller there is nothing to apply.
			if(filterCount == 0)
				return false;
			return true;
		}
		return false;
	}
	
	private boolean populateLevelFilterSelections(){
		if(levelFilters != null && levelFilters.size() > 0){
			ILevel[] levels = dimension.getHierarchy().getLevels();
			// One slot per level; a slot stays null when no level filter targets that level.
			levelFilterSelections = new List[levels.length];

			int filterCount = 0;
			for(int i = 0; i < levelFilters.size(); i++){
				LevelFilter filter = levelFilters.get(i);
				if(!filter.getDimensionName().equals(dimension.getName()))
					continue;
				int index = getLevelIndex(levels, filter.getLevelName());
				if(index < 0)
					continue;
				
				if(levelFilterSelections[index] == null)
					levelFilterSelections[index] = new ArrayList<LevelFilter>();
				populateVirtualLevelSelection(filter);
				levelFilterSelections[index].add(filter);
				
				// Unlike the simple case, this counts every accepted filter.
				filterCount++;
			}
			
			if(filterCount <= 0)
				return false;
			return true;
		}
		
		return false;
	}
	
	private void populateVirtualLevelSelection(LevelFilter levelFilter)
	{
		// Each selection is replaced by its VirtualSelection form through the array getSelections
		// returns, so isLevelFilterSelected can cast it.
		for(int i = 0;i < levelFilter.getSelections().length; i++)
		{
			levelFilter.getSelections()[i] = VirtualSelectionFactory.adaptSelection(levelFilter.getSelections()[i]);
		}
	}
	
	private void processSimpleLevelFilters() throws DataException{
		boolean hasSimpleFilter = populateSimpleLevelFiltersSelection();
		boolean hasLevelFilter = populateLevelFilterSelections();
		// With neither kind present dimPositions stays null here; the script step may later fill
		// it, otherwise getFilterResult returns null.
		if(!hasSimpleFilter && !hasLevelFilter)
			return;
		
		if(dimPositions == null)
			dimPositions = new ConciseSet();
		// Each row is kept only if every filtered level's simple filters select it and then every
		// filtered level's level filters do.
		for(int i = 0; i < this.dimension.length(); i++){
			VirtualDimensionRow dimRow = dimension.getDimensionRow(i);
			boolean simpleFilterSelected = true;
			for(int j = 0;simpleFilterSelections != null && j < simpleFilterSelections.length; j++)
			{
				if(simpleFilterSelections[j] != null){
					simpleFilterSelected = isSimpleFilterSelected(j, dimRow);
					if(!simpleFilterSelected)
						break;
				}
			}
			
			boolean levelFilterSelected = true;
			// Level filters are checked only after the simple filters pass. The loop stops at the
			// first level whose filters reject the row, so every filtered level must select it.
			for(int j = 0;simpleFilterSelected && levelFilterSelections != null && j < levelFilterSelections.length; j++)
			{
				if(levelFilterSelections[j] != null){
					levelFilterSelected = isLevelFilterSelected(j, dimRow);
					if(!levelFilterSelected)
						break;
				}
			}
			
			if (simpleFilterSelected && levelFilterSelected){
				this.dimPositions.add(i);
			}
		}
	}

	//判断具有非空过滤的一个LevelFilter List中是否包含第i行数据对应的逻辑点位置为TRUE
	//如果LevelFilter中带有父层成员，则先检查父层的值是否一致，不一致则跳过该LevelFilter
	private boolean isLevelFilterSelected(int level, VirtualDimensionRow dimRow) throws DataException{
		// Filters on one level are ORed: the row passes if any selection of any applicable filter
		// selects its member at this level, and a row no applicable filter selects is rejected.
		boolean selected = false;
		for(int i = 0; i < levelFilterSelections[level].size(); i++){
			LevelFilter filter = levelFilterSelections[level].get(i);
			Member[] dimMembers = filter.getDimMembers();
			if(dimMembers != null)
				if(!isShareParentLevel(dimMembers, level, dimRow))
					continue;
			
			for(int j = 0; j < filter.getSelections().length; j++){
				if(((VirtualSelection)(filter.getSelections()[j])).isSelected( (VirtualMember)dimRow.getMembers()[level]))
				{
					selected = true;
					break;
				}
			}
			if(selected)
				break;
		}
		
		return selected;
	}
	
	//判断当前行（dimRow）的父层是否和filter（targetMember）所在的父层的值相同，只比较targetLevel之上的层（0为最高层次）
	private boolean isShareParentLevel(Member[] targetMember,int targetLevel,VirtualDimensionRow dimRow){
		// A null member on either side counts as equal; with targetLevel 0 nothing is compared and
		// the result is true.
		for(int i = 0; i < targetLevel; i++){
			if( targetMember[i] != null && dimRow.getMembers()[i] != null)
				if(!targetMember[i].equals(dimRow.getMembers()[i]))
					return false;
		}
		return true;
	}
	
	//判断当前行（dimRow）在该层上是否被选定
	private boolean isSimpleFilterSelected(int level, VirtualDimensionRow dimRow) throws DataException{
		if(simpleFilterSelections[level] == null)
			return true;
		boolean selected = true;
		// Selections within one level are ANDed: a null selection is skipped, and the first one
		// that rejects the member fails the row.
		for(int k = 0; k < simpleFilterSelections[level].length; k++){
			if(simpleFilterSelections[level][k] != null)
				if(!((VirtualSelection)(simpleFilterSelections[level][k])).isSelected( (VirtualMember)dimRow.getMembers()[level]))
				{
					selected = false;
					break;
				}
		}
		return selected;
	}
	
	private void populateAllDimensionPosition(){
		// An existing set from the level filters is left untouched, so script filters only narrow
		// it.
		if(dimPositions == null){
			dimPositions = new ConciseSet();
			for(int i = 0; i < dimension.length(); i++){
				dimPositions.add(i);
			}
		}
	}
	
	private int getLevelIndex(ILevel[] levels, String levelName){
		for(int index = 0; index < levels.length; index++)
		{
			if(levels[index].getName().equals(levelName)){
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the fact table row ids of the selected dimension positions,
	 * or null if no filter was applied.
	 */
	public IntSet getFilterResult( ) {
		return convert2FacttablePosition();
	}
	
	/******************************************************************************************************
	 * Evaluate the one pass filters and the top bottom N filters
	******************************************************************************************************/
	private void processDimEvaluateFilters() throws DataException{
		//Get one Pass Filter list & Top Bottom Filter list
		populateDimEvaluateFilters();
		
		// Without script filters dimPositions stays as the level filters left it, possibly null.
		if(oneRoundDimFilters.size() == 0 && topBottomFilters.size() == 0)
			return;
		
		// Script filters start from the positions the level filters kept, or from every position
		// 0 to length-1.
		populateAllDimensionPosition();
		IntSet oneRoundResult = null;
		if(oneRoundDimFilters.size() != 0){
			//execute the one round filter JS
			oneRoundResult = processOneRoundFilters();
			if(topBottomFilters.size() == 0)
			{
				// processOneRoundFilters only adds positions taken from dimPositions, so this
				// intersection yields the one-round result itself.
				dimPositions = dimPositions.intersection(oneRoundResult);
				return;
			}
		} 
		
		//execute the top bottom filters, 
		//and take the intersection with the one round filter result
		IntSet totalFilterResult = processTopBottomFilters();
		if(oneRoundResult != null){
			totalFilterResult = oneRoundResult.intersection( totalFilterResult );
		}
		
		// Intersecting with dimPositions keeps the final set inside what the level filters
		// allowed.
		dimPositions = dimPositions.intersection(totalFilterResult);
	}
	
	//process top bottom position
	private IntSet processTopBottomFilters() throws DataException
	{
		IntSet result = null;
		populateTopBottomEvaluator();
		// seek must come before onRow because each evaluator's filter expression reads the current
		// row from rowAccessor.
		for(int i = 0; i < this.dimPositions.size(); i++){
			try
			{
				rowAccessor.seek(dimPositions.get(i));
			} catch (IOException e)
			{
				throw new DataException(e.getLocalizedMessage(),e);
			}
			VirtualDimensionRow dimRow = (VirtualDimensionRow) rowAccessor.getCurrentRow();
			for(int j = 0; j < topBottomEvaluators.length; j++)
			{
				topBottomEvaluators[j].onRow(dimRow, dimPositions.get(i));
			}
		}
		
		//combine all the results from each level evaluator
		for(int i = 0; i < topBottomEvaluators.length; i++)
		{
			// A position survives only if every top/bottom filter selects it.
			IntSet selected = topBottomEvaluators[i].getSelectedPositions();
			if(result == null)
				result = selected;
			else
				result = result.intersection(selected);
		}
		return result;
	}
	
	//initialize topBottomEvaluators
	private void populateTopBottomEvaluator() throws DataException
	{
		ILevel[] levels = this.dimension.getHierarchy().getLevels();
		topBottomEvaluators = new TopBottomFilterEvaluator[topBottomFilters.size()];
		for(int i = 0; i < topBottomFilters.size(); i++){
			IJSTopBottomFilterHelper filter = topBottomFilters.get(i);
			int levelIndex = getLevelIndex(levels,filter.getTargetLevel().getLevelName());
			// A target level not found in the hierarchy falls back to level 0.
			if(levelIndex < 0)
				levelIndex = 0;
			topBottomEvaluators[i] = new TopBottomFilterEvaluator(filter,levelIndex);
 		}
	}
		
	/**
	 * Inclusive span of dimension positions stored as the index of a ValueObject, so one ranked
	 * value can stand for several consecutive rows.
	 */
	class IntRange
	{
		int start;
		int end;
		
		IntRange(int start, int end){
			this.start = start;
			this.end = end;
		}
	}
	
	//This evaluator is used to select the TopBottomN value based on each row index
	class TopBottomFilterEvaluator
	{
		//the N value in top N & bottom N
		int n;
		//the level index, base on which to evaluate top bottom value
		int level;
		//the filter helper received from engine.
		IJSTopBottomFilterHelper filter;
		//used to check whether the rows are consecutive
		VirtualDimensionRow preRow = null;
		/**
		 * Key codes of the previous row's member at the target level, compared with the current
		 * row's to detect runs.
		 */
		int[] preMemberValue ;
		IntRange preRange = null;
		//the ordered disk array receiving the values of the current group
		OrderedDiskArray selectedValue;
		//collect all the ordered disk arrays
		List<OrderedDiskArray> selectedRangeList;
		
		TopBottomFilterEvaluator(IJSTopBottomFilterHelper filter,int levelIndex)
		{
			this.filter = filter;
			
			// For a percentage filter n stays -1, since the count is only known once all rows are
			// in; getSelectedPositions computes it then.
			this.n = -1;
			if(!filter.isPercent())
				this.n = (int) filter.getN();
			
			this.level = levelIndex;
			
			this.selectedRangeList = new ArrayList<OrderedDiskArray>();
			// With a broken hierarchy one array ranks all rows; otherwise onRow opens a new array
			// per group.
			if(isBreakHierarchy)
			{
				selectedValue = new OrderedDiskArray(n, filter.isTop());
				selectedRangeList.add(selectedValue);
			}
		}
		
		void onRow(VirtualDimensionRow dimRow, int dimPosition) throws DataException
		{
			// The current row's members are compared with the previous row's above the target
			// level; the first row never shares.
			boolean shareParentLevels = preRow != null && isShareParentLevel(dimRow.getMembers(),level, preRow);
			
			if(!isBreakHierarchy)
			{
				// Rows keep adding to the last group's array while their parents match the
				// previous row; a parent change starts a new array, so groups form only from
				// consecutive rows and each is ranked on its own.
				if(shareParentLevels)
					selectedValue = selectedRangeList.get(selectedRangeList.size() - 1);
				else
				{
					selectedValue = new OrderedDiskArray(n, filter.isTop());
					selectedRangeList.add(selectedValue);
				}
			}
			this.preRow = dimRow;
			
			int[] levelValue = ((VirtualMember)dimRow.getMembers()[level]).getKeysCode();
			// extend the range for consecutive rows with the same level value, otherwise start a new range
			if (preMemberValue != null && shareParentLevels && Arrays.equals(preMemberValue,levelValue)){
				// The expression is not evaluated again, so one value stands for the whole run:
				// positions 3, 4 and 5 with equal parents and key codes give one range 3..5 and a
				// single evaluation.
				preRange.end = dimPosition;
			}
			else
			{
				// Reads the row that processTopBottomFilters seeked rowAccessor to just before
				// this call.
				Object value = this.filter.evaluateFilterExpr(rowAccessor);
				preRange = new IntRange(dimPosition, dimPosition);
				selectedValue.add(new ValueObject(value,preRange));
			}
			preMemberValue = levelValue;
		}
		
		List<OrderedDiskArray> getSelectedRanges()
		{
			return this.selectedRangeList;
		}
		
		int getTargetN ( long total , double N )
		{
			// For example total 10 and N 25 gives Math.round(2.5) = 3.
			return (int) Math.round( N / 100 * total );
		}
		
		IntSet getSelectedPositions() throws DataException{
			IntSet positions = new ConciseSet();
			
			Iterator<OrderedDiskArray> itr = selectedRangeList.iterator();
			while(itr.hasNext())
			{
				IDiskArray dimValues = itr.next();
				int size = dimValues.size();
				int start = 0;
				int end = size;
				// Count filters take every entry; percentage filters take the last n entries for
				// top and the first n for bottom. With size 10 and N 30, n is 3, so top reads
				// indices 7 to 9 and bottom reads 0 to 2.
				if(filter.isPercent())
				{
					int n = getTargetN( size, filter.getN( ) );
					if ( filter.isTop() )
						start = size - n;
					else 
						end = n;
				}
				for(int j = start; j < end; j++){
					ValueObject valuePos;
					try
					{
						valuePos = (ValueObject) dimValues.get(j);
					} catch (IOException e)
					{
						throw new DataException(e.getLocalizedMessage(),e);
					}
					IntRange range = (IntRange)valuePos.index;
					// Every position from range.start to range.end inclusive is added, expanding a
					// run back into its rows.
					for(int k = range.start; k <= range.end; k++)
					{
						positions.add(k);
					}
				}
			}
			return positions;
		}
	}
	
	private IntSet processOneRoundFilters() throws DataException
	{
		IntSet result = new ConciseSet();
		// Each surviving position is seeked and tested by every one-round filter in turn; the
		// first false rejects it.
		for(int i = 0; i < dimPositions.size(); i++)
		{
			int pos = dimPositions.get(i);
			if(isDimPositionSelected(pos, oneRoundDimFilters))
				result.add(pos);
		}
		return result;
	}
	
	private boolean isDimPositionSelected(int pos, List<IJSDimensionFilterHelper> dimEvaluateFilters) throws DataException
	{
		// An empty filter list selects every position without seeking.
		if(dimEvaluateFilters.size( ) <= 0 )
			return true;
		try
		{
			rowAccessor.seek( pos );
		}
		catch ( IOException ex )
		{
			throw new DataException( ex.getLocalizedMessage( ), ex );
		}
		for(int j = 0; j < dimEvaluateFilters.size(); j++)
		{
			IJSDimensionFilterHelper filterHelper = dimEvaluateFilters.get(j);
			if(!filterHelper.evaluateFilter(rowAccessor))
				return false;
		}
		return true;
	}
	
	private void populateDimEvaluateFilters(){
		oneRoundDimFilters = new ArrayList<IJSDimensionFilterHelper>();
		topBottomFilters = new ArrayList<IJSTopBottomFilterHelper>();
		// Helpers of any other type go into neither list and are not applied.
		for(int i = 0; i < this.dimEvalFilters.size(); i++)
		{
			Object filterHelper = dimEvalFilters.get(i);
			if(filterHelper instanceof IJSDimensionFilterHelper)
				oneRoundDimFilters.add((IJSDimensionFilterHelper)filterHelper);
			else if(filterHelper instanceof IJSTopBottomFilterHelper)
				topBottomFilters.add((IJSTopBottomFilterHelper)filterHelper);
				
		}
	}
	
	/**
	 * Each kept dimension row contributes every fact row id it gathered, so one position can yield
	 * several ids.
	 */
	private IntSet convert2FacttablePosition()
	{
		// Null means no filter applied, which differs from an empty set where every row was
		// filtered out.
		if(dimPositions == null)
			return null;
		
		IntSet fPos = new ConciseSet();
		for(int i = 0; i < dimPositions.size(); i++)
		{
			fPos.addAll(dimension.getDimensionRow(dimPositions.get(i)).getFacttableRowIds());
		}
		return fPos;
	}
}
