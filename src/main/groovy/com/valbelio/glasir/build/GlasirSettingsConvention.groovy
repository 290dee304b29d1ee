/*
 * Turns a scan of ATG modules into a Gradle multi-project layout from a settings script, and
 * exposes the module and convenience helpers there as plain methods. initializeProjectStructure
 * records the cache file path on the shared moduleOperations, scans, then includes every non-core
 * module as a subproject whose directory is the module's own folder. Every other method only
 * forwards to moduleOperations or convenienceOperations. Since initializeProjectStructure writes
 * the cache path and module project names into that shared object, later calls through this
 * convention see the scan's results.
 */
package com.valbelio.glasir.build

import com.valbelio.glasir.build.core.AtgModel
import com.valbelio.glasir.build.core.AtgModule
import com.valbelio.glasir.build.core.ConvenienceOperations
import com.valbelio.glasir.build.core.ModuleOperations
import com.valbelio.glasir.build.core.PrintTreeOption
import org.gradle.api.Project
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings

class GlasirSettingsConvention {

    /**
     * Taken from the class's static instance property rather than constructed, so other holders of
     * that instance share its state.
     */
    public ModuleOperations moduleOperations = ModuleOperations.instance
    /**
     * The named-argument constructor sets parent to this convention, which the getParent and
     * setParent forwards below read and replace.
     */
    private ConvenienceOperations convenienceOperations = new ConvenienceOperations(parent: this)

    /**
     * Forwards with usePathsWhenIncluding set to false.
     */
    def initializeProjectStructure(Settings settings, String projectName) {
        initializeProjectStructure(settings, projectName, false)
    }

    def initializeProjectStructure(Settings settings, String projectName, boolean usePathsWhenIncluding) {

        // Goes through setModuleCacheFile, so the path under the settings directory is stored on
        // moduleOperations before scanForModules runs.
        moduleCacheFile = file(settings.settingsDir, ".gradle/atg_module.cache")

        Long start = System.currentTimeMillis()
        AtgModel model = scanForModules()
        println "> Module scan took ${System.currentTimeMillis() - start}ms and located ${model.moduleMap.size()} modules"

        // Each map entry pairs a module name with its scanned module.
        model.moduleMap.each { String name, AtgModule module ->

            if (module.isAtgCore) return

            // Dots become Gradle path separators, for example a module named Store.Front becomes
            // :Store:Front; the regex escape makes the dot literal.
            String gradleProjectName = ":" + name.replaceAll("\\.", ":")

            // Gradle also creates any missing parent projects along a colon path, such as :Store
            // for :Store:Front.
            settings.include gradleProjectName
            // Stored on the module so later code can go from module to Gradle path; core modules
            // skipped above never get this value.
            module.gradleProjectName = gradleProjectName
            // findProject is looked up right after include, so the descriptor exists here.
            ProjectDescriptor project = settings.findProject(gradleProjectName)
            // Replaces Gradle's default directory derived from the path with the folder where the
            // module was found.
            project.projectDir = module.dir
        }

        // The root project lives in buildtools under the settings directory rather than in the
        // settings directory itself.
        settings.rootProject.projectDir = file(settings.settingsDir, "buildtools")
        settings.rootProject.name = projectName

        // Returns the given name unchanged so the settings script can reuse it.
        projectName
    }

    /**
     * @see ModuleOperations#getModuleSearchRootDirs()
     */
    List getModuleSearchRootDirs() {
        moduleOperations.getModuleSearchRootDirs()
    }

    /**
     * @see ModuleOperations#getModuleSearchRoots()
     */
    List getModuleSearchRoots() {
        moduleOperations.getModuleSearchRoots()
    }

    /**
     * @see ModuleOperations#scanForModules()
     */
    AtgModel scanForModules() {
        moduleOperations.scanForModules()
    }

    /**
     * @see ModuleOperations#getModuleMap()
     */
    Map getModuleMap() {
        moduleOperations.getModuleMap()
    }

    /**
     * @see ModuleOperations#getInstallUnitMap()
     */
    Map getInstallUnitMap() {
        moduleOperations.getInstallUnitMap()
    }

    /**
     * @see ModuleOperations#moduleSearchRoot(java.util.Map)
     */
    void moduleSearchRoot(Map args) {
        moduleOperations.moduleSearchRoot(args)
    }

    /**
     * @see #moduleBuildOrder(java.lang.String, com.valbelio.glasir.build.core.PrintTreeOption)
     */
    List moduleBuildOrder(String buildModuleName) {
        // Defaults to printing no tree while computing the order.
        moduleBuildOrder(buildModuleName, PrintTreeOption.NONE)
    }

    /**
     * @see ModuleOperations#moduleBuildOrder(java.lang.String, com.valbelio.glasir.build.core.PrintTreeOption)
     */
    List moduleBuildOrder(String buildModuleName, PrintTreeOption treeOption) {
        moduleOperations.moduleBuildOrder(buildModuleName, treeOption)
    }

    /**
     * @see ModuleOperations#module(java.lang.String)
     */
    AtgModule module(String moduleName) {
        moduleOperations.module(moduleName)
    }

    /**
     * @see #moduleByDir(java.io.File, boolean)
     */
    AtgModule moduleByDir(File dir) {
        // Passes false, so the outcome on an unmatched directory is whatever moduleOperations does
        // when returnNullOnFail is false.
        moduleByDir(dir, false)
    }

    /**
     * @see ModuleOperations#moduleToProjectName(com.valbelio.glasir.build.core.AtgModule)
     */
    String moduleToProjectName(AtgModule module) {
        moduleOperations.moduleToProjectName(module)
    }

    /**
     * @see ModuleOperations#moduleByDir(java.io.File, boolean)
     */
    AtgModule moduleByDir(File dir, boolean returnNullOnFail) {
        moduleOperations.moduleByDir(dir, returnNullOnFail)
    }

    /**
     * @see ModuleOperations#printTree(java.lang.String)
     */
    void printTree(String moduleName) {
        moduleOperations.printTree(moduleName)
    }

    /**
     * @see ModuleOperations#printAtgCoreSqlInstallationOrder()
     */
    void printAtgCoreSqlInstallationOrder() {
        moduleOperations.printAtgCoreSqlInstallationOrder()
    }

    /**
     * @see ModuleOperations#printTree(java.lang.String, com.valbelio.glasir.build.core.PrintTreeOption)
     */
    void printTree(String moduleName, PrintTreeOption option) {
        moduleOperations.printTree(moduleName, option)
    }

    /**
     * @see ModuleOperations#printTree(com.valbelio.glasir.build.core.AtgModule)
     */
    void printTree(AtgModule module) {
        moduleOperations.printTree(module)
    }

    /**
     * @see ModuleOperations#printTree(com.valbelio.glasir.build.core.AtgModule, com.valbelio.glasir.build.core.PrintTreeOption)
     */
    void printTree(AtgModule module, PrintTreeOption option) {
        moduleOperations.printTree(module, option)
    }

    /**
     * @see ModuleOperations#printTree(org.gradle.api.Project)
     */
    void printTree(Project project) {
        moduleOperations.printTree(project)
    }

    /**
     * @see ModuleOperations#reportOnManifestErrors()
     */
    void reportOnManifestErrors() {
        moduleOperations.reportOnManifestErrors()
    }

    /**
     * @see ModuleOperations#getAtgRootDir()
     */
    File getAtgRootDir() {
        moduleOperations.getAtgRootDir()
    }

    /**
     * @see ModuleOperations#getCacheAtgModules()
     */
    boolean getCacheAtgModules() {
        // Groovy property access here calls the getter on moduleOperations.
        moduleOperations.cacheAtgModules
    }

    /**
     * @see ModuleOperations#setCacheAtgModules(boolean)
     */
    void setCacheAtgModules(boolean cacheAtgModules) {
        // Property assignment calls the setter, changing caching for every user of the shared
        // moduleOperations.
        moduleOperations.cacheAtgModules = cacheAtgModules
    }

    /**
     * @see ModuleOperations#getModuleCacheFile()
     */
    File getModuleCacheFile() {
        moduleOperations.moduleCacheFile
    }

    /**
     * @see ModuleOperations#setModuleCacheFile(java.io.File)
     */
    void setModuleCacheFile(File moduleCacheFile) {
        moduleOperations.moduleCacheFile = moduleCacheFile
    }

    /**
     * @see ConvenienceOperations#file(java.lang.String)
     */
    File file(String path) {
        // Resolution of the relative path is left entirely to convenienceOperations.
        convenienceOperations.file(path)
    }

    /**
     * @see ConvenienceOperations#file(java.io.File, java.lang.String)
     */
    File file(File parentDir, String path) {
        convenienceOperations.file(parentDir, path)
    }

    /**
     * @see ConvenienceOperations#prompt(java.util.Map)
     */
    def prompt(Map params) {
        convenienceOperations.prompt(params)
    }

    /**
     * @see ConvenienceOperations#promptDir(java.util.Map)
     */
    def promptDir(Map params) {
        convenienceOperations.promptDir(params)
    }

    /**
     * @see ConvenienceOperations#getParent()
     */
    def getParent() {
        // Returns this convention unless setParent has replaced it.
        convenienceOperations.parent
    }

    /**
     * @see ConvenienceOperations#setParent(java.lang.Object)
     */
    void setParent(def parent) {
        // Changes the parent that convenienceOperations was built with.
        convenienceOperations.parent = parent
    }
}
