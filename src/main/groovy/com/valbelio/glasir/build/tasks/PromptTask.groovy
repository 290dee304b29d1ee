/*
 * Asks the user for a value on the console. The value can first be loaded from a property file
 * (searched for in parent folders too when searchParents is set), and an answer can be stored back
 * into that file and set as a property of the project. The blockUntil options keep asking until the
 * answer names an existing folder, an existing file, or a folder holding the given sub-items.
 */
package com.valbelio.glasir.build.tasks

import org.apache.tools.ant.BuildException
import org.gradle.api.Project

class PromptTask {
    String message
    String propertyName
    Boolean blockUntilDirExists = false
    Boolean blockUntilFileExists = false
    /**
     * Comma-separated names that must exist below the folder given as the answer.
     */
    String blockUntilSubItemsExist
    String propertyFile
    Boolean bothFileAndProperty = false
    Boolean loadFromFile = false
    Boolean searchParents = false
    Boolean loadQuietly = false

    Object execute(Project project) {
        File file = propertyFile ? findPropertyFile(project ? project.file(propertyFile) : new File(propertyFile).absoluteFile) : null
        Properties properties = new Properties()
        if (file?.exists()) {
            file.withInputStream { properties.load(it) }
        }
        String value = loadFromFile ? properties.getProperty(propertyName) : null

        if (value) {
            if (!loadQuietly) {
                println "> Loaded ${propertyName} = ${value} from ${file}"
            }
        } else {
            value = ask()
            if (bothFileAndProperty && file) {
                properties.setProperty(propertyName, value)
                file.withOutputStream { properties.store(it, null) }
            }
        }
        if (bothFileAndProperty && project) {
            project.extensions.extraProperties.set(propertyName, value)
        }
        value
    }

    private File findPropertyFile(File file) {
        File found = file
        while (searchParents && !found.exists() && found.parentFile?.parentFile) {
            found = new File(found.parentFile.parentFile, file.name)
        }
        found.exists() ? found : file
    }

    private String ask() {
        while (true) {
            print "${message} "
            System.out.flush()
            String answer = readLine()
            File answerFile = new File(answer)
            if (blockUntilDirExists && !answerFile.isDirectory()) {
                println "> '${answer}' is not an existing directory"
            } else if (blockUntilFileExists && !answerFile.isFile()) {
                println "> '${answer}' is not an existing file"
            } else if (blockUntilSubItemsExist && blockUntilSubItemsExist.tokenize(',').any { !new File(answerFile, it.trim()).exists() }) {
                println "> '${answer}' does not hold all of: ${blockUntilSubItemsExist}"
            } else {
                return answer
            }
        }
    }

    /**
     * Reads one line byte by byte, so nothing after it is taken from standard input.
     */
    private String readLine() {
        def bytes = new ByteArrayOutputStream()
        int b
        while ((b = System.in.read()) != -1 && b != ('\n' as char)) {
            bytes.write(b)
        }
        if (b == -1 && bytes.size() == 0) {
            throw new BuildException("No answer given for '${propertyName}' before the end of input")
        }
        bytes.toString().trim()
    }
}
