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

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setFileRoot(String fileRoot) {
            this.fileRoot = fileRoot;
            return this;
        }

        public Builder setIsMultiple(boolean isMultiple) {
            // The picker returns one file: the app asks for no more.
            return this;
        }

        public Intent getIntent() {
            return new Intent(activity, FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_ROOT, fileRoot);
        }
    }
}
