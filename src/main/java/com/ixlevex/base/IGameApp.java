/*
 * Lets activities ask the application to run one-time setup.
 */
package com.ixlevex.base;

import android.app.Activity;

public interface IGameApp 
{
    boolean initializeAppIfNeeded(Activity activity);

}
