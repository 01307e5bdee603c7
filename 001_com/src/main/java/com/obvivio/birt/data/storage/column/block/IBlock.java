package com.obvivio.birt.data.storage.column.block;

import java.io.DataOutputStream;

import org.eclipse.birt.data.engine.core.DataException;

// column0:
//  block0:
//  block1:
//  block2: ( is the latest one)
// block syntax
// block0/metadata
// block0/data
// block1/data
// block2/data

/**
 *  
 * Description
 * block is accessed in the way :
 * random access to blocks
 * random access to entries within one block 
 * 
 * E.g.
 *   Database: 
 * 		Name: String	;
 *  	Age: 	Int		;
 *  Table:
 *      row0:		"A"	,	8					;
 *      row1:		"B"	,	6					;
 *      row2:		"C"	,	4					;
 *      row3:		"D"	,	2					;
 *      
 *      	
 *
 *  Name:
 *   		block0:		"A";"B" 		Result[0,1] = "A" , "B"	
 *   		block1:		"C";"D"			Result[0 ,1] = "C" , "D"
 *   	for this column, pseudo code could be:
 *   		Block block=blockMetadata.getEntryInfo( 2 ).getBlock( )
 *   		Object value = block.get( 2 ) //	get logic position, shift used for this
 *   	result is C
 *   
 *  Age:
 *  	block0:		8;6;4;2	    The result[0,1,2,3]=8,6,4,2
 *  	we should add block0/metadata  to supply some metadata for the column. We could provide row start factor to quick access block.
 *  	such as : rowStartId  rowEndId
 *  				0-->0: block0
 *  				1-->1:
 *  				2-->2:
 *  				3-->3:
 *  	for this column, pseudo code could be
 *  		EntryInfo info = blockMetadata.getEntryInfo( 1 )
 *  		Block block = branch.getBlock( info.getBlockId( ) )   0--1 --> 1(same to above, not necessary to direct access block   info.getBlock( ) )
 *  	  	Object result = block.get( info.getPosition( ) )   3-0 --> 3
 *  	result is 6
 *
 *  
 */
public interface IBlock
{

	/*
	 * 
	 * @return
	 * 
	 * rle implementation : 
	 * 
	 * a) create buffer and copy to buffer
	 * 
	 * b) record count  run-->0:A 1:8
	 * 				    run-->1:B 1:6
	 * 					run-->2:C 1:4
	 * 					run-->3:D 1:2
	 * c) copy b part to bytes
	 * d) return bytes
	 * 
	 * raw : 
	 * a) write values to bytes
	 * b) return bytes
	 * 
	 * good news is all data read into memory and all of bytes are prepared for write to file
	 * 
	 */
	
	byte[] getBytes( ) throws DataException;

	/**
	 * Writes the block's bytes to dos.
	 */
	void output( DataOutputStream dos ) throws DataException;

	/**
	 * Tells whether value still fits in this block; callers check this before put.
	 */
	boolean hasRoom( Object value ) throws DataException;
	
	boolean isLast( );
	// set block is the final one block
	void setLast( );

	/**
	 * Appends value at the next position in the block.
	 */
	void put( Object value ) throws DataException;

	/**
	 * Rewrites stored codes through dic.
	 */
	void update( IDictionary dic ) throws DataException;
	
	int getCount( );
	
	int getId( );
			
	int getSize( );

	/**
	 * position is relative to the block start, as given by IEntryInfo.getPosition.
	 */
	Object get( int position );
	
	int getEntriesCount( );
}
