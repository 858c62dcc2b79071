package kotlin.core;

/**
 * No retention is declared, so it defaults to CLASS and is invisible to runtime reflection.
 */
public @interface ExperimentalMarker {
}
