/*
 * Keeps the open chat info views in step with an OpenChatInfoViewModel. The name, description and
 * search-enabled LiveData values flow into the two edit texts and the check box. Changes are
 * recorded as bits in dirtyFlags by setViewModel, forceRebind and the LiveData change callbacks.
 * executeBindings later reads and clears those bits, then re-reads and rebinds only the affected
 * values. LiveData registration slots 0, 1 and 2 tie each observed source to its change handler.
 */
package com.linecorp.linesdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.linecorp.linesdk.BR;
import com.linecorp.linesdk.R;
import com.linecorp.linesdk.openchat.ui.OpenChatInfoViewModel;

public class OpenChatInfoFragmentBindingImpl extends OpenChatInfoFragmentBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

  /**
   * Maps IDs of views that have no binding expression to their slots in the bindings array; slots
   * 0 to 3 hold the root and the three bound views, which mapBindings finds through their binding
   * tags.
   */
  @Nullable
  private static final SparseIntArray sViewIds = new SparseIntArray();

  static {
    sViewIds.put(R.id.nameMaxTextView, 4);
    sViewIds.put(R.id.name_divider, 5);
    sViewIds.put(R.id.descriptionMaxTextView, 6);
    sViewIds.put(R.id.description_detail, 7);
    sViewIds.put(R.id.description_divider, 8);
    sViewIds.put(R.id.category_title, 9);
    sViewIds.put(R.id.categoryLabelTextView, 10);
    sViewIds.put(R.id.category_guide, 11);
    sViewIds.put(R.id.category_divider, 12);
    sViewIds.put(R.id.searchIncludedContainer, 13);
    sViewIds.put(R.id.search_title, 14);
    sViewIds.put(R.id.search_description, 15);
  }

  /**
   * Root of the inflated layout, kept so its binding tag can be cleared.
   */
  @NonNull
  private final ScrollView rootScrollView;

  // Dirty bits: 0x1 name, 0x2 description, 0x4 search enabled, 0x8 view model, 0x10 full rebind
  private long dirtyFlags = -1;

  /**
   * Asks mapBindings for 16 slots, covering indices 0 through 15 used below.
   */
  public OpenChatInfoFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 16, includedLayouts, sViewIds));

  }

  private OpenChatInfoFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Declares 3 local fields, one per LiveData observed in executeBindings. The casts follow the
    // parent constructor's parameter order; for example, slot 12 is category_divider and slot 2
    // the description edit text.
    super(bindingComponent, root, 3
        , (android.view.View) bindings[12]
        , (android.widget.TextView) bindings[11]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[7]
        , (android.view.View) bindings[8]
        , (android.widget.EditText) bindings[2]
        , (android.widget.TextView) bindings[6]
        , (android.view.View) bindings[5]
        , (android.widget.EditText) bindings[1]
        , (android.widget.TextView) bindings[4]
        , (android.widget.TextView) bindings[15]
        , (android.widget.CheckBox) bindings[3]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
        , (android.widget.TextView) bindings[14]
        );
    // Clears the tags set for binding lookup so they do not linger on the views.
    this.descriptionEditText.setTag(null);
    this.rootScrollView = (android.widget.ScrollView) bindings[0];
    this.rootScrollView.setTag(null);
    this.nameEditText.setTag(null);
    this.searchCheckBox.setTag(null);
    setRootTag(root);
    // Schedules a first full pass, so views show view model values even before any change arrives.
    forceRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // True until executeBindings takes and clears the pending bits.
      return dirtyFlags != 0;
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The local field ID is the slot given to updateLiveDataRegistration, so 0 is name, 1
    // description and 2 searchEnabled; an unknown slot reports no change.
    switch (localFieldId) {
      case 0 :
        return onChangeName((MutableLiveData<String>) object, fieldId);
      case 1 :
        return onChangeDescription((MutableLiveData<String>) object, fieldId);
      case 2 :
        return onChangeSearchEnabled((MutableLiveData<Boolean>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeName(MutableLiveData<String> ViewModelName, int fieldId) {
    // LiveData changes arrive with BR._all, so only that marks the name dirty; any other field ID
    // returns false and causes no rebind.
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeDescription(MutableLiveData<String> ViewModelDescription, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeSearchEnabled(MutableLiveData<Boolean> ViewModelSearchEnabled,
      int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable OpenChatInfoViewModel ViewModel) {
    this.viewModel = ViewModel;
    // Bit 0x8 makes executeBindings re-read and re-register every LiveData from the new model.
    synchronized(this) {
      dirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  public void forceRebind() {
    synchronized(this) {
      // Assigns rather than ORs; this is enough because 0x10 is part of every mask tested in
      // executeBindings.
      dirtyFlags = 0x10L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    // Copies and clears the bits under the lock, so a change arriving during binding sets fresh
    // bits and leads to another pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    OpenChatInfoViewModel viewModel = this.viewModel;
    LiveData<java.lang.String> viewModelName = null;
    boolean viewModelSearchEnabledGetValueJavaLangBooleanFalse = false;
    java.lang.Boolean viewModelSearchEnabledGetValue = null;
    LiveData<java.lang.String> viewModelDescription = null;
    LiveData<java.lang.Boolean> viewModelSearchEnabled = null;
    java.lang.String viewModelNameGetValue = null;
    java.lang.String viewModelDescriptionGetValue = null;

    if ((dirtyFlags & 0x1fL) != 0) {

      // 0x19 is 0x1, 0x8 or 0x10, meaning name changed, model replaced or full rebind. If only the
      // description changed, dirtyFlags is 0x2, 0x2 & 0x19 is 0 and the name is left alone.
      if ((dirtyFlags & 0x19L) != 0) {

        // read ViewModel.name
        viewModelName = viewModel != null ? viewModel.getName() : null;
        // Moves the slot 0 observer to this LiveData, or drops it when the model or its LiveData
        // is null.
        updateLiveDataRegistration(0, viewModelName);

        if (viewModelName != null) {
          // read ViewModel.name.getValue()
          viewModelNameGetValue = viewModelName.getValue();
        }
      }
      // 0x1a combines the description bit 0x2 with the model and full rebind bits.
      if ((dirtyFlags & 0x1aL) != 0) {

        // read ViewModel.description
        viewModelDescription = viewModel != null ? viewModel.getDescription() : null;
        updateLiveDataRegistration(1, viewModelDescription);

        if (viewModelDescription != null) {
          // read ViewModel.description.getValue()
          viewModelDescriptionGetValue = viewModelDescription.getValue();
        }
      }
      // 0x1c combines the search-enabled bit 0x4 with the model and full rebind bits.
      if ((dirtyFlags & 0x1cL) != 0) {

        // read ViewModel.searchEnabled
        viewModelSearchEnabled = viewModel != null ? viewModel.getSearchEnabled() : null;
        updateLiveDataRegistration(2, viewModelSearchEnabled);

        // A missing model, LiveData or value leaves the Boolean null, and safeUnbox turns it into
        // false, so the check box ends up unchecked.
        if (viewModelSearchEnabled != null) {
          // read ViewModel.searchEnabled.getValue()
          viewModelSearchEnabledGetValue = viewModelSearchEnabled.getValue();
        }
        // read safeUnbox(ViewModel.searchEnabled.getValue())

        viewModelSearchEnabledGetValueJavaLangBooleanFalse = ViewDataBinding.safeUnbox(viewModelSearchEnabledGetValue);
      }
    }
    // The setter tests repeat the read tests, so a view is written only in a pass where its value
    // was re-read.
    if ((dirtyFlags & 0x1aL) != 0) {

      TextViewBindingAdapter.setText(this.descriptionEditText, viewModelDescriptionGetValue);
    }
    if ((dirtyFlags & 0x19L) != 0) {

      TextViewBindingAdapter.setText(this.nameEditText, viewModelNameGetValue);
    }
    if ((dirtyFlags & 0x1cL) != 0) {

      // Writes the unboxed value, so the check box always gets a definite true or false.
      CompoundButtonBindingAdapter.setChecked(this.searchCheckBox, viewModelSearchEnabledGetValueJavaLangBooleanFalse);
    }
  }
}
