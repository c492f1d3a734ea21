package com.tallezo.maplembse.special.twc.adapter;

import org.openmbee.mpspi.exceptions.MPAccessException;

/**
 * 
 * Methods to manage life cycle of TwcAdapter Managers / & other
 * 
 * @see TwcAdapter
 *
 */
public interface TwcManager 
{

	public TwcCacheManager getCacheManager(TwcAdapter adapter);

	public TwcAccess getTwcAccess(TwcAdapter adapter) throws MPAccessException ;

	/**
	 * Each manager is obtained for a given adapter. Only the resource bridge is fetched without
	 * one.
	 */
	public TwcLockManager getTwcLockManager(TwcAdapter adapter);
	
	public TwcResourceBridge getTwcResourceBridge();

	public void unloadAllManagers();
		
	
}
