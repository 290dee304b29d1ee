/*
 * Scans the shared module tree built by AtgTree before each test, then checks module naming and
 * lookup, build orders, dependency trees, the core SQL order, the manifest error report and the
 * core module cache. Output is captured, and treeLines keeps just the branch lines of a printed
 * tree so they can be compared exactly.
 */
package com.valbelio.glasir.build.core

import org.apache.tools.ant.BuildException
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.valbelio.glasir.build.AtgTree.captureOut
import static com.valbelio.glasir.build.AtgTree.create
import static com.valbelio.glasir.build.AtgTree.manifest
import static org.junit.Assert.assertThrows

class ModuleOperationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    ModuleOperations operations

    @Before
    void scan() {
        operations = create(tmp.root)
        operations.scanForModules()
    }

    /**
     * Keeps lines made of bars and spaces followed by a branch marker, then strips the arrow and
     * anything after it. For example, '|  +- DPS -> …' becomes '|  +- DPS'.
     */
    private static List<String> treeLines(String out) {
        out.readLines().findAll { it =~ /^[| ]*[|+]- / }*.replaceAll(/ +->.*/, '')
    }

    @Test
    void scanNamesModulesAfterTheirFolders() {
        // Modules are named by their folder path below the search root, joined with dots. atg/home
        // carries only an install unit, so it is not a module.
        assert operations.moduleMap.keySet() == ['DAS', 'DPS', 'Store', 'Store.Front'] as Set
        assert operations.module('DPS').isAtgCore && !operations.module('Store.Front').isAtgCore
        assert operations.moduleByDir(new File(tmp.root, 'modules/Store/Front')).name == 'Store.Front'
        // The continued ATG-Class-Path gives both entries in order, resolved against the module
        // folder.
        assert operations.module('Store.Front').classpath == ['classes', 'lib/front.jar'].collect { new File(tmp.root, "modules/Store/Front/$it") }
        assert operations.atgRootDir == new File(tmp.root, 'atg').canonicalFile
        assert operations.installUnitMap.ATGPlatform.isAtgPlatform
        // tmp.root holds no module. With true the lookup returns null, and by default it throws
        // BuildException.
        assert operations.moduleByDir(tmp.root, true) == null
        assertThrows(BuildException) { operations.moduleByDir(tmp.root) }
    }

    @Test
    void moduleBuildOrderGivesNonAtgModulesRequirementsFirstAndPrintsNoTree() {
        // Store.Front needs Store and DAS, and Store needs DPS. Only the non-core modules are
        // returned, with each requirement before the module that needs it. Nothing is printed as a
        // tree.
        String out = captureOut { assert operations.moduleBuildOrder('Store.Front')*.name == ['Store', 'Store.Front'] }
        assert treeLines(out).isEmpty()
    }

    @Test
    void printTreeShowsTheWholeTreeOrOnlyNonAtgModules() {
        String all = captureOut { operations.printTree('Store.Front') }
        // A bar marks a branch with siblings after it, and a plus marks the last one. DAS is shown
        // twice, once under DPS and once as Front's own requirement.
        assert treeLines(all) == ['|- Store', '|  +- DPS', '|     +- DAS', '+- DAS']
        assert all.contains('FULL BUILD ORDER:    DAS, DPS, Store, Store.Front')

        String nonAtg = captureOut { operations.printTree('Store.Front', PrintTreeOption.NON_ATG_ONLY) }
        // With NON_ATG_ONLY, the core modules are dropped from both the tree and the build order.
        assert treeLines(nonAtg) == ['+- Store']
        assert nonAtg.contains('NON-ATG BUILD ORDER: Store, Store.Front')
    }

    @Test
    void unknownOrMissingModulesFail() {
        assertThrows(BuildException) { operations.printTree('Nope') }
        assertThrows(BuildException) { operations.moduleBuildOrder('Nope') }

        // The module map is built when scanning, so the changed manifest takes effect only after
        // scanForModules runs again.
        manifest(tmp.root, 'modules/Store/Front').text = 'Manifest-Version: 1.0\nATG-Required: Missing\n'
        operations.scanForModules()
        captureOut { assertThrows(BuildException) { operations.moduleBuildOrder('Store.Front') } }
    }

    @Test
    void coreSqlInstallationOrderListsCoreModulesRequirementsFirst() {
        assert captureOut { operations.printAtgCoreSqlInstallationOrder() }.readLines()[1] == 'DAS DPS'
    }

    @Test
    void manifestReportNamesOnlyBrokenManifests() {
        assert captureOut { operations.reportOnManifestErrors() }.isEmpty()

        File broken = manifest(tmp.root, 'modules/Store')
        broken.text = 'Manifest-Version: 1.0\nATG-Required DPS\n'
        String out = captureOut { operations.reportOnManifestErrors() }
        assert out.contains("ERROR IN MANIFEST FILE: ${broken}") && out.contains('line 2')
        assert !out.contains('Front')
    }

    @Test
    void coreModulesAreReadFromTheCacheUntilTheInstallChanges() {
        operations.cacheAtgModules = true
        operations.moduleCacheFile = new File(tmp.root, '.gradle/atg_module.cache')

        // The first scan with caching on writes the core modules to the cache file.
        assert captureOut { operations.scanForModules() }.contains('Wrote core modules to cache')
        String cached = captureOut { operations.scanForModules() }
        // The second scan takes the core modules from the cache without printing their folders.
        // Their requirements are rebuilt, so DPS still needs DAS.
        assert cached.contains('loading core modules from cache') && !cached.contains('atg/DAS')
        assert operations.module('DPS').isAtgCore && operations.module('DPS').requiredModules*.name == ['DAS']

        // An unreadable cache is reported, and the scan falls back to reading the manifests, which
        // restores the full module set.
        operations.moduleCacheFile.text = 'garbage\n'
        assert captureOut { operations.scanForModules() }.contains('Core module cache corrupted')
        assert operations.moduleMap.keySet() == ['DAS', 'DPS', 'Store', 'Store.Front'] as Set
    }
}
