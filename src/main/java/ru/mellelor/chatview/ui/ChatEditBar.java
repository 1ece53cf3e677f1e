/*
 * Holds FilePickerFragment, which runs a single pick-a-file round trip. create adds the fragment
 * to the activity without a view, onCreate launches the system picker, and onActivityResult passes
 * the chosen Uri or null to the provider and then removes the fragment. The provider lives only in
 * a field, so it has to be given through create, before the fragment is added.
 */
package ru.mellelor.chatview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The chat's input bar. Of it, only the file picker is used by the forms here.
 */
public class ChatEditBar {

    /**
     * A headless fragment that starts the system's pick-a-file activity and hands the chosen Uri
     * (null when cancelled) to its DataUriProvider, then removes itself.
     */
    public static class FilePickerFragment extends Fragment {

        private static final String TAG = "FilePickerFragment";
        /**
         * The request code lets onActivityResult ignore results that belong to other requests.
         */
        private static final int REQUEST_PICK_FILE = 1;

        private DataUriProvider dataUriProvider;

        public interface DataUriProvider {
            void provideFileUri(Uri data);
        }

        /**
         * context is the host FragmentActivity.
         */
        public static FilePickerFragment create(Context context, DataUriProvider dataUriProvider) {
            FilePickerFragment fragment = new FilePickerFragment();
            // Set before the transaction, so the provider is already in place when onCreate and
            // the result arrive.
            fragment.dataUriProvider = dataUriProvider;
            ((FragmentActivity) context).getSupportFragmentManager()
                    .beginTransaction()
                    .add(fragment, TAG)
                    .commit();
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The picker is launched only on a fresh creation. After a recreation
            // savedInstanceState is non-null, so the picker is not started a second time.
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_PICK_FILE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK_FILE) {
                return;
            }
            if (dataUriProvider != null) {
                dataUriProvider.provideFileUri(
                        resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            }
            // The fragment removes itself after each result, so every pick needs a new call to
            // create.
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
