/*
 * Stand-in for atg.appassembly.ApplicationAssembler from the ATG installation's assembler.jar,
 * which no registry serves: only the packing of an exploded EAR folder into the EAR file.
 */
package atg.appassembly

class ApplicationAssembler {
    void packEarfile(File exploded, File ear) {
        new AntBuilder().zip(destfile: ear, basedir: exploded)
    }
}
