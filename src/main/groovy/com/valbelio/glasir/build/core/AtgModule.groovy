/*
 * Contract for one ATG module as seen by the build: its name, manifest, directory and owning
 * install unit, its own classpath and a full classpath that takes in dependent modules, and build
 * orders over the modules it requires. Build orders put requirements before the modules that need
 * them, optionally keeping duplicates or keeping only non-ATG ones.
 */
package com.valbelio.glasir.build.core

/**
 * Only gradleProjectName has a setter; every other property is read-only through this interface.
 */
interface AtgModule {
	/**
	 * @return The short name of the module
	 */
	String getName()

	/**
	 * @return The manifest object for this module.
	 */
	AtgManifest getManifest()

	/**
	 * @return The directory this module points to
	 */
	File getDir()

	/**
	 * @return true if the module is an ATG core module
	 */
	boolean getIsAtgCore()

	/**
	 * @return Returns a list of jars or folders part of this module.
	 */
	List<File> getClasspath()

	/**
	 * @return Returns a list of all jars including dependent modules.
	 */
	List<File> getFullClasspath()

	/**
	 * @return Returns the install unit this module is located within
	 */
	AtgInstallUnit getInstallUnit()

	/**
	 * Calculates the full module build order.
	 *
	 * @param keepDuplicates option that if set to true keeps a module each time it is required
	 * @return List of module objects, ordered by build order
	 */
	List<AtgModule> getFullBuildOrder (boolean keepDuplicates)

	/**
	 * Calculates the build order of only non-ATG dependencies.
	 *
	 * @return List of module objects of only non-ATG dependencies, ordered by build order
	 */
	List<AtgModule> getNonAtgBuildOrder()

	/**
	 * @return A list of modules that are immediately required by this module
	 */
	List<AtgModule> getRequiredModules()

	/**
	 * @return The name of the Gradle project to which this ATG module corresponds. May be null.
	 */
	String getGradleProjectName()

	/**
	 * @param name The name of the Gradle project to which this ATG module corresponds
	 */
	void setGradleProjectName (String name)

	/**
	 * @return true if this module is a virtual module
	 */
	boolean getIsVirtual()
}
