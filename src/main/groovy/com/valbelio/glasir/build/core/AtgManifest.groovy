/*
 * Wraps a JAR manifest, parsed lazily on first access, and exposes its main attributes as Groovy
 * properties. A read of an undeclared property goes through propertyMissing to getPropertyValue.
 * That method maps the camel-case name to an attribute name through static maps shared by every
 * instance, then caches hits and misses per instance. Parsing also registers derived names for
 * attributes absent from the built-in table. Dedicated getters for required modules, class path
 * and install attributes keep their own caches, and a name ending in AsList yields the value split
 * on spaces.
 */
package com.valbelio.glasir.build.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.jar.Attributes
import java.util.jar.Manifest

import org.apache.tools.ant.BuildException

class AtgManifest {
    /**
     * Static and shared by all instances; parse adds derived entries for attributes not listed
     * here, so concurrent readers and writers may touch it.
     */
    private static Map<String, String> attributeToPropertyMap = [
            // Ant
            'Ant-Version': 'antVersion',

            // ATG
            'ATG-20063TargetConfig-Path': 'atg20063TargetConfigPath',
            'ATG-20071TargetConfig-Path': 'atg20071TargetConfigPath',
            'ATG-3rdPartyConfig-Path': 'atg3rdPartyConfigPath',
            'ATG-Assembler-Class-Path-Ignore': 'atgAssemblerClassPathIgnore',
            'ATG-Build': 'atgBuild',
            'ATG-Builder': 'atgBuilder',
            'ATG-Change': 'atgChange',
            'ATG-Class-Path': 'atgClassPath',
            'ATG-Client-Class-Path': 'atgClientClassPath',
            'ATG-Client-Help-Path': 'atgClientHelpPath',
            'ATG-Client-Main-Class': 'atgClientMainClass',
            'ATG-Client-Update-Directory': 'atgClientUpdateDirectory',
            'ATG-Client-Update-File': 'atgClientUpdateFile',
            'ATG-Config-Path': 'atgConfigPath',
            'ATG-Config-Scripts': 'atgConfigScripts',
            'ATG-Data-Directory': 'atgDataDirectory',
            'ATG-Date': 'atgDate',
            'ATG-DBSetup-ExcludeFromDefaults': 'atgDBSetupExcludeFromDefaults',
            'ATG-DBSetup-InitialDataPath': 'atgDBSetupInitialDataPath',
            'ATG-DBSetup-InitialDataRepositories': 'atgDBSetupInitialDataRepositories',
            'ATG-DBSetup-SqlPath': 'atgDBSetupSqlPath',
            'ATG-DBSetup-TableCreationPath': 'atgDBSetupTableCreationPath',
            'ATG-EAR-Module': 'atgEARModule',
            'ATG-EJB-Module': 'atgEJBModule',
            'ATG-J2EE': 'atgJ2EE',
            'ATG-JBossConfig-Path': 'atgJBossConfigPath',
            'ATG-License': 'atgLicense',
            'ATG-LiveConfig-Path': 'atgLiveConfigPath',
            'ATG-Merge-Log': 'atgMergeLog',
            'ATG-Nucleus-Initializer': 'atgNucleusInitializer',
            'ATG-Override-Config-Path': 'atgOverrideConfigPath',
            'ATG-Patch-Build': 'atgPatchBuild',
            'ATG-Patch-Change': 'atgPatchChange',
            'ATG-Patch-Date': 'atgPatchDate',
            'ATG-Patch-Time': 'atgPatchTime',
            'ATG-Patch-Version': 'atgPatchVersion',
            'ATG-PreviewConfig-Path': 'atgPreviewConfigPath',
            'ATG-Product-Full': 'atgProductFull',
            'ATG-Product': 'atgProduct',
            'ATG-Required-If-Present': 'atgRequiredIfPresent',
            'ATG-Required': 'atgRequired',
            'ATG-SKU': 'atgSKU',
            'ATG-StagingConfig-Path': 'atgStagingConfigPath',
            'ATG-Time': 'atgTime',
            'ATG-Version-Full': 'atgVersionFull',
            'ATG-Version': 'atgVersion',
            'ATG-Web-Module': 'atgWebModule',

            // Java
            'Created-By': 'createdBy',
            'Main-Class': 'mainClass',
            'Manifest-Version': 'manifestVersion',
            'Name': 'name'
    ] as ConcurrentHashMap

    /**
     * Reverse of the table above, filled by the static block and kept in step by parse;
     * getPropertyValue resolves property names through this map.
     */
    private static Map<String, String> propertyToAttributeMap = new ConcurrentHashMap()

    static {
        attributeToPropertyMap.each { k,v ->
            propertyToAttributeMap[v] = k
        }
    }

    // Manifest file
    private File manifestFile
    /**
     * When set, parse reads this stream instead of opening manifestFile.
     */
    private InputStream manifestInputStream
    Manifest internalManifest
    private Attributes mainAttributes
    /**
     * Every accessor calls parse only while this is false, so the manifest is read at most once
     * after a successful parse.
     */
    private boolean isParsed = false

    // Cache of atg-required, contains list of all valid module names
    // required by a module, may be referenced many times,
    // no reason to parse every time
    private List<String> cachedAtgClassPath
    /**
     * By Groovy truth an empty list or null counts as unset, so when the attribute is absent or
     * blank it is read again on each call, with the same result.
     */
    private List<String> cachedAtgRequired
    private String cachedAtgInstallVersion
    private String cachedAtgInstallUnit

    /**
     * Keyed by the requested name including any AsList suffix, so the string and list forms of one
     * attribute are cached separately.
     */
    private Map<String, Object> propertyValueCache = new ConcurrentHashMap()
    /**
     * Holds names that resolved to nothing, so repeated lookups of them skip the mapping and
     * attribute read.
     */
    private Set<String> propertyValueNullCache = new ConcurrentSkipListSet()

    AtgManifest(File manifestFile) {
        this.manifestFile = manifestFile
    }

    /**
     * The path only fills manifestFile for getFile, toString and error messages; parse reads the
     * stream.
     */
    AtgManifest(InputStream is, String fakeFilePath) {
        this.manifestInputStream = is
        this.manifestFile = new File(fakeFilePath)
    }

    /**
     * True when either install attribute is present and non-empty.
     */
    boolean getIsInstallUnit() throws IOException {
        return atgInstallVersion || atgInstallUnit
    }

    // Unknown properties are resolved from the manifest attributes
    def propertyMissing(String propertyName) {
        getPropertyValue(propertyName)
    }

    /**
     * Checks both caches before parsing, so a cached answer never triggers a parse. Example:
     * 'atgClientClassPathAsList' loses its suffix to 'atgClientClassPath', maps to
     * 'ATG-Client-Class-Path', and returns that value tokenized on spaces.
     */
    private getPropertyValue(String propertyName) {
        if (propertyName == null) {
            throw new AtgManifestAccessException("Tried to access property with null property name on atgManifest ${this}")
        }

        // If property already in cache then return it
        if (propertyValueCache.containsKey(propertyName)) {
            return propertyValueCache[propertyName]
        }
        // If property is explicitly tested for, and not exists, then return null
        if (propertyValueNullCache.contains(propertyName)) {
            return null
        }

        // Retrieve the property value
        if (!isParsed) {
            parse()
        }

        Boolean returnAsList = propertyName.endsWith('AsList')
        String cleanPropertyName = returnAsList ? propertyName - 'AsList' : propertyName

        // Properties that end with 'AsList' are returned as a list of the space separated values
        String attributeName = propertyToAttributeMap[cleanPropertyName]
        def result = null
        // A name with no mapping is also remembered as missing and returns null, so
        // propertyMissing never raises MissingPropertyException.
        if (attributeName) {
            result = returnAsList ? getMultiValueAttribute(attributeName) : mainAttributes.getValue(attributeName)
            if (result != null) {
                propertyValueCache[propertyName] = result
            } else {
                propertyValueNullCache << propertyName
            }
        } else {
            propertyValueNullCache << propertyName
        }

        return result
    }

    /**
     * Lowercases the leading run of capitals and drops hyphens. 'ATG-Required' gives 'atg' then
     * 'Required', so 'atgRequired'. 'Created-By' gives 'createdBy', because 'r' ends the run after
     * 'C'. 'XMLParser' gives 'xmlparser', because the run only ends at a lowercase letter or
     * hyphen. The StringBuilder is coerced to String by the return type.
     */
    String getPropertyName(String attributeName) {
        // Transform an attribute name into a property name
        // ex ATG-Required => atgRequired
        StringBuilder sb = new StringBuilder()
        Boolean leadingUpperCase = Boolean.TRUE
        attributeName.getChars().each { Character c ->
            if (leadingUpperCase && (!c.isUpperCase() || c == '-')) {
                leadingUpperCase = Boolean.FALSE
            }
            // A hyphen appends nothing; inside the leading run characters are lowercased, after it
            // they are copied unchanged.
            c == '-' ? null : leadingUpperCase ? sb << c.toLowerCase() : sb << c
        }
        return sb
    }

    private List<String> getMultiValueAttribute(String attributeName) {
        // Take attribute value and return values as a list
        String attributeValue = mainAttributes.getValue(attributeName)?.trim()
        // tokenize discards empty tokens, so runs of spaces add no blank entries; an absent or
        // blank attribute gives an empty list.
        return attributeValue ? attributeValue.tokenize(' ') : []
    }

    /**
     * Any failure, including a missing file, surfaces as an Ant BuildException naming the
     * manifest, which stops the build.
     */
    private void parse() throws IOException {
        try {
            def is = manifestInputStream ?: new FileInputStream(manifestFile)
            internalManifest = is.withStream { new Manifest(it) }
        } catch (Throwable e) {
            throw new BuildException("Error parsing manifest file ${manifestFile}, error: ${e.message}", e)
        }
        // Only the main section is exposed; per-entry sections of the manifest are not read here.
        mainAttributes = internalManifest.mainAttributes

        // Register property names for attributes not already mapped
        for (Map.Entry e in mainAttributes) {
            String attributeName = e.key as String
            String propertyName = attributeToPropertyMap[attributeName]
            // Existing mappings are kept, so a derived name never replaces one from the static
            // table.
            if (!propertyName) {
                propertyName = getPropertyName(attributeName)
                attributeToPropertyMap[attributeName] = propertyName
                propertyToAttributeMap[propertyName] = attributeName
            }
        }

        // Set only after success; a failed parse leaves this false, so the next access tries
        // again.
        isParsed = true
    }

    /**
     * Forces parsing so callers get the populated Manifest rather than null.
     */
    Manifest getManifest() {
        if (!isParsed) {
            parse()
        }
        internalManifest
    }

    File getFile() {
        manifestFile
    }

    @Override String toString() {
        // Before parsing this shows the file path; after parsing it shows the Manifest's own
        // string.
        internalManifest ?: manifestFile ?: '<unknown>'
    }

    /**
     * A declared getter, so Groovy calls it for atgRequiredAsList and propertyMissing and
     * propertyValueCache are never used for that name.
     */
    List<String> getAtgRequiredAsList() {
        if (!cachedAtgRequired) {
            if (!isParsed) {
                parse()
            }
            cachedAtgRequired = getMultiValueAttribute('ATG-Required')
        }
        return cachedAtgRequired
    }

    List<String> getAtgClassPathAsList() {
        if (!cachedAtgClassPath) {
            if (!isParsed) {
                parse()
            }
            cachedAtgClassPath = getMultiValueAttribute('ATG-Class-Path')
        }
        return cachedAtgClassPath
    }

    String getAtgInstallVersion() {
        if (!cachedAtgInstallVersion) {
            if (!isParsed) {
                parse()
            }
            // 'ATG-Install-Version' is read directly, without the static table; a missing
            // attribute returns null and stays uncached.
            cachedAtgInstallVersion = mainAttributes.getValue('ATG-Install-Version')
        }
        return cachedAtgInstallVersion
    }

    String getAtgInstallUnit() {
        if (!cachedAtgInstallUnit) {
            if (!isParsed) {
                parse()
            }
            cachedAtgInstallUnit = mainAttributes.getValue('ATG-Install-Unit')
        }
        return cachedAtgInstallUnit
    }
}
