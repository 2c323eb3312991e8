/*
 * Declares the typed view holder for the open chat info screen: public fields expose its views
 * (two edit texts, a check box, labels, dividers and a container) and a bindable view model field
 * holds the current OpenChatInfoViewModel. Callers obtain an instance through inflate, which
 * inflates the open_chat_info_fragment layout, then call setViewModel. The concrete subclass fills
 * these fields through the protected constructor and pushes view model values into the views.
 */
package com.linecorp.linesdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.linecorp.linesdk.R;
import com.linecorp.linesdk.openchat.ui.OpenChatInfoViewModel;

public abstract class OpenChatInfoFragmentBinding extends ViewDataBinding {
  @NonNull
  public final View categoryDivider;

  @NonNull
  public final TextView categoryGuide;

  @NonNull
  public final TextView categoryLabelTextView;

  @NonNull
  public final TextView categoryTitle;

  @NonNull
  public final TextView descriptionDetail;

  @NonNull
  public final View descriptionDivider;

  @NonNull
  public final EditText descriptionEditText;

  @NonNull
  public final TextView descriptionMaxTextView;

  @NonNull
  public final View nameDivider;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView nameMaxTextView;

  @NonNull
  public final TextView searchDescription;

  @NonNull
  public final CheckBox searchCheckBox;

  @NonNull
  public final ConstraintLayout searchIncludedContainer;

  @NonNull
  public final TextView searchTitle;

  /**
   * Holds the view model assigned by setViewModel; it may be null, and the subclass then treats
   * every bound value as absent.
   */
  @Bindable
  protected OpenChatInfoViewModel viewModel;

  /**
   * Each view reference is stored once here and never reassigned. The local field count tells
   * ViewDataBinding how many observable sources the subclass may register.
   */
  protected OpenChatInfoFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View categoryDivider, TextView categoryGuide, TextView categoryLabelTextView,
      TextView categoryTitle, TextView descriptionDetail, View descriptionDivider,
      EditText descriptionEditText, TextView descriptionMaxTextView, View nameDivider,
      EditText nameEditText, TextView nameMaxTextView, TextView searchDescription,
      CheckBox searchCheckBox, ConstraintLayout searchIncludedContainer, TextView searchTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.categoryDivider = categoryDivider;
    this.categoryGuide = categoryGuide;
    this.categoryLabelTextView = categoryLabelTextView;
    this.categoryTitle = categoryTitle;
    this.descriptionDetail = descriptionDetail;
    this.descriptionDivider = descriptionDivider;
    this.descriptionEditText = descriptionEditText;
    this.descriptionMaxTextView = descriptionMaxTextView;
    this.nameDivider = nameDivider;
    this.nameEditText = nameEditText;
    this.nameMaxTextView = nameMaxTextView;
    this.searchDescription = searchDescription;
    this.searchCheckBox = searchCheckBox;
    this.searchIncludedContainer = searchIncludedContainer;
    this.searchTitle = searchTitle;
  }

  /**
   * Implementations must store the model and schedule a rebind so the views pick up its values.
   */
  public abstract void setViewModel(@Nullable OpenChatInfoViewModel viewModel);

  @NonNull
  public static OpenChatInfoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the application-wide default binding component, so custom binding adapters
    // set globally apply.
    return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static OpenChatInfoFragmentBinding inflateWithComponent(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // Inflates the layout and lets the data binding library build and return the matching binding
    // object; attachToRoot has the usual LayoutInflater meaning.
    return (OpenChatInfoFragmentBinding)ViewDataBinding.<OpenChatInfoFragmentBinding>inflateInternal(inflater, R.layout.open_chat_info_fragment, root, attachToRoot, bindingComponent);
  }
}
