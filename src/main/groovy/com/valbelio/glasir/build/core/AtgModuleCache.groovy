/*
 * Reads and writes a model's build XML text and computes an MD5 sum over module search roots.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot

interface AtgModuleCache {
	String readModel(AtgModel model, File testBase)

	void writeModel(AtgModel model, File testBase, String buildXml)

	String calculateMd5Sum (List<ModuleSearchRoot> roots)
}
