/*
 * Persists a module model to a line-based text cache and rebuilds it from that cache. The file
 * starts with an MD5 hex string, then has four lines per module (directory, name, core flag,
 * install-unit manifest path), and ends with an "@@@@" line. writeModel writes only modules
 * flagged as ATG core. readModel refills model.moduleMap and returns the stored MD5 so it can be
 * compared with a fresh calculateMd5Sum result.
 */
package com.valbelio.glasir.build.core

import com.valbelio.glasir.build.types.ModuleSearchRoot

import java.math.BigInteger
import java.security.MessageDigest

public class SimpleFileCache implements AtgModuleCache {

    File moduleCacheFile
    
    String readModel(final AtgModel model, final File moduleCacheFile) {
        String md5Sum = null
        
        moduleCacheFile.withReader { Reader reader ->
            md5Sum = reader.readLine()
            // calculateMd5Sum always yields exactly 32 hex characters, so any other length means
            // the header line was damaged.
            if (md5Sum.length() != 32) {
                throw new CacheReadException("Corrupted md5 sum")
            }
            
            String line = null
            while(true) {
                line = reader.readLine()
                // The "@@@@" terminator written by writeModel ends the module list.
                if(line.startsWith("@@@@")) {
                    break
                }
                //First line is the directory pointer
                AtgModule module = readModuleFromCache(line, reader, model.moduleMap)
                // Modules are keyed by the cached name, so a later entry with the same name
                // replaces an earlier one.
                model.moduleMap[module.name] = module
            }
        }
        
        return md5Sum
    }
    
    private AtgModule readModuleFromCache(String firstLine, Reader reader, Map<String, AtgModule> moduleMap) {
        def dir = new File(firstLine)
        // A cached directory that no longer exists rejects the whole cache rather than loading a
        // stale module.
        if (!dir.isDirectory()) {
            throw new CacheReadException("Module directory pointer corrupted, not a direcotory or doesn't exist!")
        }
        
        //The manifest is looked up inside the module directory
        def manifestFile = new File(dir, "META-INF/MANIFEST.MF")
        AtgManifest manifest = null
        if (manifestFile.exists()) {
            manifest = new AtgManifest(manifestFile)
        }
           
        //2nd: name, 3rd: isAtgCoreModule
        String name = reader.readLine().trim()
        // The writer indents this value with two spaces, which Groovy's toBoolean tolerates
        // because it trims first.
        Boolean isAtgCore = reader.readLine().toBoolean()
        
        //4th: install unit info
        AtgInstallUnit installUnit = null
        String path = reader.readLine().trim()
        // A module with no install unit was written as the literal text "null" by the GString in
        // writeModuleToCache.
        if (path != "null") {
            def unitMfFile = new File(path)
            if (!unitMfFile.exists()) {
                throw new CacheReadException("Install unit manifest file doesn't exist")
            }
            
            def unitManifest = new AtgManifest(unitMfFile)
            
            installUnit = new DefaultAtgInstallUnit(manifest: unitManifest)
        }
        
        return new AtgModuleImpl(
            name: name,
            dir: dir,
            manifest: manifest,
            isAtgCore: isAtgCore,
            installUnit: installUnit,
            moduleMap: moduleMap
            )
    }
    
    void writeModel(AtgModel model, File moduleCacheFile, String md5) {
        if (!moduleCacheFile.parentFile.exists()) {
            moduleCacheFile.parentFile.mkdirs()
        }
        moduleCacheFile.withPrintWriter { PrintWriter writer ->
            writer.println(md5)
            // Non-core modules are skipped, so they are absent from the model after a reload.
            model.moduleMap.each {String name, AtgModule module ->
                if (!module.isAtgCore) return
                writeModuleToCache(module, writer)
            }
            
            //Last line: @@@@ delimiter
            writer.println("@@@@")
        }
    }
    
    String calculateMd5Sum(final List<ModuleSearchRoot> roots) {
        StringBuilder sb = new StringBuilder()
        // Only the direct entries of core roots count, so edits deeper in the tree leave the sum
        // unchanged.
        roots.findAll { it.isAtgCore }.each { ModuleSearchRoot root ->
            root.dir.eachFile {File f ->
                sb.append("${f.name}|${f.lastModified()}\n")
            }
        }
        
        MessageDigest digest = MessageDigest.getInstance("MD5")
        digest.update(sb.toString().bytes)
        byte[] hash = digest.digest()
        def number = new BigInteger(1, hash)
        // The signum 1 keeps the number positive, and toString(16) drops leading zeros; a digest
        // beginning with byte 0x0f gives 31 digits, and padLeft restores the 32.
        return number.toString(16).padLeft(32, "0")
    }
    
    private void writeModuleToCache(AtgModule module, PrintWriter writer) {
        writer.println("${module.dir.canonicalPath}")//1st line path to module's directory
        writer.println("  ${module.name}")//2nd line module's name (can be different from folder)
        writer.println("  ${module.isAtgCore}")//3rd line: is atg core
        // Safe navigation turns a missing install unit into null, which prints as "null".
        writer.println("  ${module.installUnit?.manifest?.file?.absolutePath}")//4th line: install unit manifest path ("null" == not part of install unit)
    }
}
