/*
 * Hosts CreateModeNameFragment inside a FragmentHostActivity; launch builds the intent with that
 * fragment class and a back-stack flag.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.ui.fragment.FragmentHostActivity;

public class CreateNewModeActivity extends FragmentHostActivity {

    public static void launch(Fragment fragment, Context context, int requestCode) {
        Intent intent = new Intent(context, CreateNewModeActivity.class);
        intent.putExtra("extra_fragment", CreateModeNameFragment.class);
        intent.putExtra("add_to_back_stack", true);
        // Starting from the fragment sends the result back to that fragment's onActivityResult,
        // tagged with requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }
}
