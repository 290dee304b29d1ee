/*
 * Checks that GlasirSettingsConvention, run on a Settings object made by Gradle's own
 * SettingsFactory, scans the module tree and includes a Gradle project for each non-core module.
 * It also checks that it names the root project and records each module's project path and the
 * cache file location.
 */
package com.valbelio.glasir.build

import org.gradle.api.initialization.Settings
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.ClassLoaderScopeRegistry
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.resource.StringTextResource
import org.gradle.internal.service.scopes.ServiceRegistryFactory
import org.gradle.internal.service.scopes.SettingsScopeServices
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GlasirSettingsConventionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * A Settings object made by Gradle's own factory, as Gradle makes it before settings.gradle runs.
     */
    private Settings settings(File settingsDir) {
        // The bootstrap project gets its own folder, so its files stay apart from the module tree
        // under tmp.root.
        def gradle = ProjectBuilder.builder().withProjectDir(tmp.newFolder('gradle')).build().gradle
        def services = gradle.services
        new SettingsFactory(services.get(InstantiatorFactory).decorateLenient(),
                { new SettingsScopeServices(services, it) } as ServiceRegistryFactory,
                services.get(ScriptHandlerFactory)).createSettings(gradle, settingsDir,
                new TextResourceScriptSource(new StringTextResource('settings.gradle', '')), [:],
                gradle.startParameter, services.get(ClassLoaderScopeRegistry).coreAndPluginsScope)
    }

    @Test
    void includesEveryNonCoreModuleAsAProjectInItsFolder() {
        // No scanForModules call here; initializeProjectStructure scans the roots itself. It
        // returns the root project name.
        def operations = AtgTree.create(tmp.root)
        Settings settings = settings(tmp.root)

        assert new GlasirSettingsConvention().initializeProjectStructure(settings, 'shop') == 'shop'

        // Each non-core module becomes a project whose path follows its folders and whose
        // projectDir is its module folder. The core module DAS gets no project.
        assert settings.findProject(':Store').projectDir == new File(tmp.root, 'modules/Store')
        assert settings.findProject(':Store:Front').projectDir == new File(tmp.root, 'modules/Store/Front')
        assert settings.findProject(':DAS') == null
        assert settings.rootProject.name == 'shop'
        // The root project is placed in buildtools beside atg and modules, not in the settings
        // folder.
        assert settings.rootProject.projectDir == new File(tmp.root, 'buildtools')
        // The module records its Gradle path, which setupAtgDependencies then uses to make project
        // dependencies.
        assert operations.module('Store.Front').gradleProjectName == ':Store:Front'
        // The module cache is placed under .gradle in the settings folder.
        assert operations.moduleCacheFile == new File(tmp.root, '.gradle/atg_module.cache')
    }
}
