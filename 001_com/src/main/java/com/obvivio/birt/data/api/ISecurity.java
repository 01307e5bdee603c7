package com.obvivio.birt.data.api;

/**
 * Interface of Security access control context
 *
 */
public interface ISecurity 
{

}
