/*
 * Declares the typed view holder for the profile info screen: it exposes the name edit text and
 * display name guide views and holds a bindable OpenChatInfoViewModel. Callers create it with
 * inflate, which uses the profile_info_fragment layout, and then call setViewModel. A subclass
 * fills the view fields and binds the model's values.
 */
package com.linecorp.linesdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.linecorp.linesdk.R;
import com.linecorp.linesdk.openchat.ui.OpenChatInfoViewModel;

public abstract class ProfileInfoFragmentBinding extends ViewDataBinding {
  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView displayNameGuide;

  /**
   * May be null; the subclass then shows no text in the edit text.
   */
  @Bindable
  protected OpenChatInfoViewModel viewModel;

  /**
   * Takes the views resolved by the subclass; the local field count sizes ViewDataBinding's table
   * of observed sources.
   */
  protected ProfileInfoFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText nameEditText, TextView displayNameGuide) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameEditText = nameEditText;
    this.displayNameGuide = displayNameGuide;
  }

  public abstract void setViewModel(@Nullable OpenChatInfoViewModel viewModel);

  @NonNull
  public static ProfileInfoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ProfileInfoFragmentBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates profile_info_fragment and returns the binding the library creates for it.
    return (ProfileInfoFragmentBinding)ViewDataBinding.<ProfileInfoFragmentBinding>inflateInternal(inflater, R.layout.profile_info_fragment, root, attachToRoot, bindingComponent);
  }
}
