/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.zenrotro.autospeedtrap.misc;

import android.app.Application;

public final class PluginApplication extends Application
{
   @Override
   public void onCreate()
   {
      super.onCreate();                
   }
}
