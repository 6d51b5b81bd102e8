/*
 * Asks for a new name for one file and renames it in place. newInstance stores the path in the
 * fragment arguments. onCreateDialog splits the name at its last dot and prefills the field with
 * the part before it. OK passes the typed text and the original extension to rename. On success it
 * sets an empty "rename" result on the parent fragment manager, which the listing screen listens
 * for to refresh; otherwise it shows a toast.
 */
package com.elrefen.video_downloader_snaptu_be;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

public class RenameDialogFragment extends DialogFragment {

    public static RenameDialogFragment newInstance(String path) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle args = new Bundle();
        // Keeping the path in the arguments rather than a field lets a recreated fragment rebuild
        // the same dialog.
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        File file = new File(requireArguments().getString("path"));
        // For "clip.mp4" the index is 4, giving extension ".mp4" and prefilled text "clip"; a name
        // without a dot gets an empty extension and the whole name is prefilled.
        int extensionIndex = file.getName().lastIndexOf(".");
        String extension = extensionIndex >= 0 ? file.getName().substring(extensionIndex) : "";
        EditText nameView = new EditText(requireContext());
        nameView.setText(file.getName().substring(0, file.getName().length() - extension.length()));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rename)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> rename(file, nameView.getText().toString(), extension))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    // renames the file in its folder, keeping its extension, unless another file has that name
    private void rename(File file, String name, String extension) {
        // Built before the empty check, so "" with ".mp4" would name a file called just ".mp4" if
        // it were not rejected first.
        File renamed = new File(file.getParentFile(), name + extension);
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.empty_name, Toast.LENGTH_SHORT).show();
        } else if ((renamed.equals(file) || !renamed.exists()) && file.renameTo(renamed)) {
            getParentFragmentManager().setFragmentResult("rename", new Bundle());
        } else {
            Toast.makeText(requireContext(), R.string.rename_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
