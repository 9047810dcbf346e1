/*
 * Binds the views of the fragment_create_file_system_dialog layout, rooted in a ConstraintLayout,
 * to typed final fields: two MixButton views, two edit texts, two guidelines, two spinners and a
 * title text view. inflate turns the layout resource into a view tree and passes its root to bind.
 * bind looks up each of the nine views by id in a fixed order and either builds the binding or
 * throws on the first one it cannot find.
 */
package com.torbera.commons.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torbera.commons.R;
import com.torbera.commons.MixButton;

public final class FragmentCreateFileSystemDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MixButton btnCancel;

  @NonNull
  public final MixButton btnOK;

  @NonNull
  public final EditText etFileName;

  @NonNull
  public final EditText etFileSize;

  /**
   * Guidelines are kept as fields like any other view with an id, and bind requires them just as
   * strictly.
   */
  @NonNull
  public final Guideline glEnd;

  @NonNull
  public final Guideline glStart;

  @NonNull
  public final Spinner spinnerFileSystemType;

  @NonNull
  public final Spinner spinnerSizeType;

  @NonNull
  public final TextView tvTitle;

  private FragmentCreateFileSystemDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MixButton btnCancel, @NonNull MixButton btnOK, @NonNull EditText etFileName,
      @NonNull EditText etFileSize, @NonNull Guideline glEnd, @NonNull Guideline glStart,
      @NonNull Spinner spinnerFileSystemType, @NonNull Spinner spinnerSizeType,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOK = btnOK;
    this.etFileName = etFileName;
    this.etFileSize = etFileSize;
    this.glEnd = glEnd;
    this.glStart = glStart;
    this.spinnerFileSystemType = spinnerFileSystemType;
    this.spinnerSizeType = spinnerSizeType;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateFileSystemDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateFileSystemDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, which is
    // what bind needs. Attaching happens afterwards by hand and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_create_file_system_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateFileSystemDialogBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // Custom view types are found by the same id lookup. A view with this id but another type
      // would fail at the assignment with a ClassCastException.
      MixButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOK;
      MixButton btnOK = ViewBindings.findChildViewById(rootView, id);
      if (btnOK == null) {
        break missingId;
      }

      id = R.id.etFileName;
      EditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.etFileSize;
      EditText etFileSize = ViewBindings.findChildViewById(rootView, id);
      if (etFileSize == null) {
        break missingId;
      }

      id = R.id.gl_end;
      Guideline glEnd = ViewBindings.findChildViewById(rootView, id);
      if (glEnd == null) {
        break missingId;
      }

      id = R.id.gl_start;
      Guideline glStart = ViewBindings.findChildViewById(rootView, id);
      if (glStart == null) {
        break missingId;
      }

      id = R.id.spinnerFileSystemType;
      Spinner spinnerFileSystemType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFileSystemType == null) {
        break missingId;
      }

      id = R.id.spinnerSizeType;
      Spinner spinnerSizeType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSizeType == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all nine views were found. The cast requires the root to be a
      // ConstraintLayout.
      return new FragmentCreateFileSystemDialogBinding((ConstraintLayout) rootView, btnCancel, btnOK,
          etFileName, etFileSize, glEnd, glStart, spinnerFileSystemType, spinnerSizeType, tvTitle);
    }
    // id still holds the id of the view whose lookup failed, and getResourceName turns it into its
    // full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
