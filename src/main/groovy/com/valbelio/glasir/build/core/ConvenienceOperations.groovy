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
        def o = new PromptTask()
        // Each option is set only when its value is Groovy-true. False, 0, empty strings and
        // absent keys leave the task's own setting, so blockUntilDirExists: false is never passed
        // on.
        if (params['message']) {
            o.setMessage(params['message'] as String)
        }
        if (params['propertyName']) {
            o.setPropertyName(params['propertyName'] as String)
        }
        if (params['blockUntilDirExists']) {
            o.setBlockUntilDirExists(params['blockUntilDirExists'] as Boolean)
        }
        if (params['blockUntilFileExists']) {
            o.setBlockUntilFileExists(params['blockUntilFileExists'] as Boolean)
        }
        if (params['blockUntilSubItemsExist']) {
            o.setBlockUntilSubItemsExist(params['blockUntilSubItemsExist'] as String)
        }
        if (params['propertyFile']) {
            o.setPropertyFile(params['propertyFile'] as String)
        }
        if (params['bothFileAndProperty']) {
            o.setBothFileAndProperty(params['bothFileAndProperty'] as Boolean)
        }
        if (params['loadFromFile']) {
            o.setLoadFromFile(params['loadFromFile'] as Boolean)
        }
        if (params['searchParents']) {
            o.setSearchParents(params['searchParents'] as Boolean)
        }
        if (params['loadQuietly']) {
            o.setLoadQuietly(params['loadQuietly'] as Boolean)
        }
        // Run against the parent's project when it has one
        if (parent.metaClass.hasProperty(parent, 'project')) {
            // hasProperty returns a MetaProperty or null, so this branch depends on Groovy truth.
            return o.execute(parent.project)
        }
        return o.execute(null)
    }

    /**
     * Reads only five of prompt's keys; any other keys in params are ignored.
     */
    Object promptDir(Map params) {
        def o = new PromptTask()
        if (params['message']) {
            o.setMessage(params['message'] as String)
        }
        if (params['propertyName']) {
            o.setPropertyName(params['propertyName'] as String)
        }
        if (params['blockUntilSubItemsExist']) {
            o.setBlockUntilSubItemsExist(params['blockUntilSubItemsExist'] as String)
        }
        if (params['propertyFile']) {
            o.setPropertyFile(params['propertyFile'] as String)
        }
        if (params['loadQuietly']) {
            o.setLoadQuietly(params['loadQuietly'] as Boolean)
        }
        // Directory prompts always wait for the directory and use both file and property
        o.setBlockUntilDirExists(Boolean.TRUE)
        o.setBothFileAndProperty(Boolean.TRUE)
        o.setLoadFromFile(Boolean.TRUE)
        o.setSearchParents(Boolean.TRUE)

        // Declared as String so the method returns execute's result typed as text.
        String result = null
        if (parent.metaClass.hasProperty(parent, 'project')) {
            result = (String) o.execute(parent.project)
        } else {
            result = (String) o.execute(null)
        }
        return result
    }
}
