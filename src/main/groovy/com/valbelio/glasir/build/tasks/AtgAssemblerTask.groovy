/*
 * Runs the ATG application assembler inside the Gradle JVM to build an EAR from a list of ATG
 * modules. The assemble action loads the assembler classes through a cached class loader and
 * checks the task's settings. It then finds the module search roots, turns the task's properties
 * into assembler command-line options and sets JVM-wide system properties before calling the
 * assembler's main method. Registered closures run after assembly. If packing is on, pre-pack
 * closures run and the exploded directory is packed into the output file. The module lookup,
 * tree-printing and cache methods pass straight through to the ModuleOperations.instance object.
 */
package com.valbelio.glasir.build.tasks

import com.valbelio.glasir.build.core.AtgModel
import com.valbelio.glasir.build.core.AtgModule
import com.valbelio.glasir.build.core.ModuleOperations
import com.valbelio.glasir.build.core.PrintTreeOption
import org.apache.tools.ant.BuildException
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.tasks.TaskAction

class AtgAssemblerTask extends DefaultTask {
    /**
     * Class file path used only to test whether the class loader can already see the assembler. If
     * it cannot, the assembler and launcher jars from the ATG root are added.
     */
    private static String ASSEMBLER_RESOURCE = 'atg/appassembly/ApplicationAssembler.class'

    /**
     * Besides adding -verbose and the versioner debug property, this makes a failed run print the
     * root cause's stack trace before the failure is thrown on.
     */
    boolean loggingDebug = false

    String thirdPartyAppServer = 'jboss'

    /**
     * The application assembler needs the atg.dynamo.root property to be set,
     * if you run the assembler outside of Dynamo. If this is not set,
     * the module search root path is used for the atg.dynamo.root system property.
     */
    String atgDynamoRoot
    /**
     * When true, the assembler writes to outputFile's path plus ".exploded", and that directory is
     * then packed into outputFile. When false, it writes straight to outputFile and the
     * doBeforePack closures never run.
     */
    boolean pack = true
    boolean standalone = true
    boolean overwrite = true
    File outputFile
    /**
     * Required. Module names are separated by spaces, and tokenize drops empty tokens, so
     * "Store.EStore  DCS" becomes -m Store.EStore DCS DafEar.
     */
    String modules
    boolean collapseClasspath
    boolean jarDirs
    boolean classesOnly
    String displayName
    String server
    boolean liveConfig
    boolean distributable
    File addEarFile
    boolean omitLicenses
    File contextRootsFile
    File dynamoEnvPropertiesFile
    boolean excludeAccResources
    boolean noFix

    /**
     * Passed as one argument, with its files joined by the platform path separator.
     */
    ConfigurableFileCollection prependJars

    boolean runInPlace
    String layer
    /**
     * Prints the assembler's usage and then fails the build before any other setting is checked.
     */
    boolean help

    /**
     * Closures are kept in the order they were registered and are called with no arguments.
     */
    List<Closure> doAfterAssembly = []
    List<Closure> doBeforePack = []

    /**
     * Takes precedence over the search roots known to moduleOperations. The same path also becomes
     * atg.dynamo.root when atgDynamoRoot is unset.
     */
    ConfigurableFileCollection searchRootDirs
    /**
     * These files are added to the loader before the check for the assembler class. If one of them
     * supplies the assembler, the ATG root jars are not added.
     */
    ConfigurableFileCollection extraClasspath

    /**
     * Built once and reused, so Main and ApplicationAssembler come from the same loader. If this
     * is set from outside, the extraClasspath and fallback jars are never added.
     */
    GroovyClassLoader groovyClassLoader

    /**
     * A class handling module locating, discovery and related operations.
     */
    public ModuleOperations moduleOperations = ModuleOperations.instance

    /**
     * Takes the loaded Main class because a help request has to call its main method to print
     * usage.
     */
    private void checkArgs(Class assemblerMain) {
        if (help) {
            assemblerMain.main(['-usage'] as String[])
            throw new BuildException("Help requested on ATG assembler call, quitting...")
        }
        // Uses Groovy truth, so an empty modules string fails here just as null does.
        if (!(outputFile && modules)) {
            throw new BuildException("You have to provide both the 'outputFile' and the 'modules' properties to the assembler task!")
        }
    }

    private void prepareForRun(String path) {
        // The ATG application assembler needs to know
        // the location of the ATG installation...
        String dynamoRoot = atgDynamoRoot
        if (!dynamoRoot) {
            dynamoRoot = path
        }
        // System properties are global to the JVM and are not restored, so later tasks in the same
        // build see these values.
        System.properties['atg.dynamo.root'] = dynamoRoot
        // and the ATG assembler needs to know the app server.
        System.properties['atg.dynamo.appserver'] = thirdPartyAppServer

        // Some of the ATG classes access the directory set by the
        // system property 'java.io.tmpdir', in a non-thread-safe
        // manner. In the ear assembler this happens in static initializers,
        // so we have to change the property globally, all builds will share
        // this, so we need to set it to the same value.
        // Windows users tend to have this set to a networked drive,
        // which can slow the build down considerably.
        setJavaTmpDirToLocal()
    }

    /**
     * The order matters here. Main is loaded before checkArgs because help needs it, and the
     * options are built before the system properties are changed.
     */
    @TaskAction
    Object assemble() {
        Class assemblerMain = getAssemblerMainClass()
        checkArgs(assemblerMain)
        String path = getInstallDirsPath()
        // Computed even when pack is false. For example, /out/app.ear gives /out/app.ear.exploded.
        def explodedFile = new File(outputFile.canonicalPath + ".exploded")
        List options = getOptionArgs(explodedFile)

        if (loggingDebug) {
            System.properties['atg.applauncher.versioner.Versionator.debug'] = 'true'
            println "> Calling the ATG application assembler with arguments: ${options}"
        }

        prepareForRun(path)

        try {
            println "> Assembler path: ${path} "
            println "> Assembling exploded ear into dir ${pack ? explodedFile : outputFile}"

            // Run the assembler
            assemblerMain.main(options as String[])

            // Note that we want to execute these closures even if
            // packing of the ear is not requested.
            doAfterAssembly?.each {Closure c -> c.call()}

            // Pack the exploded ear if requested.
            return pack ? {
                // This closure is invoked immediately, so whatever packEarfile returns becomes the
                // task action's result.
                doBeforePack?.each {Closure c -> c.call()}
                println "> Packing exploded ear into archive ${outputFile}"
                // A new assembler instance is created reflectively from the same cached class
                // loader that supplied Main.
                def assembler = getApplicationAssembler()

                // Note: This is to stay compatible with assembler.jar versions
                // whose packEarfile method takes different arguments.
                if (assembler.metaClass.respondsTo(assembler, "packEarfile", File, File)) {
                    return assembler.packEarfile(explodedFile, outputFile)
                }
                else {
                    return assembler.packEarfile(null, explodedFile, outputFile)
                }
            }() : null
        }
        catch (Throwable e) {
            // With debug logging on, the cause chain is walked to its last link, and only that
            // exception's trace is printed before the failure is thrown on.
            if (loggingDebug) {
                // Report the stack trace of the root cause
                Throwable root = e
                while (root.cause) {
                    root = root.cause
                }
                def stringWriter = new StringWriter()
                def printWriter = new PrintWriter(stringWriter)
                root.printStackTrace(printWriter)
                println(stringWriter.toString())
            }
            throw e
        }
    }

    /**
     * Builds the option list in a fixed order: -owd, then the flag options, then the output path,
     * then -layer, and finally -m with the module names. For example, pack=true with modules "A B"
     * ends with .../app.ear.exploded -m A B DafEar.
     */
    private List<String> getOptionArgs(File explodedFile) {
        List optionArgs = []

        // The assembler's working directory is the project directory, given as a canonical path.
        optionArgs << '-owd' << project.projectDir.canonicalPath

        if (loggingDebug) {
            optionArgs << '-verbose'
        }
        if (standalone) {
            optionArgs << '-standalone'
        }
        if (overwrite) {
            optionArgs << '-overwrite'
        }
        if (collapseClasspath) {
            optionArgs << '-collapse-class-path'
        }
        if (jarDirs) {
            optionArgs << '-jardirs'
        }
        if (classesOnly) {
            optionArgs << '-classesonly'
        }
        if (displayName) {
            optionArgs << '-displayname' << displayName
        }
        if( server ) {
            optionArgs << '-server' << server
        }
        if (liveConfig) {
            optionArgs << '-liveconfig'
        }
        if (distributable) {
            optionArgs << '-distributable'
        }
        if (omitLicenses) {
            optionArgs << '-omit-licenses'
        }
        if (addEarFile) {
            optionArgs << '-add-ear-file' << addEarFile.canonicalPath
        }
        if (contextRootsFile) {
            optionArgs << '-context-roots-file' << contextRootsFile.canonicalPath
        }
        if (dynamoEnvPropertiesFile) {
            optionArgs << '-dynamo-env-properties' << dynamoEnvPropertiesFile.canonicalPath
        }
        if (excludeAccResources) {
            optionArgs << '-exclude-acc-resources'
        }
        if (noFix) {
            optionArgs << '-nofix'
        }
        if (prependJars) {
            optionArgs << '-prependJars' << prependJars.asPath
        }
        if (runInPlace) {
            optionArgs << '-run-in-place'
        }
        // If packing, the assembler writes the exploded ear to explodedFile,
        // which is then packed into outputFile; otherwise it writes
        // directly to outputFile.
        optionArgs << (pack ? explodedFile.canonicalPath : outputFile.canonicalPath)
        // The layer option follows the output path and comes before the -m list.
        if (layer) {
            optionArgs << '-layer' << layer
        }

        optionArgs << '-m'
        modules.tokenize(' ').each {mod ->
            optionArgs << mod.trim()
        }
        // DafEar is always appended after the user's modules.
        optionArgs << 'DafEar'

        return optionArgs
    }

    /**
     * Returns searchRootDirs as a path string or, if that is empty, the moduleOperations roots
     * joined with File.pathSeparator. If both are empty, the build fails.
     */
    private String getInstallDirsPath() {
        String path = searchRootDirs?.asPath
        if (!path) {
            path = moduleSearchRootDirs?.join(File.pathSeparator)
            if (!path) {
                throw new BuildException(
                        "No module search roots ('searchRootDirs' attribute) defined, please either add a" +
                        "'searchRootDirs' attribute to the AtgAssemblerTask call or define module search roots "+
                        "using the convention methods" )
            }
        }

        return path
    }

    /**
     * Lets a build script add a closure with block syntax. It returns the list the closure was
     * appended to.
     */
    Object doAfterAssembly(Closure c) {
        doAfterAssembly << c
    }

    Object doBeforePack(Closure c) {
        doBeforePack << c
    }

    private void setJavaTmpDirToLocal() {
        // Some of the ATG classes access the directory set by the
        // system property 'java.io.tmpdir', in a non-thread-safe
        // manner. In the ear assembler this happens in static initializers,
        // so we have to change the property globally, all builds will share
        // this, so we need to set it to the same value.
        // Windows users tend to have this set to a networked drive,
        // which can slow the build down considerably.
        def tmpDir = new File(project.properties['buildDir'] as String, 'tmp')
        // Ant's mkdir creates any missing parent directories and does nothing if the directory
        // already exists.
        project.ant.mkdir(dir: tmpDir)
        System.properties['java.io.tmpdir'] = tmpDir.absolutePath
    }

    private GroovyClassLoader loadJarsAndGetClassLoader() {
        if (!groovyClassLoader) {
            // Its parent is the loader that loaded the project's class, so build-script classes
            // stay visible to the assembler.
            groovyClassLoader = new GroovyClassLoader(project.class.classLoader)

            extraClasspath?.each {File f ->
                groovyClassLoader.addURL(f.toURL())
                if (loggingDebug) {
                    println "> Added file to assembler classpath: ${f}"
                }
            }

            // In case we can not load the ATG assembler class as a resource
            // we should try and locate the correct JAR files on our own...
            if (!groovyClassLoader.getResource(ASSEMBLER_RESOURCE)) {
                // Both jar paths are added without checking that the files exist.
                def assemblerJar = new File(atgRootDir, 'home/lib/assembler.jar')
                def launcherJar = new File(atgRootDir, 'home/lib/launcher.jar')
                groovyClassLoader.addURL(assemblerJar.toURL())

                // Add the launcher jar as well, since it may also
                // contain assembler classes.
                groovyClassLoader.addURL(launcherJar.toURL())
            }
        }

        return groovyClassLoader
    }

    private Class getAssemblerMainClass() {
        loadJarsAndGetClassLoader().loadClass('atg.appassembly.Main')
    }

    Object getApplicationAssembler() {
        loadJarsAndGetClassLoader().loadClass('atg.appassembly.ApplicationAssembler').newInstance()
    }
    /////////////////////////////////////////////////////////////////////////
    // All methods below delegate the API to the module operations class.  //
    /////////////////////////////////////////////////////////////////////////

    List getModuleSearchRootDirs() {
        // Each method below forwards its call unchanged to moduleOperations and returns its
        // result.
        moduleOperations.getModuleSearchRootDirs()
    }

    List getModuleSearchRoots() {
        moduleOperations.getModuleSearchRoots()
    }

    AtgModel scanForModules() {
        moduleOperations.scanForModules()
    }

    Map getModuleMap() {
        moduleOperations.getModuleMap()
    }

    Map getInstallUnitMap() {
        moduleOperations.getInstallUnitMap()
    }

    void moduleSearchRoot(Map args) {
        moduleOperations.moduleSearchRoot(args)
    }

    List moduleBuildOrder(String buildModuleName, PrintTreeOption treeOption=PrintTreeOption.NONE) {
        moduleOperations.moduleBuildOrder(buildModuleName, treeOption)
    }

    AtgModule module(String moduleName) {
        moduleOperations.module(moduleName)
    }

    AtgModule moduleByDir(File dir, boolean returnNullOnFail = false) {
        moduleOperations.moduleByDir(dir, returnNullOnFail)
    }

    String moduleToProjectName(AtgModule module) {
        moduleOperations.moduleToProjectName(module)
    }

    void printTree(String moduleName) {
        moduleOperations.printTree(moduleName)
    }

    void printAtgCoreSqlInstallationOrder() {
        moduleOperations.printAtgCoreSqlInstallationOrder()
    }

    void printTree(String moduleName, PrintTreeOption option) {
        moduleOperations.printTree(moduleName,option)
    }

    void printTree(AtgModule module) {
        moduleOperations.printTree(module)
    }

    void printTree(AtgModule module, PrintTreeOption option) {
        moduleOperations.printTree(module, option)
    }

    void printTree(Project project) {
        moduleOperations.printTree(project)
    }

    void reportOnManifestErrors() {
        moduleOperations.reportOnManifestErrors()
    }

    File getAtgRootDir() {
        moduleOperations.getAtgRootDir()
    }

    /**
     * The cache settings are read from and written to moduleOperations, so setting them on this
     * task changes that object.
     */
    boolean getCacheAtgModules() {
        moduleOperations.cacheAtgModules
    }

    void setCacheAtgModules(boolean value) {
        moduleOperations.cacheAtgModules = value
    }

    File getModuleCacheFile() {
        moduleOperations.moduleCacheFile
    }

    void setModuleCacheFile(File value) {
        moduleOperations.moduleCacheFile = value
    }
}
