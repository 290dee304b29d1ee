/*
 * Finds ATG modules and install units by walking directory trees named by the model's search
 * roots, and fills the model's module, install-unit and path maps. scanModel is the entry point:
 * it either scans every root or, when caching is on, compares a checksum of the search roots with
 * the one stored in the cache file and skips scanning the core roots when they match. Each scan
 * descends directory by directory, turning manifests into install units or modules and naming
 * modules with dot-separated paths relative to a parent module, install unit or scan root.
 * populatePathMap must run last so the canonical-path index covers every module.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.types.resources.FileResource

/**
 * Scans directory structure, looking up ATG module definitions and install units.
 */
class AtgModuleScanner {

  private static final String META_INF_NAME = 'META-INF'
  public static final String MANIFEST_PATH = META_INF_NAME + '/MANIFEST.MF'

  /**
   * With caching off, the path map is built straight after a full scan; with caching on, a missing
   * moduleCacheFile is a build error rather than a silent full scan.
   */
  void scanModel(AtgModel model, boolean cacheAtgModules, File moduleCacheFile) {
    if (!cacheAtgModules) {
      internalScanModel(model)
      populatePathMap(model)
      return
    }
    if (!moduleCacheFile) {
      throw new BuildException("""\
         Property 'cacheAtgModules' is set but property 'moduleCacheFile' is undefined, please
         either set cacheAtgModule=false or set the moduleCacheFile property to point to a
         (to be created) module cache file. 
       """
      )
    }

    def cache = new SimpleFileCache(
      moduleCacheFile: moduleCacheFile
    )

    // Starting from an empty string means a missing cache file makes oldMd5 differ from newMd5, so
    // the final check writes a fresh cache.
    String oldMd5 = ""
    String newMd5 = cache.calculateMd5Sum(model.searchRoots)
    Boolean cacheCorrupt = false

    if (moduleCacheFile.exists()) {

      try {
        // Any failure while reading, not only I/O errors, marks the cache corrupt and deletes the
        // file, which later forces a full scan and a rewrite.
        oldMd5 = cache.readModel(model, moduleCacheFile)
      } catch (Throwable t) {
        println "> Core module cache corrupted, expunging cache " +
            "and recreating it. Error: ${t.message}"
        cacheCorrupt = true
        moduleCacheFile.delete()
      }

      if (!cacheCorrupt && oldMd5 == newMd5) {
        println "> Contents of ATG install dir not changed, loading core " +
            "modules from cache, reading rest from disk"
        // Passing true scans only the non-core roots, leaving the core modules to whatever
        // readModel put into the model.
        internalScanModel(model, true)
      } else {
        if (!cacheCorrupt) {
          println "> Contents of ATG install dir changed, discarding " +
              "module cache and re-reading modules"
        }
        internalScanModel(model)
      }
    } else {
      internalScanModel(model)
    }

    populatePathMap(model)

    // Covers three cases: a deleted corrupt file, a file that never existed, or a changed
    // checksum; an unchanged cache is not rewritten.
    if (cacheCorrupt || !moduleCacheFile.exists() || oldMd5 != newMd5) {
      // We'll either write the new cache updated md5
      // or create it if it didn't exist
      cache.writeModel(model, moduleCacheFile, newMd5)
      println "> Wrote core modules to cache file ${moduleCacheFile.canonicalPath}"
    }
  }

  private void populatePathMap(AtgModel model) {
    // Keys are canonical paths, so two spellings of the same directory map to one module.
    model.moduleMap.each { name, AtgModule module ->
      model.pathToModuleMap[module.dir.canonicalPath] = module
    }
  }

  private void internalScanModel(AtgModel model, boolean readCoreModulesFromCache = false) {

    // Every scan shares the model's moduleMap and installUnitMap, so modules from all roots end up
    // in the same maps and a later name replaces an earlier one.
    List rootsToScan = readCoreModulesFromCache ?
      model.searchRoots.findAll { !it.isAtgCore } :
      model.searchRoots

    rootsToScan.each {
      ModuleSearchRoot searchRoot ->
        searchRoot.each {
          FileResource dir ->
            // For each directory, start recursive scan
            def scan = new AtgModuleScan(
              rootDir: dir.file,
              rootModuleName: searchRoot.name,
              moduleMap: model.moduleMap,
              installUnitMap: model.installUnitMap,
              isAtgCore: searchRoot.isAtgCore
            )
            println "> Starting scan of dir ${dir.file}"
            // Starts with no install unit and no parent modules, so names are derived from the
            // root's name.
            findModulesRecursively scan, null, dir.file, null, null
        }
    }

  }

  /**
   * Definition of ATG platform doesn't adhere to the standard where each install unit
   * (Install-Unit name in manifest) has its own root dir, the ATG-Platform definition
   * is spread across two dirs, <atg-root>/home and <atg-root>. In this method we take
   * a "located" install dir and compare that with the required layout.
   */
  private AtgInstallUnit createPlatformInstallUnitWhenNeeded(
    AtgModuleScan scan,
    File dir ) {

    // The platform manifest may be below this dir or below its sibling home dir,
    // have to try both
    def manifestFile = new File(dir, 'home/META-INF/MANIFEST.MF')
    // The second path covers being handed a dir that is itself a sibling of home, for example a
    // dir named home/.. check from inside the platform root.
    if (!manifestFile.exists()) {
      manifestFile = new File(dir, '../home/META-INF/MANIFEST.MF')
      if (!manifestFile.exists()) {
        // Not a platform dir
        return null
      }
    }

    def manifest = new AtgManifest(manifestFile)

    def installUnit = new DefaultAtgInstallUnit(
      manifest: manifest,
      isAtgPlatform: true
    )
    // Registered under a fixed key, so each platform dir found replaces the previous entry.
    scan.installUnitMap['ATGPlatform'] = installUnit

    installUnit
  }


  /**
   * Recursively scan a subtree of DIRS for modules and install units. This might for example be
   * the root of the core ATG installation, or the root dir of the core ATG modules.
   *
   * @param scan - scan model holding generated data
   *
   * @param installUnit - currently scanned installUnit. If this is null we're not
   *          currently within an install unit
   *
   * @param currentDir - currently scanned directory
   * @param closestParent - nearest ancestor module, can be null if we're at root level module scanning.
   *          If we're scanning module "A.B.C", and we've found an ancestor module "A.B", then
   *          closestParent should be "A.B".
   * @param immediateParent - parent module (immediate superior of closestParent). If we're scanning
   *          module "A.B.C", and we've found an ancestor module "A.B", then immediateParent should
   *          be null and closestParent should be "A.B" (see above).
   */
  private void findModulesRecursively(
    AtgModuleScan scan,
    AtgInstallUnit installUnit,
    File currentDir,
    AtgModule closestParent,
    AtgModule immediateParent ) {

    // first check if this is a dir we should always skip. This could be for example in
    // the BAS module where each module has a META-INF dir with libraries, skip these dirs
    // because it can speed up scanning an extra notch (or too...).
    if (ModuleSearchRoot.DEEP_EXCLUDES.contains(currentDir.name)) {
      // The test is on the bare dir name, so an excluded name is skipped at any depth.
      return
    }

    // Belt and braces potential special case; since ATG platform's module definitions
    // span two dirs across two dirs <root> and <root>/home, we want to ignore the
    // <root> dir here and handle <root>/home whenever we hit it.
    if (installUnit == null && scan.isAtgCore) {
      // Retried at every level until a platform manifest is found, since install units are only
      // inherited downward once non-null.
      installUnit = createPlatformInstallUnitWhenNeeded(scan, currentDir)
    }

    // Alright, start looking for modules within this directory
    AtgModule module = null

    def manifestFile = new File(currentDir, MANIFEST_PATH)

    if (manifestFile.exists()) {
      def manifest = new AtgManifest(manifestFile)

      // A home dir holding an install-unit manifest is treated as a module instead, because the
      // platform unit was already created from its parent.
      if (manifest.isInstallUnit && currentDir.name != "home") {
        installUnit = new DefaultAtgInstallUnit(
          manifest: manifest
        )
        scan.installUnitMap[(manifest.atgInstallUnit)] = installUnit
      } else {
        // This is a module! Start by fetching the current install unit to register ourselves.
        // Verify module name is unique
        module = createModuleAndParents(
          scan, installUnit, currentDir, manifest, closestParent, module
        )
        // Descendants name themselves relative to this module.
        closestParent = module
      }
    }

    // Recurse into the subdirectories
    currentDir.eachDir { File child ->
      if (META_INF_NAME == child.name) {
        // Skip definition dirs.
        return
      }
      // Children receive the possibly updated install unit and closest parent, so state flows
      // strictly downward and siblings do not see each other's modules.
      findModulesRecursively(scan, installUnit, child, closestParent, module)
    }
  }

  private AtgModule createModuleAndParents(
    AtgModuleScan scan, AtgInstallUnit installUnit,
    File currentDir, AtgManifest manifest, AtgModule closestParent,
    AtgModule immediateParent ) {

    // The module for currentDir is registered before its ancestors, then registered again at the
    // end; the later entry replaces the earlier one under the same name.
    createAndRegisterModule(
      scan, installUnit, currentDir, closestParent, immediateParent, manifest
    )
    if (immediateParent) {
      // Easy peasy, direct child of last found module which is parent to it
      return null
    }

    // Somewhat harder, we need to figure out what module this might be directly
    // a child to
    File closestParentDir = null
    // The search for ancestor dirs starts from the nearest known module, then the install unit
    // dir, then the scan root.
    if (closestParent) {
      closestParentDir = closestParent.dir
    } else if (installUnit) {
      closestParentDir = installUnit.dir
    } else {
      closestParentDir = scan.rootDir
      // In this case, highest level but not part of an install unit,
      // so current module must be top level
      createAndRegisterModule(
        scan, installUnit, scan.rootDir, closestParent, immediateParent
      )
    }

    // In parent but not direct child
    getIntermediateDirs(closestParentDir, currentDir).each { File dir ->
      createAndRegisterModule(scan, installUnit, dir, closestParent, immediateParent)
    }

    // We now should have created all ancestor modules...
    createAndRegisterModule(
      scan, installUnit, currentDir, closestParent, immediateParent, manifest
    )
  }

  private AtgModule createAndRegisterModule(
    AtgModuleScan scan,
    AtgInstallUnit installUnit,
    File dir,
    AtgModule closestParent,
    AtgModule immediateParent,
    AtgManifest manifest = null ) {

    // The name depends on which context is known, checked in order: immediate parent, closest
    // parent, install unit, scan root.
    String moduleName = getModuleName(
      scan,
      installUnit,
      closestParent,
      immediateParent,
      dir
    )

    // Sometimes we may not have a manifest in which case we'll have to create
    // it to get hold of configpath.
    if (!manifest) {
      // Intermediate dirs may have no manifest; the module is then created with a null manifest.
      def manifestFile = new File(dir, "META-INF/MANIFEST.MF")
      if (manifestFile.exists()) {
        manifest = new AtgManifest(manifestFile)
      }
    }

    def module = new AtgModuleImpl(
      name: moduleName,
      dir: dir,
      manifest: manifest,
      isAtgCore: scan.isAtgCore,
      installUnit: installUnit,
      moduleMap: scan.moduleMap
    )

    // Modules outside any install unit are recorded only in moduleMap.
    installUnit?.modules?.add module
    scan.moduleMap[moduleName] = module
    module
  }

  private String getModuleName(
    AtgModuleScan scan,
    AtgInstallUnit installUnit,
    AtgModule closestParent,
    AtgModule immediateParent,
    File currentDir ) {

    if (immediateParent) {
      // For example parent A.B and dir C give A.B.C.
      return immediateParent.name + "." + currentDir.name
    } else if (closestParent) {
      // For example parent A at /x/A and dir /x/A/B/C give A.B.C.
      return closestParent.name + "." + modulePathFromDirs(closestParent.dir, currentDir)
    } else if (installUnit) {
      // Last instance of module found for this install unit => we are top level module
      return modulePathFromDirs(installUnit.dir, currentDir)
    }

    // Following this path should be two cases; it's a core module
    // or it's a submodule somewhere. Determining the difference between the two, and getting
    // the correct module name for the module we're currently on is a little complicated.

    // Catch special case -- this is a top level dir *not* in an install unit.
    String rootModuleName = scan.rootModuleName ?: scan.rootDir.name

    String pathFromRoot = modulePathFromDirs(scan.rootDir, currentDir)

    // For example root name DAS with root /atg/DAS and dir /atg/DAS/Foo/Bar gives DAS.Foo.Bar; the
    // root dir itself gives DAS.
    return pathFromRoot ? "${rootModuleName}.${pathFromRoot}" : rootModuleName
  }

  private String modulePathFromDirs(File parent, File grandChild) {

    // Canonical paths remove symlinks and relative segments so the string comparisons below line
    // up.
    String parentPath = parent.canonicalFile
    String grandChildPath = grandChild.canonicalFile

    if (parentPath == grandChildPath) {
      // Direct child == top level
      return ""
    }

    // Now, if the rootDir string like A.B and child.canonicalPath is like A.B.C.D, we want to have path like
    // C.D, i.e. just remove the root dir and convert '\' or '/' into '.'
    if (!(grandChildPath.contains(parentPath))) {
      // The containment check is a substring test on the canonical path strings.
      throw new BuildException(
        "ERRRO: Attempted to calculcate module path using parent: " +
        "${parentPath} and grand child ${grandChildPath}"
      )
    }

    // Now, the remaining part should be '\a\b\c' or '/a/b/c'
    String filePathPart = (grandChildPath - parentPath)[1..-1]
    // Replacing backslashes as well allows building ATG on Windows systems.
    filePathPart.replaceAll('/', '.').replaceAll('\\\\', '.')
  }

  AtgModule getClosestParentModule( File currentDir, Map<String, AtgModule> moduleMap ) {
    // Get ancestor modules
    List parents = moduleMap*.value.findAll {AtgModule candidate ->
      currentDir.canonicalPath.contains(candidate.dir.canonicalPath)
    }

    AtgModule module = null
    parents.each {AtgModule parent ->
      if (module?.dir?.canonicalPath?.length() < parent.dir.canonicalPath.length()) {
        module = parent
      }
    }

    return module
  }

  List<File> getIntermediateDirs( File parent, File grandChild ) {

    parent = parent.canonicalFile
    grandChild = grandChild.canonicalFile

    // Equal dirs have nothing between them.
    if (parent == grandChild) {
      return []
    }

    if (!(grandChild.canonicalPath.contains(parent.canonicalPath))) {
      throw new BuildException(
        "Attempted to retrieve intermediate dir set " +
        "on ${parent} and ${grandChild}!"
      )
    }

    List result = []

    File dir = grandChild.parentFile
    // Walks upward from the grandchild's parent until reaching parent, so the grandchild and
    // parent themselves are excluded.
    while( dir != parent ) {
      result << dir
      dir = dir.parentFile
    }
    return result
  }
}
