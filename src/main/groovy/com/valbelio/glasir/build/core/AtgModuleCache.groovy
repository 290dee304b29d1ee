/*
 * Reads and writes a model's module cache file and computes an MD5 sum over module search roots.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot

interface AtgModuleCache {
	String readModel(AtgModel model, File moduleCacheFile)

	void writeModel(AtgModel model, File moduleCacheFile, String md5)

	String calculateMd5Sum (List<ModuleSearchRoot> roots)
}
