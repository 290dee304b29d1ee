/*
 * Works out an ATG module's classpath, full build order and direct dependencies from its manifest,
 * looking up each required module name in the shared moduleMap. Each result is computed on the
 * first call and cached, so manifest, dir and moduleMap must be set before then. The full
 * classpath and build order recurse through required modules. An unknown name prints a diagnostic
 * and throws BuildException.
 */
package com.valbelio.glasir.build.core

import org.apache.tools.ant.BuildException

/**
 * Models an ATG module.
 */
public class AtgModuleImpl implements AtgModule {

  String name
  AtgManifest manifest
  boolean isAtgCore = false
  AtgInstallUnit installUnit
  Map<String,AtgModule> moduleMap
  String gradleProjectName
  File dir

  private List<File> cachedFullClasspath
  private List<AtgModule> cachedFullBuildOrder
  private List<AtgModule> cachedRequiredModules
  private List<File> cachedClasspath

  List<File> getClasspath() {
    if (cachedClasspath == null) {
      // Entries are trimmed and resolved against dir. A missing manifest or an empty entry list
      // gives an empty list.
      List<File> files = manifest?.atgClassPathAsList?.collect { String it -> new File(dir, it.trim()) }
      if (!files) {
        files = []
      }
      cachedClasspath = files
    }
    return cachedClasspath
  }

  List<File> getFullClasspath() {
    if (cachedFullClasspath == null) {
      cachedFullClasspath = []
      manifest?.atgRequiredAsList?.each { String moduleName ->
        AtgModule module = moduleMap[moduleName]
        if (!module) {
          throwMissingModuleException(this, moduleName)
        }
        // Each dependency's entries are inserted at the front, and then the module's own entries
        // go in front of those. For required A,B and own X the result is X, B's entries, A's
        // entries. Duplicates are kept.
        cachedFullClasspath.addAll(0, module.fullClasspath)
      }
      cachedFullClasspath.addAll(0, this.classpath)
    }
    return cachedFullClasspath
  }

  /**
   * Without keepDuplicates, unique() keeps each module's first occurrence. If C requires A and B,
   * and both require X, then [X,A,X,B,C] becomes [X,A,B,C], so every module still precedes its
   * dependants.
   */
  List<AtgModule> getFullBuildOrder(boolean keepDuplicates = false) {
    if (cachedFullBuildOrder == null) {
      cachedFullBuildOrder = []
      manifest?.atgRequiredAsList?.each { String moduleName ->
        AtgModule module = moduleMap[moduleName]
        if (!module) {
          throwMissingModuleException(this, moduleName)
        }
        // Appending depth-first puts every required module before the modules that require it.
        cachedFullBuildOrder.addAll(module.fullBuildOrder)
      }
      cachedFullBuildOrder << this
    }
    // unique() works in place, so deduplicate a copy to keep the cached order intact
    return keepDuplicates ? cachedFullBuildOrder : new ArrayList<AtgModule>(cachedFullBuildOrder).unique()
  }

  List<AtgModule> getNonAtgBuildOrder() {
    return fullBuildOrder.findAll { AtgModule m -> !m.isAtgCore }
  }

  List<AtgModule> getRequiredModules() {
    if (cachedRequiredModules == null) {
      cachedRequiredModules = []
      manifest?.atgRequiredAsList?.each { String moduleName ->
        AtgModule module = moduleMap[moduleName]
        if (!module) {
          throwMissingModuleException this, moduleName
        }
        cachedRequiredModules << module
      }
    }
    return cachedRequiredModules
  }

  private void throwMissingModuleException(AtgModule parent, String moduleName) {
    println """
      <-------------------------------------------------------------------------------------->
      Broken module dependency error!
        module:             $parent.name
        at path:            $parent.dir
        with manifest:      ${parent.manifest?.file}
        with ATG-Required:  ${parent.manifest?.atgRequiredAsList?.join(',')}

      requires module '${moduleName}', which can not be found using the given set of module scan directories!

      Please open the above manifest file and check that the value for key 'ATG-Required' is properly set!

      Or have you perhaps not installed the ATG product containing the module '${moduleName}'?
      """
    throw new BuildException("Unsatisfied module dependency error!")
  }

  boolean getIsVirtual() {
    // A module without a manifest counts as virtual.
    return !manifest
  }

  boolean equals(final Object other) {
    if (!(other instanceof AtgModule)) {
      return false
    }
    AtgModule atgModule = other
    // Equality compares absolute dir paths, so dir must be non-null on both sides.
    return atgModule.dir.absolutePath == this.dir.absolutePath
  }

  int hashCode() {
    return dir.absolutePath.hashCode()
  }

  String toString() {
    "${name}  -> $dir"
  }

}
