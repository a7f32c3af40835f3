/*
 * A preference fragment that loads no preferences; its callback is final, so subclasses cannot add
 * any.
 */
package com.obtano.akkisingh;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

  }

}
