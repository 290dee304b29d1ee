package com.valbelio.glasir.build.core

/**
 * Interface to an atg install unit.
 * 
 */
interface AtgInstallUnit {

	/**
	 * @return The manifest data of the install unit.
	 */
	AtgManifest getManifest()
	
	/**
	 * @return The file object pointing to the install unit.
	 */
	File getDir()
	
	/**
	 * @return A list of all ATG modules part of this install unit.
	 */
	List<AtgModule> getModules()
	
	/**
	 * @return true if the install unit is part of the ATG platform
	 */
	boolean getIsAtgPlatform()
	
	/**
	 * @return The name of the install unit
	 */
	String getAtgInstallUnit()
	
	/**
	 * @return The version of the install unit
	 */
	String getAtgInstallVersion()
}
