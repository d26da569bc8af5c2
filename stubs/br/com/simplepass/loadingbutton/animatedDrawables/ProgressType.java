// Stand-in for the loading button library, which no registry here serves: the progress types
// that the app sets.
package br.com.simplepass.loadingbutton.animatedDrawables;

public enum ProgressType {
    DETERMINATE, INDETERMINATE
}
