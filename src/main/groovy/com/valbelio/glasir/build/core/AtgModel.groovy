/*
 * Contract for the discovered ATG module graph: the search roots where modules are found, lookups
 * of modules by name, by path and by directory, the install units, and a build order computed from
 * module requirements for a given module name.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot

interface AtgModel {
	/**
	 * Returns a list of all root folders for module discovery.
	 */
	List<ModuleSearchRoot> getSearchRoots ()    

	/**
	 * @return A map of all modules by name (key is module name, value is the module object)
	 */
	Map<String, AtgModule> getModuleMap()

	/**
	 * @return A map of all modules by path (key is the path, value is the module object)
	 */
	Map<String, AtgModule> getPathToModuleMap()

	/**
	 * @return A map of all install unit objects
	 */
	Map<String, AtgInstallUnit> getInstallUnitMap()

	/**
	 * Calculates the build order for modules of the project
	 *
	 * @param buildModuleName
	 *            The short name of the module to find
	 * @param printTreeOption
	 * 			  Controls printing of the module's required modules as a tree
	 * @return A list of all module objects, ordered by how they are required to be built in order to ensure modules are build after it's requirements
	 */
	List<AtgModule> moduleBuildOrder(String buildModuleName, PrintTreeOption printTreeOption)

	/**
	 * Returns the module located in the given directory
	 */
	AtgModule moduleByDir(File dir, boolean returnNullOnFail)


	/**
	 * Only a File return type is declared here; the interface states nothing about whether it
	 * exists or may be null.
	 */
	File getAtgRootDir()
}
