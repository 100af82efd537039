/*
 * Tells the SDK which framework drives it, with one value for each supported kind.
 */
package io.fenteno.ext

/**
 * The technology of the app that drives the SDK; cross-platform bridges set their own.
 */
enum class PLYAppTechnology {
    NATIVE, FLUTTER, REACT_NATIVE
}
