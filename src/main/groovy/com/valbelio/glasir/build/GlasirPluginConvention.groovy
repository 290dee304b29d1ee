/*
 * Exposes ATG module tooling to Gradle build scripts as a convention object. Most methods forward
 * to the ModuleOperations held in moduleOperations, or to a ConvenienceOperations helper whose
 * parent starts as this object. The two methods with their own logic, getProjectGroup and
 * setupAtgDependencies, first match a Gradle project's directory to an ATG module through
 * moduleByDir with null-on-fail, then derive a group name or add dependency entries from that
 * module. The project given to the constructor supplies the prefix of every group name.
 */
package com.valbelio.glasir.build

import com.valbelio.glasir.build.core.AtgModel
import com.valbelio.glasir.build.core.AtgModule
import com.valbelio.glasir.build.core.ConvenienceOperations
import com.valbelio.glasir.build.core.ModuleOperations
import com.valbelio.glasir.build.core.PrintTreeOption
import org.gradle.api.Project

/**
 * Adds methods to the project scripts.
 */
class GlasirPluginConvention {

    /**
     * The project
     */
    private Project project

    /**
     * The plugin
     */
    private GlasirPlugin plugin

    /**
     * Operations for handling modules (AtgModule)
     */
    public ModuleOperations moduleOperations = ModuleOperations.instance

    /**
     * Convenience operations
     */
    private ConvenienceOperations convenienceOperations = new ConvenienceOperations(parent: this)

    /**
     * The stored project's group becomes the leading part of each name built by getProjectGroup,
     * whichever project is passed there.
     */
    public GlasirPluginConvention(Project project, GlasirPlugin plugin) {
        this.project = project
        this.plugin = plugin
    }

    /**
     * Returns the nearest ancestor directory's module, or null when no ancestor up to the
     * filesystem root matches; f itself is never checked.
     */
    private AtgModule findParentModule(File f) {
        AtgModule result = null
        // Stops at the first match, or when parentFile is null at the root.
        while (result == null && f.parentFile) {
            result = moduleByDir(f.parentFile, true)
            f = f.parentFile
        }
        result
    }

    public getProjectGroup(Project p, boolean allowNonAtgProjects) {

        // Passing true makes a miss come back as null, so the fallback branches below run instead.
        AtgModule module = moduleByDir(p.projectDir, true)
        def group = null

        if (module) {

            // A directly matched module gives its name in lower case.
            group = module.name.toLowerCase()

        } else {

            // See if there is a module in a parent directory
            AtgModule parentModule = findParentModule(p.projectDir)

            if (!parentModule) {

                // The warning is printed only for callers that expect every project to be an ATG
                // module.
                if (!allowNonAtgProjects) {
                    println("Warning: Failed to get module name for directory: ${p.projectDir}, reverting to directory name")
                }

                // The safe navigation yields null here if projectDir is null.
                group = p.projectDir?.name

            } else {

                // Groovy's String minus removes the first occurrence of the parent module's
                // canonical path, leaving the project's path below that module; its separators,
                // the leading one included, are then turned into dots.
                String childName = p.projectDir.canonicalPath - parentModule.dir.canonicalPath
                childName = childName.replace(File.separator, '.')

                group = "${parentModule.name}${childName}"
            }
        }

        "${project.group}.${group}"
    }

    /**
     * Sets up default dependencies for ATG projects.
     */
    public def setupAtgDependencies(Project p, List<String> configs, boolean allowNonAtgProjects) {

        // Without a matching module the method returns null when non-ATG projects are allowed, and
        // throws otherwise.
        final AtgModule module = moduleByDir(p.projectDir, true)
        if (!module && allowNonAtgProjects) return null
        if (!module) throw new RuntimeException("ERROR: Could not match sub-project dir ${p.projectDir} to an ATG module, ${p}")

        // Entries are added through p.dependencies.add with the configuration name, so each one
        // lands in every configuration named in configs; an empty configs list adds nothing.
        p.dependencies {

            module.requiredModules.each { AtgModule child ->
                def childDependency
                // Core modules become plain file dependencies on their full classpath, while other
                // modules become project dependencies found by gradleProjectName.
                if (child.isAtgCore) {
                    childDependency = p.files(child.fullClasspath)
                } else {
                    childDependency = p.project(child.gradleProjectName)
                }

                configs.each { c ->
                    p.dependencies.add(c, childDependency)
                }
            }

            // The module's own classpath is added after all required modules, to the same
            // configurations.
            def moduleClasspath = p.files(module.classpath)
            configs.each { c ->
                p.dependencies.add(c, moduleClasspath)
            }

        }
    }

    /**
     * Returns a list of root directories to search for ATG modules.
     */
    public List getModuleSearchRootDirs() {
        return moduleOperations.getModuleSearchRootDirs()
    }

    /**
     * Returns a list of root directories to search for ATG modules.
     */
    public List getModuleSearchRoots() {
        return moduleOperations.getModuleSearchRoots()
    }

    /**
     * Scan for all modules defined in ModuleSearchRoots.
     * @return Returns an AtgModel
     */
    public AtgModel scanForModules() {
        return moduleOperations.scanForModules()
    }

    /**
     * Returns a map of all known modules, with module names as keys
     */
    public Map getModuleMap() {
        moduleOperations.getModuleMap()
    }

    public Map getInstallUnitMap() {
        moduleOperations.getInstallUnitMap()
    }

    /**
     * Adds a module search root.
     */
    public void moduleSearchRoot(Map args) {
        moduleOperations.moduleSearchRoot(args)
    }

    /**
     * Without a treeOption, NONE is passed on.
     */
    public List moduleBuildOrder(String buildModuleName, PrintTreeOption treeOption=PrintTreeOption.NONE) {
        return moduleOperations.moduleBuildOrder(buildModuleName, treeOption)
    }

    public AtgModule module(String moduleName) {
        return moduleOperations.module(moduleName)
    }

    /**
     * With the default of false, what happens on a miss is decided by moduleOperations.
     */
    public AtgModule moduleByDir(File dir, boolean returnNullOnFail=false) {
        return moduleOperations.moduleByDir(dir, returnNullOnFail)
    }

    public String moduleToProjectName(AtgModule module) {
        return moduleOperations.moduleToProjectName(module)
    }

    public void printTree(String moduleName) {
        moduleOperations.printTree(moduleName)
    }

    public void printAtgCoreSqlInstallationOrder() {
        moduleOperations.printAtgCoreSqlInstallationOrder()
    }

    public void printTree(String moduleName, PrintTreeOption option) {
        moduleOperations.printTree(moduleName, option)
    }

    public void printTree(AtgModule module) {
        moduleOperations.printTree(module)
    }

    public void printTree(AtgModule module, PrintTreeOption option) {
        moduleOperations.printTree(module, option)
    }

    public void printTree(Project project) {
        moduleOperations.printTree(project)
    }

    public void reportOnManifestErrors() {
        moduleOperations.reportOnManifestErrors()
    }

    public File getAtgRootDir() {
        moduleOperations.getAtgRootDir()
    }

    /**
     * The caching flag and the cache file are kept on moduleOperations, not on this object.
     */
    public boolean getCacheAtgModules() {
        moduleOperations.cacheAtgModules
    }

    public void setCacheAtgModules(boolean value) {
        moduleOperations.cacheAtgModules = value
    }

    public File getModuleCacheFile() {
        moduleOperations.moduleCacheFile
    }

    public void setModuleCacheFile(File value) {
        moduleOperations.moduleCacheFile = value
    }

    public File file(String path) {
        return convenienceOperations.file(path)
    }

    public File file(File parentDir, String path) {
        return convenienceOperations.file(parentDir, path)
    }

    def prompt(Map params) {
        return convenienceOperations.prompt(params)
    }

    def promptDir(Map params) {
        return convenienceOperations.promptDir(params)
    }

    /**
     * Refers to the helper's parent, which is this convention until setParent replaces it.
     */
    def getParent() {
        return convenienceOperations.parent
    }

    void setParent(def value) {
        convenienceOperations.parent = value
    }

    /**
     * One-arg version of project group getter, uses default value for allowNonAtgProjects.
     */
    public def getProjectGroup(Project p) {
        // Uses false, so a project outside any module prints a warning before falling back to its
        // directory name.
        return getProjectGroup(p, false)
    }

    /**
     * Two-arg version of setupAtgDependencies, uses default value for allowNonAtgProjects.
     */
    public def setupAtgDependencies(Project p, List<String> configs) {
        // Uses false, so a project directory that matches no module throws.
        return setupAtgDependencies(p, configs, false)
    }

}
