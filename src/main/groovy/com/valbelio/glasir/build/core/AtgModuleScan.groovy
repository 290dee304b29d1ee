/*
 * Plain data holder for a scan: modules and install units keyed by string, plus root settings.
 */
package com.valbelio.glasir.build.core

class AtgModuleScan {
    Map<String, AtgModule> moduleMap
    Map<String, AtgInstallUnit> installUnitMap
    File rootDir
    String rootModuleName
    boolean isAtgCore
}
