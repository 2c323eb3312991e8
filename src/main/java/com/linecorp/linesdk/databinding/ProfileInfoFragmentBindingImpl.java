/*
 * Binds the profile name LiveData of an OpenChatInfoViewModel into the name edit text.
 * setViewModel, forceRebind and the change callback for observed slot 0 set bits in dirtyFlags.
 * executeBindings reads and clears them, re-registers the observer and writes the current value.
 * The display name guide only receives a reference.
 */
package com.linecorp.linesdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.linecorp.linesdk.BR;
import com.linecorp.linesdk.R;
import com.linecorp.linesdk.openchat.ui.OpenChatInfoViewModel;

public class ProfileInfoFragmentBindingImpl extends ProfileInfoFragmentBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

  @Nullable
  private static final SparseIntArray sViewIds = new SparseIntArray();

  static {
    // Only the guide is listed here; slot 1, the edit text, is found through its binding tag and
    // slot 0 is the root.
    sViewIds.put(R.id.displayNameGuide, 2);
  }

  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

  // Dirty bits: 0x1 profile name, 0x2 view model, 0x4 full rebind
  private long dirtyFlags = -1;

  public ProfileInfoFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Three slots: root, edit text and guide.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includedLayouts, sViewIds));

  }

  private ProfileInfoFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // One local field, the profile name LiveData registered in slot 0.
    super(bindingComponent, root, 1
        , (android.widget.EditText) bindings[1]
        , (android.widget.TextView) bindings[2]
        );
    this.nameEditText.setTag(null);
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    forceRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return dirtyFlags != 0;
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeName((MutableLiveData<String>) object, fieldId);
    }
    return false;
  }
  /**
   * Slot 0 holds the LiveData from getProfileName, so this marks that value dirty; only BR._all
   * counts as a change.
   */
  private boolean onChangeName(MutableLiveData<String> ViewModelName, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
        dirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable OpenChatInfoViewModel ViewModel) {
    this.viewModel = ViewModel;
    synchronized(this) {
      dirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  public void forceRebind() {
    synchronized(this) {
      // Replaces any pending bits with 0x4, which the 0x7 mask below still catches.
      dirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    OpenChatInfoViewModel viewModel = this.viewModel;
    LiveData<java.lang.String> viewModelName = null;
    java.lang.String viewModelNameGetValue = null;

    // 0x7 covers all three bits, so any pending change re-reads getProfileName, re-registers slot
    // 0 and rebinds. A null model or LiveData leaves the text null.
    if ((dirtyFlags & 0x7L) != 0) {

      // read ViewModel.profileName
      viewModelName = viewModel != null ? viewModel.getProfileName() : null;
      updateLiveDataRegistration(0, viewModelName);

      if (viewModelName != null) {
        // read ViewModel.profileName.getValue()
        viewModelNameGetValue = viewModelName.getValue();
      }
    }
    // Uses the same mask as the read, so the edit text is written on every pass that re-read the
    // value.
    if ((dirtyFlags & 0x7L) != 0) {

      TextViewBindingAdapter.setText(this.nameEditText, viewModelNameGetValue);
    }
  }
}
