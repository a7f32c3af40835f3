package com.obtano.akkisingh;

import android.app.Application;

/**
 * Stand-in for the push-notification client's Application base class. The push service can't be
 * had here, so this is a plain Application that registers with nothing.
 */
public class AirBopApplication extends Application {
}
