/*
 * A selectable image file with its path, size and creation time, which keeps the user's own check
 * choice apart from changes made by code.
 */
package com.ralrilin.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import java.util.Date;

class ImagesElement {
  interface CheckedStateListener {
    void onChanged(ImagesElement element, boolean isChecked);
  }

  final String path;
  final long size;
  final Date creationDate;

  private boolean isChecked;
  private boolean isCheckedByUser;

  private CheckedStateListener checkedStateListener;

  ImagesElement(String path, long size, long creationDate, boolean checked) {
    this.path = path;
    this.size = size;
    this.creationDate = new Date(creationDate);

    this.isChecked = checked;
    this.isCheckedByUser = checked;
  }

  void setOnCheckedChangeListener(CheckedStateListener listener) {
    checkedStateListener = listener;
  }

  void setChecked(boolean checked) {
    setChecked(checked, true);
  }

  /**
   * Code can never override a user's uncheck. Example: an element built checked and then unchecked
   * by the user gets changeCheckingState(true), which computes true && false, so it stays
   * unchecked.
   */
  void changeCheckingState(boolean checked) {
    checked = checked && isCheckedByUser;

    setChecked(checked, false);
  }

  boolean isChecked() {
    return isChecked;
  }

  /**
   * The listener fires only when the value actually changes.
   */
  private void setChecked(boolean checked, boolean isCheckedByUser) {
    if (isChecked == checked) {
      return;
    }

    isChecked = checked;
    this.isCheckedByUser = isCheckedByUser ? checked : this.isCheckedByUser;

    if (checkedStateListener != null) {
      checkedStateListener.onChanged(this, checked);
    }
  }
}
