/*
 * Applies GlasirPlugin to a root project and two projects sitting in the Store and Store/Front
 * module folders. It checks the group the plugin derives for a project and the dependencies
 * setupAtgDependencies adds for a module's requirements and classpath. The shared module tree is
 * scanned before the projects are made, so module lookups by folder find them.
 */
package com.valbelio.glasir.build

import com.valbelio.glasir.build.core.ModuleOperations
import org.gradle.api.Project
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.valbelio.glasir.build.AtgTree.captureOut
import static org.junit.Assert.assertThrows

class GlasirPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    ModuleOperations operations
    Project root, store, front

    private Project project(String name, Project parent, File dir) {
        Project p = ProjectBuilder.builder().withName(name).withParent(parent).withProjectDir(dir).build()
        p.group = 'com.acme'
        p.pluginManager.apply(GlasirPlugin)
        p
    }

    @Before
    void setUp() {
        operations = AtgTree.create(tmp.root)
        operations.scanForModules()
        // The root lives in buildtools, outside every module folder.
        root = project('shop', null, tmp.newFolder('buildtools'))
        store = project('Store', root, new File(tmp.root, 'modules/Store'))
        front = project('Front', store, new File(tmp.root, 'modules/Store/Front'))
    }

    @Test
    void projectGroupComesFromTheModuleOrItsFolder() {
        // Front's folder is the module Store.Front. The group is the base group followed by the
        // lower-cased module name.
        assert front.getProjectGroup(front) == 'com.acme.store.front'

        Project web = project('web', front, new File(front.projectDir, 'web/app'))
        // web/app below Front is not a module. Its folder path is appended with its case kept,
        // each folder joined by a dot.
        assert front.getProjectGroup(web) == 'com.acme.Store.Front.web.app'

        Project tools = project('tools', root, tmp.newFolder('tools'))
        // A folder outside the module roots falls back to the base group plus tools and prints a
        // warning. Passing true silences the warning.
        assert captureOut { assert front.getProjectGroup(tools) == 'com.acme.tools' }.contains('Warning')
        assert captureOut { front.getProjectGroup(tools, true) }.isEmpty()
    }

    @Test
    void atgDependenciesAreRequiredModulesThenTheModuleClasspath() {
        // Giving Store a Gradle path makes it a project dependency instead of a set of files.
        operations.module('Store').gradleProjectName = ':Store'
        front.configurations.create('atgCompile')
        front.setupAtgDependencies(front, ['atgCompile'])

        def dependencies = front.configurations.atgCompile.dependencies
        assert dependencies.withType(ProjectDependency)*.dependencyProject == [store]
        // Only Front's direct requirements are added. Store becomes the project, DAS contributes
        // its jar, and DPS is not added, although Store requires it. Front's own classpath entries
        // follow, resolved against its folder.
        assert dependencies.withType(FileCollectionDependency)*.files*.files == [
                [new File(tmp.root, 'atg/DAS/lib/das.jar')] as Set,
                ['classes', 'lib/front.jar'].collect { new File(front.projectDir, it) } as Set
        ]
    }

    @Test
    void projectsOutsideModulesGetNoDependencies() {
        Project tools = project('tools', root, tmp.newFolder('tools'))
        // With true, a project outside the modules gets no dependencies and null is returned.
        // Without it, setupAtgDependencies throws.
        assert front.setupAtgDependencies(tools, ['atgCompile'], true) == null
        assertThrows(RuntimeException) { front.setupAtgDependencies(tools, ['atgCompile']) }
    }
}
