/*
 * Groups an ATG module with its directory and a Gradle classpath, each exposed as a Groovy
 * property.
 */
package com.valbelio.glasir.build.types

import com.valbelio.glasir.build.core.AtgModule
import org.gradle.api.file.ConfigurableFileCollection

class GradleAtgBuildModule {
    AtgModule atgModule

    File moduleDir

    /**
     * Configurable, so files can still be added after this object is created.
     */
    ConfigurableFileCollection classpath
}
