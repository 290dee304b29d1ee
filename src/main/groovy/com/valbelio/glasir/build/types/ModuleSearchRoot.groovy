/*
 * Builds an Ant directory set for a folder to scan for modules. A factory checks the required
 * arguments, makes the directory canonical, attaches the project, and picks include and exclude
 * patterns based on whether the root is an ATG core install.
 */
package com.valbelio.glasir.build.types

import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import org.apache.tools.ant.types.DirSet

class ModuleSearchRoot extends DirSet {
    static List<String> ATG_EXCLUDES = ['home', '.*']
    static List<String> SCM_EXCLUDES = ['.*']
    static List<String> DEEP_EXCLUDES = [
            "patch", "migration", ".ear", "classes.jar",
            "config", "src", "sql", "PubPortlets.ear",
            "j2ee-apps", "j2ee", "docs", "lib",
            "WEB-INF", "taglib", ".svn", ".git",
            "localconfig", "j2ee", "src",
    ]

    static Map<String, List<String>> EXCLUDES = ['ATG_EXCLUDES' : ATG_EXCLUDES, 'SCM_EXCLUDES' : SCM_EXCLUDES, 'DEEP_EXCLUDES' : DEEP_EXCLUDES]

    String name
    boolean isAtgCore = false

    static ModuleSearchRoot getInstance(Map args, Project project) {
        // containsKey only checks that the keys are present, so an explicit false or null value
        // still passes here.
        if (!args.containsKey('isAtgCore') || !args.containsKey('dir')) {
            throw new BuildException("Please specify both 'isAtgCore: <true|false>' and 'dir: <pathToSearchRoot>' for the moduleSearchRoot setting")
        }

        def root = new ModuleSearchRoot(args)
        // Canonicalising resolves relative and '..' segments, so toString and later matching see
        // one absolute path.
        root.dir = root.dir.getCanonicalFile()
        root.project = project
        // The '*' default matches only immediate child directories. It is skipped when the caller
        // gave includes or the directory is a filesystem root with no parent.
        if (!args.includes && root.dir.parentFile) {
            root.includes = '*'
        }

        // hidden entries are always excluded; ATG core roots also exclude 'home'
        if (args.isAtgCore) {
            // Ant takes a comma-separated pattern list, so this becomes 'home,.*'.
            root.excludes = ATG_EXCLUDES.join(',')
        } else {
            root.excludes = SCM_EXCLUDES.join(',')

        }

        return root
    }

    @Override
    String toString() {
        "ModuleSearchRoot {name: ${name}, isAtgCore: ${isAtgCore}, dir: ${dir}}"
    }
}
