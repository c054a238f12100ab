/* Stand-in for the shared base library's dialog base: only the "a dialog is showing" flag. */
package com.lorvivik.connexoon.dialog;

public class ConnexoonDialogFragment {

    public static boolean IS_SHOWING = false;
}
