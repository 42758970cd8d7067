/*
 * Stand-in for the com.android.king.fileselector file picker library, which is not served: the
 * Builder the app calls, whose Intent opens FilePickerActivity on the given folder.
 */
package com.android.king.fileselector;

import android.app.Activity;
import android.content.Intent;

public class FileSelector {

    public static class Builder {
        private final Activity activity;
        private String fileRoot;
        private boolean isMultiple;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setFileRoot(String fileRoot) {
            this.fileRoot = fileRoot;
            return this;
        }

        public Builder setIsMultiple(boolean isMultiple) {
            this.isMultiple = isMultiple;
            return this;
        }

        public Intent getIntent() {
            return new Intent(activity, FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_ROOT, fileRoot)
                    .putExtra(FilePickerActivity.EXTRA_MULTIPLE, isMultiple);
        }
    }
}
