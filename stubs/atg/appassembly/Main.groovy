/*
 * Stand-in for the ATG application assembler's command-line entry, atg.appassembly.Main from the
 * ATG installation's assembler.jar, which no registry serves. It takes the options that
 * AtgAssemblerTask builds and does the assembler's copying part for real: each module named after
 * -m is looked up under the roots in the atg.dynamo.root system property (dots in a module's name
 * are folder separators) and copied into the output folder. DafEar, which only a real ATG
 * installation holds, is skipped when no root has it.
 */
package atg.appassembly

class Main {
    private static final List<String> OPTIONS_WITH_VALUE = [
            '-owd', '-displayname', '-server', '-add-ear-file', '-context-roots-file',
            '-dynamo-env-properties', '-prependJars', '-layer'
    ]

    static void main(String[] args) {
        if ('-usage' in args) {
            println "Usage: Main [-owd dir] [-overwrite] [-standalone] [-verbose] [options] output-file [-layer layers] -m module..."
            return
        }
        String output = null
        List<String> modules = null
        boolean overwrite = false
        for (int i = 0; i < args.length; i++) {
            if (modules != null) {
                modules << args[i]
            } else if (args[i] == '-m') {
                modules = []
            } else if (args[i] == '-overwrite') {
                overwrite = true
            } else if (args[i] in OPTIONS_WITH_VALUE) {
                i++
            } else if (!args[i].startsWith('-')) {
                output = args[i]
            }
        }
        if (!output || !modules) {
            throw new IllegalArgumentException("An output file and modules after -m are required")
        }

        File outputDir = new File(output)
        if (outputDir.exists()) {
            if (!overwrite) {
                throw new IllegalStateException("${outputDir} exists, and -overwrite was not given")
            }
            outputDir.deleteDir()
        }
        List<File> roots = System.getProperty('atg.dynamo.root').tokenize(File.pathSeparator).collect { new File(it) }
        modules.each { String module ->
            String path = module.replace('.', '/')
            File moduleDir = roots.collect { new File(it, path) }.find { it.isDirectory() }
            if (moduleDir) {
                new AntBuilder().copy(todir: new File(outputDir, path)) { fileset(dir: moduleDir) }
            } else if (module != 'DafEar') {
                throw new IllegalArgumentException("Module '${module}' was not found under ${roots}")
            }
        }
    }
}
