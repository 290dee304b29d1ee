/*
 * Wraps a parsed ATG manifest together with its modules, and derives the install unit's directory,
 * name and version from that manifest.
 */
package com.valbelio.glasir.build.core

class DefaultAtgInstallUnit implements AtgInstallUnit {

    List<AtgModule> modules = []

    AtgManifest manifest

    boolean isAtgPlatform = false

    // The platform manifest sits one directory level deeper than other install units' manifests
    File getDir() {
        // For a manifest at X/A/B/M.MF, this returns X when the unit is the platform, and X/A
        // otherwise.
        isAtgPlatform ? manifest.file.parentFile.parentFile.parentFile : manifest.file.parentFile.parentFile
    }

    @Override
    String toString() {
        "${manifest.atgInstallVersion} (platform: $isAtgPlatform) -> ${dir}"
    }

    String getAtgInstallUnit() {
        manifest.atgInstallUnit
    }

    String getAtgInstallVersion() {
        manifest.atgInstallVersion
    }
}
