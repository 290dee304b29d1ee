/*
 * Runs AtgAssemblerTask actions directly on a project beside a scanned AtgTree and checks the
 * resulting ear. It covers the hooks around assembly and packing, the unpacked folder form, help
 * and missing settings, and a failed assembly with debug logging.
 */
package com.valbelio.glasir.build.tasks

import com.valbelio.glasir.build.AtgTree
import org.apache.tools.ant.BuildException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static com.valbelio.glasir.build.AtgTree.captureOut
import static org.junit.Assert.assertThrows

class AtgAssemblerTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * java.io.tmpdir is saved when the test object is made and restored after each test, so a
     * value changed during a run cannot reach later tests.
     */
    private final String tmpDir = System.getProperty('java.io.tmpdir')
    Project project
    File ear

    @Before
    void setUp() {
        AtgTree.create(tmp.root).scanForModules()
        project = ProjectBuilder.builder().withProjectDir(tmp.newFolder('buildtools')).build()
        ear = new File(tmp.root, 'shop.ear')
    }

    @After
    void restoreTmpDir() {
        System.setProperty('java.io.tmpdir', tmpDir)
    }

    /** The assembler stand-in from stubs/, handed in as a user hands the ATG assembler jar. */
    private AtgAssemblerTask task(Map properties) {
        // The name includes the current task count, so each call in one project gets a new task
        // name.
        AtgAssemblerTask task = project.tasks.create("assembleEar${project.tasks.size()}", AtgAssemblerTask)
        task.extraClasspath = project.files(new File('target/stubs-classes').absoluteFile)
        // Each map entry is set as a task property by name.
        properties.each { name, value -> task[name] = value }
        task
    }

    private static void run(AtgAssemblerTask task) {
        task.actions.each { it.execute(task) }
    }

    @Test
    void assemblesTheModulesAndPacksTheEar() {
        List<String> calls = []
        AtgAssemblerTask task = task(modules: 'Store.Front DPS', outputFile: ear)
        task.doAfterAssembly { calls << 'after assembly' }
        task.doBeforePack { calls << 'before pack' }
        captureOut { run(task) }

        // The after-assembly hook runs before the before-pack hook.
        assert calls == ['after assembly', 'before pack']
        // Directory entries are dropped. Each module's manifest sits under its folder path, so
        // Store.Front becomes Store/Front.
        assert new ZipFile(ear).withCloseable { it.entries()*.name.findAll { !it.endsWith('/') } } as Set ==
                ['Store/Front/META-INF/MANIFEST.MF', 'DPS/META-INF/MANIFEST.MF'] as Set
        // Packing leaves the assembled folder beside the ear under the name shop.ear.exploded.
        assert new File(tmp.root, 'shop.ear.exploded/DPS/META-INF/MANIFEST.MF').isFile()
    }

    @Test
    void withoutPackTheEarIsTheFolder() {
        // Without packing, the output file itself is the assembled folder, and no exploded folder
        // is made.
        captureOut { run(task(modules: 'Store', outputFile: ear, pack: false)) }
        assert new File(ear, 'Store/META-INF/MANIFEST.MF').isFile()
        assert !new File(tmp.root, 'shop.ear.exploded').exists()
    }

    @Test
    void helpOrMissingSettingsStopTheTask() {
        // Help prints the usage and then stops the task with BuildException.
        String out = captureOut { assert assertThrows(BuildException) { run(task(help: true)) }.message.contains('Help requested') }
        assert out.contains('Usage')

        // Giving an outputFile with no modules fails, and the message names both settings.
        assert assertThrows(BuildException) { run(task(outputFile: ear)) }.message.contains("'outputFile' and the 'modules'")
    }

    @Test
    void withDebugLoggingAFailedAssemblyStillFailsTheTask() {
        String out = captureOut {
            // The unknown module still fails the task with IllegalArgumentException, and its
            // message is printed.
            assert assertThrows(IllegalArgumentException) { run(task(modules: 'Nowhere', outputFile: ear, loggingDebug: true)) }
        }
        assert out.contains("Module 'Nowhere' was not found")
    }
}
