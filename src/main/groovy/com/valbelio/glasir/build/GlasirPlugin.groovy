/*
 * Gradle plugin whose apply step attaches one convention object to the target project.
 */
package com.valbelio.glasir.build

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Gradle plugin that registers the ATG build convention under the name <code>atgBuild</code>.
 */
class GlasirPlugin implements Plugin<Project> {
	void apply (Project project) {
		// The convention gets both the project and this plugin instance.
		project.convention.plugins.atgBuild = new GlasirPluginConvention (project, this)
	}	
}
