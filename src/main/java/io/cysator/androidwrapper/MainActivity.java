/*
 * Reuses the library MainActivity unchanged under this app's package.
 */
package io.cysator.androidwrapper;

public class MainActivity extends com.solvimex.devwrapper.MainActivity {

}
