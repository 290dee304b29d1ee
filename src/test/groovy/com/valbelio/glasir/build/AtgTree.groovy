/*
 * Builds a small ATG installation and module tree of manifests in a folder and points the shared
 * ModuleOperations instance at it. It also captures System.out for the tests. Callers run create
 * first and then scan, because create only writes files and resets settings.
 */
package com.valbelio.glasir.build

import com.valbelio.glasir.build.core.ModuleOperations

/**
 * Test helper: a small ATG installation (atg/, with the platform manifest in home/) and module
 * tree (modules/) in a folder, with the shared ModuleOperations pointed at it.
 */
class AtgTree {
    /**
     * In this tree, DPS requires DAS, Store requires DPS, and Store.Front requires Store and DAS.
     * Front's second line starts with two spaces. The first space marks a continuation line and
     * the second separates 'classes' from 'lib/front.jar'.
     */
    static final Map<String, String> MANIFESTS = [
            'atg/home'           : 'ATG-Install-Unit: ATGPlatform\n',
            'atg/DAS'            : 'ATG-Class-Path: lib/das.jar\n',
            'atg/DPS'            : 'ATG-Required: DAS\nATG-Class-Path: lib/dps.jar\n',
            'modules/Store'      : 'ATG-Required: DPS\nATG-Class-Path: classes\n',
            'modules/Store/Front': 'ATG-Required: Store DAS\nATG-Class-Path: classes\n  lib/front.jar\n',
    ]

    static ModuleOperations create(File dir) {
        MANIFESTS.each { path, headers -> manifest(dir, path).text = "Manifest-Version: 1.0\n$headers" }
        ModuleOperations operations = ModuleOperations.instance
        // The instance is shared, so roots left by an earlier test are cleared. Turning caching
        // off makes the scan read the manifests.
        operations.moduleSearchRoots.clear()
        operations.cacheAtgModules = false
        operations.moduleSearchRoot(isAtgCore: true, dir: new File(dir, 'atg'))
        operations.moduleSearchRoot(isAtgCore: false, dir: new File(dir, 'modules'))
        operations
    }

    /**
     * Only creates the META-INF folder and returns the file. The caller writes the text.
     */
    static File manifest(File dir, String module) {
        File file = new File(dir, "$module/META-INF/MANIFEST.MF")
        file.parentFile.mkdirs()
        file
    }

    /**
     * System.out is restored in finally, so a failing closure cannot leave later output captured.
     */
    static String captureOut(Closure c) {
        PrintStream out = System.out
        def bytes = new ByteArrayOutputStream()
        System.out = new PrintStream(bytes, true)
        try {
            c()
        } finally {
            System.out = out
        }
        bytes.toString()
    }
}
