/*
 * Tests the interactive prompts by replacing System.in with a byte stream of typed answers and
 * reading printed text through captureOut. Each test feeds its answers with type, then calls
 * prompt or promptDir and checks the returned value and the messages printed. The promptDir test
 * also checks the project property and the properties file. The @After hook puts the real stdin
 * back so later tests see it.
 */
package com.valbelio.glasir.build.tasks

import com.valbelio.glasir.build.GlasirPlugin
import com.valbelio.glasir.build.GlasirSettingsConvention
import org.apache.tools.ant.BuildException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.valbelio.glasir.build.AtgTree.captureOut
import static org.junit.Assert.assertThrows

class PromptTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Saved before any test method swaps System.in, so restoreStdin can restore it.
     */
    private final InputStream stdin = System.in

    @After
    void restoreStdin() {
        System.in = stdin
    }

    private static void type(String text) {
        System.in = new ByteArrayInputStream(text.bytes)
    }

    @Test
    void promptReturnsOneTypedLine() {
        type('blue\nnext\n')
        captureOut { assert new GlasirSettingsConvention().prompt(message: 'Colour?', propertyName: 'colour') == 'blue' }
        // Only the first line was read, so the rest stays in the stream.
        assert System.in.text == 'next\n'

        // The stream is now empty, so a prompt with no answer to read throws BuildException.
        assertThrows(BuildException) { captureOut { new GlasirSettingsConvention().prompt(message: 'Colour?', propertyName: 'colour') } }
    }

    @Test
    void promptAsksAgainUntilTheAnswerExists() {
        File atg = tmp.newFolder('atg')
        File file = tmp.newFile('file.txt')
        ['home', 'lib'].each { new File(atg, it).mkdir() }
        def convention = new GlasirSettingsConvention()

        // The first answer names a file that does not exist, so the prompt rejects it and reads
        // the second line.
        type("${file}.missing\n${file}\n")
        String out = captureOut { assert convention.prompt(message: 'File?', propertyName: 'f', blockUntilFileExists: true) == file.path }
        assert out.contains('is not an existing file')

        // tmp.root exists but holds neither home nor lib, so only the atg folder passes the check.
        type("${tmp.root}\n${atg}\n")
        out = captureOut { assert convention.prompt(message: 'ATG?', propertyName: 'atg', blockUntilSubItemsExist: 'home, lib') == atg.path }
        assert out.contains('does not hold all of')
    }

    @Test
    void promptDirStoresTheFolderAndLoadsItNextTime() {
        Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder('shop')).build()
        project.pluginManager.apply(GlasirPlugin)
        File atg = tmp.newFolder('atg')
        Map args = [message: 'ATG root?', propertyName: 'atgRoot', propertyFile: 'local.properties']

        type("${tmp.root}/missing\n${atg}\n")
        String out = captureOut { assert project.promptDir(args) == atg.path }
        assert out.contains('is not an existing directory')
        assert project.atgRoot == atg.path
        assert new File(project.projectDir, 'local.properties').text.contains('atgRoot=')

        // With no input at all, the child can only get the value from what the first call stored.
        type('')
        Project child = ProjectBuilder.builder().withParent(project).withProjectDir(new File(project.projectDir, 'web')).build()
        child.pluginManager.apply(GlasirPlugin)
        out = captureOut { assert child.promptDir(args) == atg.path }
        assert out.contains('Loaded atgRoot')
    }
}
