/*
 * Resolves ATG modules by name or by canonical directory path, and finds the ATG root among
 * configured search roots. The lookups only read the maps, which must be filled before any query.
 * moduleBuildOrder turns a module name into that module's nonAtgBuildOrder, optionally printing
 * its tree first.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot
import org.apache.tools.ant.BuildException

public class DefaultAtgModel implements AtgModel {

    /**
     * Scanned in list order by getAtgRootDir, so the first qualifying root wins.
     */
    List<ModuleSearchRoot> searchRoots

    /**
     * Maps a module name to its AtgModule.
     */
    Map<String, AtgModule> moduleMap = [:]

    /**
     * Maps a module name to its AtgInstallUnit.
     */
    Map<String, AtgInstallUnit> installUnitMap = [:]

    /**
     * Maps a canonical directory path to its AtgModule. Used by moduleByDir() for module lookups.
     */
    Map<String, AtgModule> pathToModuleMap = [:]

    /**
     * Looks up the given module and returns its non-ATG build order, optionally printing the module tree.
     *
     * @param   buildModuleName
     *              Name of the module to build.
     * @param   treeOption
     *              How to print the module tree; NONE prints nothing.
     * @return  List of ordered AtgModule instances.
     */
    public List<AtgModule> moduleBuildOrder(String buildModuleName,
                                            PrintTreeOption treeOption = PrintTreeOption.NONE) {
        AtgModule buildModule

        try {
            Long startTime = System.currentTimeMillis()

            // The module whose buildorder we want to determine
            buildModule = moduleMap[buildModuleName]
            // A missing key yields null, which fails this Groovy truth check.
            if (!buildModule) {
                throw new BuildException("Unable to locate module with name '$buildModuleName using the given module search roots!")
            }

            if (treeOption != PrintTreeOption.NONE) {
                TreePrinter.printModuleBuildOrder(buildModule, treeOption)
            }

            // Times only the lookup and optional tree printing done in this call.
            Long duration = System.currentTimeMillis() - startTime
            println("")
            println("Module search took " + duration + "ms and found " + moduleMap.size() +
                    " modules\n\n")
        }
        catch (Throwable e) {
            e.printStackTrace()
            // Every failure, including the BuildException thrown above, is printed and then
            // rewrapped.
            throw new BuildException(e)
        }

        // Reached only with a non-null module, since each failure above throws.
        return buildModule.nonAtgBuildOrder
    }

    public AtgModule moduleByDir(File dir, boolean returnNullOnFail = false) {
        if (!moduleMap) {
            throw new BuildException("Module map is empty or null, map: $moduleMap")
        }

        // The canonical form makes "x/../y" and "y" share one key in pathToModuleMap.
        String path = dir.canonicalPath
        AtgModule result = pathToModuleMap[path]
        if (!result && returnNullOnFail) {
            return null
        } else if (!result) {
            throw new BuildException("Unable to locate ATG module object for directory $dir, please check that your " +
                    "module scan configuration is properly set up")
        }

        return result
    }

    public File getAtgRootDir() {
        ModuleSearchRoot atg = searchRoots.find { ModuleSearchRoot root ->
            if (!root.dir) {
                throw new BuildException("Search root $root defined without the 'dir' attribute set")
            }

            // A root without dir aborts the scan even if a later root would match.
            root.isAtgCore && new File(root.dir, "home/META-INF").exists()
        }
        // Null when no root is both core and holds home/META-INF.
        return atg?.dir
    }
}
