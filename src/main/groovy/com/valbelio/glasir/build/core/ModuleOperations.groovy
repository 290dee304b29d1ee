package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.core.manifest.ManifestReadError
import com.valbelio.glasir.build.core.manifest.VerifyingManifest
import com.valbelio.glasir.build.types.ModuleSearchRoot
import groovy.lang.Singleton
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.filters.StringInputStream
import org.gradle.api.Project

// Database context for looking for dependencies and calculating build orders

@Singleton
class ModuleOperations {

    private List<ModuleSearchRoot> searchRoots = []

    private AntBuilder ant = new AntBuilder()

    private AtgModel model

    boolean cacheAtgModules = true
    File moduleCacheFile = new File(".gradle/atg_module.cache")

    List<File> getModuleSearchRootDirs() {
        searchRoots.collect { it.dir }
    }

    List<ModuleSearchRoot> getModuleSearchRoots() {
        searchRoots
    }

    AtgModel scanForModules() {
        model = new DefaultAtgModel(searchRoots: searchRoots)

        // Perform the actual scan of the running build model, possibly using cached results to speed up the process
        def scanner = new AtgModuleScanner()
        scanner.scanModel(model, cacheAtgModules, moduleCacheFile)
        model
    }

    Map<String, AtgModule> getModuleMap() {
        model.moduleMap
    }

    Map<String, AtgInstallUnit> getInstallUnitMap() {
        model.installUnitMap
    }


    void moduleSearchRoot(Map args) {
        searchRoots << ModuleSearchRoot.getInstance(args, ant.project)
    }


    List<AtgModule> moduleBuildOrder(String buildModuleName, PrintTreeOption treeOption) {
        model.moduleBuildOrder(buildModuleName, treeOption)
    }

    AtgModule module(String moduleName) {
        model.moduleMap[moduleName]
    }

    AtgModule moduleByDir(File dir, boolean returnNullOnFail) {
        model.moduleByDir(dir, returnNullOnFail)
    }

    String moduleToProjectName(AtgModule module) {
        def items = module.name.tokenize('.')

        ":${items.join(':')}"
    }

    void printTree(String moduleName) {
        printTree(moduleName, PrintTreeOption.ALL)
    }

    void printAtgCoreSqlInstallationOrder() {
        String allModuleNames = model.moduleMap.keySet().join(" \n  ")

        String manifestData = """ManifestVersion: 1.0
Atg-Required: $allModuleNames
"""

        def atgModulesManifest = new AtgManifest(new StringInputStream(manifestData), "fakePath.mf")

        def virtualAtgModulesModule = new AtgModuleImpl()
        virtualAtgModulesModule.manifest = atgModulesManifest
        virtualAtgModulesModule.dir = new File("/abstractDirectoryNameForCreatingAHashValue-759348759384759384759827345987+761+761+7")
        virtualAtgModulesModule.moduleMap = model.moduleMap

        // re-populate module requirements for a virtual module containing all ATG modules via ATG-Required header
        virtualAtgModulesModule.getRequiredModules()

        Boolean keepDuplicates = false

        println "> ATG installation order:\n" + \
                virtualAtgModulesModule.getFullBuildOrder( keepDuplicates ).findAll {it.isAtgCore }.collect {it.name}.join(" ")
    }

    void printTree(String moduleName, PrintTreeOption option) {
        AtgModule module = module(moduleName)
        if (!module) throw new BuildException("No module with name '${moduleName}' could be located!")
        printTree(module, option)
    }

    void printTree(AtgModule module) {
        printTree(module, PrintTreeOption.ALL)
    }

    void printTree(AtgModule module, PrintTreeOption option) {
        TreePrinter.printModuleBuildOrder(module, option)
    }

    void printTree(Project project) {
        printTree(moduleByDir(project.projectDir))
    }

    private def checkManifestFile(File f) {
        try {
            new VerifyingManifest(new FileInputStream(f))
        } catch (ManifestReadError e) {
            println ''
            println "ERROR IN MANIFEST FILE: $f"
            println "--> " + e.message
        } catch (IOException e) {
            println ''
            println "IO-ERROR IN MANIFEST FILE: $f"
            println "--> " + e.message
        }
    }

    void reportOnManifestErrors() {

        installUnitMap*.value.each { AtgInstallUnit installUnit ->
            if (installUnit?.manifest?.file) {
                checkManifestFile(installUnit.manifest?.file)
            }
        }

        moduleMap*.value.each { AtgModule module ->
            if (module?.manifest?.file) {
                checkManifestFile(module.manifest.file)
            }
        }
    }

    File getAtgRootDir() {
        model.atgRootDir
    }

    // Convenient method calls

    List<AtgModule> moduleBuildOrder(String buildModuleName) {
        moduleBuildOrder(buildModuleName, PrintTreeOption.NONE)
    }

    AtgModule moduleByDir(File dir) {
        moduleByDir(dir, false)
    }

}
