package com.valbelio.glasir.build.core

/**
 * How much of a module's dependency tree to print.
 */
enum PrintTreeOption {
    NONE, ALL, NON_ATG_ONLY
}
