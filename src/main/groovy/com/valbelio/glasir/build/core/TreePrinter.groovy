/*
 * Prints a module's dependency tree as indented text, then its full and non-ATG build orders. The
 * static entry adds the root lines, then a recursive walk appends one line per required module.
 * Each level passes down a fresh copy of the indent segments, so siblings never see each other's
 * additions, and the lines are finally joined with line feeds.
 */
package com.valbelio.glasir.build.core

class TreePrinter {

    /**
     * Markers: "|- " and "+- " prefix a non-last and a last child, while "|  " and "   " are the
     * matching indent segments; all three characters wide so columns line up.
     */
    private static final String CHILD =             "|- "
    private static final String CHILD_INDENT =      "|  "
    private static final String LAST_CHILD_INDENT = "   "
    private static final String LAST_CHILD =        "+- "

    static void printModuleBuildOrder(AtgModule buildModule, PrintTreeOption option) {
        // NONE skips only the tree; both build orders still print.
        if(option != PrintTreeOption.NONE) {
            String tree = new TreePrinter().createTreePrintout(buildModule, option)
            println("\n$tree")
        }
        println("\nFULL BUILD ORDER:    ${buildModule.fullBuildOrder.collect { it.name }.join(', ')}")
        println("\nNON-ATG BUILD ORDER: ${buildModule.nonAtgBuildOrder.collect { it.name }.join(', ')}")
    }

    String createTreePrintout(AtgModule module, PrintTreeOption option) {
        List<String> lines = []
        List<String> indent = []

        lines << "\n<DEPENDENCY ROOT>"
        lines << getTreeNodeText(module)

        createTreePrintout(module, lines, indent, option)

        return getStringFromList(lines, true)
    }

    private String getTreeNodeText(AtgModule module) {
        return "${module?.name}   -> ${module?.dir}"
    }

    private String getStringFromList(List<String> lines, boolean addLineFeeds) {
        String tree = lines.join(addLineFeeds? '\n' : '')
        return tree
    }

    void createTreePrintout(AtgModule parent, List<String> lines, List<String> indent, PrintTreeOption option) {
        String indentString = getStringFromList(indent, false)
        List<AtgModule> children = parent.requiredModules

        for(def i = 0; i < children.size(); i++) {
            AtgModule child = children[i]

            String prefix = null
            String indentAddon = null
            Boolean restIsAtgCore = false

            // When only non-ATG modules are printed, the last non-ATG child closes the branch
            if(option == PrintTreeOption.NON_ATG_ONLY && i < children.size()-1) {
                // A child counts as last when every later sibling is ATG core and so hidden; with
                // children [A, core1, core2], A gets "+- ".
                restIsAtgCore = children[i+1..-1].find { !it.isAtgCore } == null
            }

            if (restIsAtgCore) {
                prefix = LAST_CHILD
                indentAddon = LAST_CHILD_INDENT
            } else if (i == children.size()-1) {
                prefix = LAST_CHILD
                indentAddon = LAST_CHILD_INDENT
            } else {
                prefix = CHILD
                indentAddon = CHILD_INDENT
            }

            // In NON_ATG_ONLY mode an ATG core child and its whole subtree are left out.
            if (!(option == PrintTreeOption.NON_ATG_ONLY && child.isAtgCore)) {
                lines << (indentString + prefix + getTreeNodeText(child))

                List<String> newIndent = []
                newIndent.addAll(indent)
                newIndent.add(indentAddon)

                createTreePrintout(child, lines, newIndent, option)
                // The remaining siblings are all ATG core, so the loop stops here.
                if (restIsAtgCore) {
                    return
                }
            }
        }
    }
}
