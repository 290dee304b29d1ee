/*
 * The example, run from the project's root with: mvn -B -q compile exec:exec
 *
 * It does Gradle's part and no more, the way a user's settings and build scripts would, on the
 * sample ATG installation beside this file (atg/ is the ATG install, modules/ the project's own
 * modules), then runs the Ant helper library on a few files. What it writes goes to target/example.
 */
import com.valbelio.ant.core.AntLogger
import com.valbelio.ant.core.DigestResult
import com.valbelio.ant.core.DisplayUtils
import com.valbelio.ant.core.ReleaseAccountingEntry
import com.valbelio.ant.core.tail.FileTailer
import com.valbelio.ant.core.tail.FileTailerListener
import com.valbelio.ant.core.tail.KeepTailingGuard
import com.valbelio.ant.core.tail.StopTailingReason
import com.valbelio.glasir.build.GlasirPlugin
import com.valbelio.glasir.build.GlasirSettingsConvention
import com.valbelio.glasir.build.core.PrintTreeOption
import com.valbelio.glasir.build.tasks.AtgAssemblerTask
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.initialization.ProjectDescriptor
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

import java.security.MessageDigest

// The start time is kept to date the release accounting line written near the end.
long started = System.currentTimeMillis()
File exampleDir = new File('example').canonicalFile
File workDir = new File('target/example').canonicalFile
// Clearing and recreating the output folder means each run starts empty.
workDir.deleteDir()
workDir.mkdirs()
// Every ProjectBuilder below shares this Gradle user home, so nothing is written outside
// target/example.
File gradleUserHome = new File(workDir, 'gradle-home')

// Gradle makes the Settings object before it runs settings.gradle; so does this, with Gradle's own
// factory and the services of an in-process build.
def gradle = ProjectBuilder.builder().withProjectDir(new File(workDir, 'bootstrap'))
        .withGradleUserHomeDir(gradleUserHome).build().gradle
def services = gradle.services
// The factory gets its instantiator, per-settings service registry and script handler factory from
// the services of the bootstrap build.
def settingsFactory = new SettingsFactory(
        services.get(InstantiatorFactory).decorateLenient(),
        { settings -> new SettingsScopeServices(services, settings) } as ServiceRegistryFactory,
        services.get(ScriptHandlerFactory))
// The settings script is empty and no properties are given. The convention calls that follow do
// the script's work on this object.
Settings settings = settingsFactory.createSettings(gradle, exampleDir,
        new TextResourceScriptSource(new StringTextResource('settings.gradle', '')), [:],
        gradle.startParameter,
        services.get(ClassLoaderScopeRegistry).coreAndPluginsScope)

// settings.gradle
def settingsConvention = new GlasirSettingsConvention()
// The ATG install is registered as core and the project's modules as non-core.
settingsConvention.moduleSearchRoot(isAtgCore: true, dir: new File(exampleDir, 'atg'))
settingsConvention.moduleSearchRoot(isAtgCore: false, dir: new File(exampleDir, 'modules'))
// Includes a project for each non-core module in its own folder and names the root shop, as
// GlasirSettingsConventionTest checks.
settingsConvention.initializeProjectStructure(settings, 'shop')

println '\nScanned modules:'
settingsConvention.moduleMap.values().each { println "  ${it.name.padRight(12)} core: ${it.isAtgCore}, dir: ${it.dir}" }
println '\nIncluded projects:'
Closure<List<ProjectDescriptor>> descriptors
// The closure is declared first so it can call itself. It lists a descriptor, then its children
// sorted by path, depth first.
descriptors = { ProjectDescriptor d -> [d] + d.children.sort { it.path }.collectMany(descriptors) }
descriptors(settings.rootProject).each { println "  ${it.path.padRight(14)} ${it.projectDir}" }

// Gradle then makes a project for each descriptor, and runs build.gradle on it
Closure<Project> createProject
// A parent is built before its children because withParent needs the parent project.
createProject = { ProjectDescriptor d, Project parent ->
    Project p = ProjectBuilder.builder().withName(d.name).withProjectDir(d.projectDir)
            .withParent(parent).withGradleUserHomeDir(gradleUserHome).build()
    d.children.each { createProject(it, p) }
    p
}
Project root = createProject(settings.rootProject, null)
root.buildDir = new File(workDir, 'build')
// atgCompile must exist before setupAtgDependencies adds to it by name.
root.allprojects { Project p ->
    p.group = 'com.example'
    p.pluginManager.apply(GlasirPlugin)
    p.configurations.create('atgCompile')
}

// build.gradle
Project front = root.project(':Store:Front')
// The group is com.example followed by Front's module name, as GlasirPluginTest shows for its own
// base group.
println "\nGroup of ${front.path}: ${front.getProjectGroup(front)}"
front.setupAtgDependencies(front, ['atgCompile'])
println "Dependencies of ${front.path}:"
front.configurations.atgCompile.dependencies.each {
    // Project dependencies print their path. File dependencies print their files relative to the
    // example folder.
    println "  " + (it instanceof ProjectDependency ? "project ${it.dependencyProject.path}" : it.files.files.collect { exampleDir.toPath().relativize(it.toPath()) }.join(', '))
}

println "\nBuild order of Store.Front: ${front.moduleBuildOrder('Store.Front')*.name.join(', ')}"
// The first call prints the whole tree; the second leaves out the core modules.
front.printTree('Store.Front')
front.printTree('Store.Front', PrintTreeOption.NON_ATG_ONLY)
println ''
front.printAtgCoreSqlInstallationOrder()
println '\nManifest report:'
// Prints nothing unless a manifest is broken.
front.reportOnManifestErrors()

// The ATG assembler jar is handed to the task as a user would; here the stand-in from stubs/
AtgAssemblerTask assemble = root.tasks.create('assembleEar', AtgAssemblerTask) {
    // modules takes space-separated module names.
    modules = 'Store.Front'
    outputFile = new File(workDir, 'shop.ear')
    // The compiled classes in target/stubs-classes go on the assembler's classpath, just as the
    // ATG assembler jar would.
    extraClasspath = root.files(new File('target/stubs-classes').canonicalFile)
}
println ''
// The actions run directly, outside Gradle's task graph.
assemble.actions.each { it.execute(assemble) }
println "Assembled ear: ${assemble.outputFile} (${DisplayUtils.byteCountToDisplaySize(assemble.outputFile.length())})"

// The Ant helper library
println '\nAnt helper library:'
File manifest = new File(exampleDir, 'modules/Store/META-INF/MANIFEST.MF')
def digest = new DigestResult(md5Digest: MessageDigest.getInstance('MD5'), shaDigest: MessageDigest.getInstance('SHA'))
digest.md5Digest.update(manifest.bytes)
digest.shaDigest.update(manifest.bytes)
// Both digests are fed the same bytes before their strings are computed.
digest.calculateDigestStrings()
println "  ${digest.algorithmsString} of ${manifest.name}: MD5 ${digest.md5DigestString}, SHA ${digest.shaDigestString}"
println "  Sizes: ${DisplayUtils.byteCountToShortDisplaySize(manifest.length())}, ${DisplayUtils.byteCountToDisplaySize(3 * DisplayUtils.ONE_GB)}"
// 3723000 ms is 3723 s, which prints as 1h2m3s.
println "  Duration of 3723000 ms: ${DisplayUtils.millisecondsToDuration(3723000)}"

String line = new ReleaseAccountingEntry(1, 'shop-1.0', new Date(started)).toFileLine()
ReleaseAccountingEntry entry = ReleaseAccountingEntry.parse(line)
println "  Release line '${line}' reads back as #${entry.index} ${entry.releaseStamp} at ${entry.date}"

// Ant tasks hand their own logging to the tailer
class ExampleTask extends org.apache.tools.ant.Task implements AntLogger {}
class StopAtDone implements FileTailerListener, Comparable<StopAtDone> {
    KeepTailingGuard guard
    void newFileLine(File file, String fileLine) {
        println "  ${file.name}: ${fileLine}"
        if (fileLine == 'DONE') guard.stopTailing(StopTailingReason.EXIT_ON_REGEX_ENCOUNTERED)
    }
    int compareTo(StopAtDone other) { hashCode() <=> other.hashCode() }
}
File log = new File(workDir, 'server.log')
// The tailer starts at the beginning, so this first line is read as well.
log.text = 'Starting server\n'
def guard = new KeepTailingGuard()
def task = new ExampleTask(project: new AntBuilder().project, taskName: 'tail')
// Gives the tailer a 5000 ms timeout, starts it at the beginning, and shares the guard that both
// the tailer and the listener use.
def tailer = new FileTailer(log, 100, 5000, true, task, guard)
tailer.addFileTailerListener(new StopAtDone(guard: guard))
tailer.start()
// The pause lets the tailer read the first line before more lines are appended.
sleep 300
log << 'Server started\nDONE\n'
// join returns once the listener has stopped the guard at DONE.
tailer.join()
println "  Tail stopped: ${guard.stopReason}"
