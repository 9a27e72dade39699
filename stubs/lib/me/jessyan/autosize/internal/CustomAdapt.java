// Stand-in for AutoSize (me.jessyan:autosize), which no registry serves: only the members the app calls.
package me.jessyan.autosize.internal;

/** A screen that says how it is scaled: by width or height, to a design size in dp. */
public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
