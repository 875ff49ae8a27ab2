package com.seldarex.unrar;

import android.app.Application;

/**
 * Application that keeps a static reference to itself.
 */
public class SimpleUnrarApplication extends Application {

  /** Static instance of the SimpleUnrarApplication */
  static public SimpleUnrarApplication instance = null;

  /**
   * Get the instance of the SimpleUnrarApplication.
   * @return SimpleUnrarApplication
   */
  public static SimpleUnrarApplication getInstance() {
    // Null until onCreate has run.
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

}
