/*
 * Builds and runs PromptTask instances from map-style arguments for build scripts, plus two File
 * helpers. Each prompt method copies recognised keys from the map onto a fresh task, then executes
 * it. It passes the parent's project when the parent exposes one, and null otherwise. promptDir
 * forces four flags on, whatever the caller passes.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.tasks.PromptTask

class ConvenienceOperations {
    /**
     * Consulted only for a 'project' property; it must be non-null, because both prompt methods
     * read its metaClass.
     */
    def parent

    /**
     * Relative paths resolve against the JVM working directory, not any project directory.
     */
    File file(String path) { new File(path) }

    File file(File parentDir, String path) { new File(parentDir, path) }

    Object prompt(Map params) {
        def task = new PromptTask()
        // Each option is set only when its value is Groovy-true. False, 0, empty strings and
        // absent keys leave the task's own setting, so blockUntilDirExists: false is never passed
        // on.
        if (params['message']) {
            task.setMessage(params['message'] as String)
        }
        if (params['propertyName']) {
            task.setPropertyName(params['propertyName'] as String)
        }
        if (params['blockUntilDirExists']) {
            task.setBlockUntilDirExists(params['blockUntilDirExists'] as Boolean)
        }
        if (params['blockUntilFileExists']) {
            task.setBlockUntilFileExists(params['blockUntilFileExists'] as Boolean)
        }
        if (params['blockUntilSubItemsExist']) {
            task.setBlockUntilSubItemsExist(params['blockUntilSubItemsExist'] as String)
        }
        if (params['propertyFile']) {
            task.setPropertyFile(params['propertyFile'] as String)
        }
        if (params['bothFileAndProperty']) {
            task.setBothFileAndProperty(params['bothFileAndProperty'] as Boolean)
        }
        if (params['loadFromFile']) {
            task.setLoadFromFile(params['loadFromFile'] as Boolean)
        }
        if (params['searchParents']) {
            task.setSearchParents(params['searchParents'] as Boolean)
        }
        if (params['loadQuietly']) {
            task.setLoadQuietly(params['loadQuietly'] as Boolean)
        }
        // Run against the parent's project when it has one
        if (parent.metaClass.hasProperty(parent, 'project')) {
            // hasProperty returns a MetaProperty or null, so this branch depends on Groovy truth.
            return task.execute(parent.project)
        }
        return task.execute(null)
    }

    /**
     * Reads only five of prompt's keys; any other keys in params are ignored.
     */
    Object promptDir(Map params) {
        def task = new PromptTask()
        if (params['message']) {
            task.setMessage(params['message'] as String)
        }
        if (params['propertyName']) {
            task.setPropertyName(params['propertyName'] as String)
        }
        if (params['blockUntilSubItemsExist']) {
            task.setBlockUntilSubItemsExist(params['blockUntilSubItemsExist'] as String)
        }
        if (params['propertyFile']) {
            task.setPropertyFile(params['propertyFile'] as String)
        }
        if (params['loadQuietly']) {
            task.setLoadQuietly(params['loadQuietly'] as Boolean)
        }
        // Directory prompts always wait for the directory and use both file and property
        task.setBlockUntilDirExists(Boolean.TRUE)
        task.setBothFileAndProperty(Boolean.TRUE)
        task.setLoadFromFile(Boolean.TRUE)
        task.setSearchParents(Boolean.TRUE)

        // Declared as String so the method returns execute's result typed as text.
        String result = null
        if (parent.metaClass.hasProperty(parent, 'project')) {
            result = task.execute(parent.project)
        } else {
            result = task.execute(null)
        }
        return result
    }
}
