package com.obtarel.raqeb.hardware_ui;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.Popup;
import com.obtarel.raqeb.hardware.utils.Popup_;

/**
 * A device setup tab that shows one Popup at a time: results, errors and help texts.
 */
public abstract class PopupFragment extends Fragment {

    private Dialog dialog;

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    void showHelpPopup(int textRes) {
        showPopup(getString(R.string.hw_help_title), getString(textRes), R.drawable.hw_status_info,
                getString(R.string.hw_more_help), null);
    }

    /**
     * Replaces any open popup; without a listener the left button closes it and the right one (if
     * labelled) also opens the help pages.
     */
    void showPopup(String headline, String message, int imageRes, String rightLabel, Popup.PopupListener listener) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Popup popup = Popup_.build(getActivity());
        popup.setContent(headline, message, imageRes, getString(android.R.string.ok), rightLabel,
                listener != null ? listener : new Popup.PopupListener() {
                    @Override
                    public void onPopupLeftButtonClick() {
                        closeDialog();
                    }

                    @Override
                    public void onPopupRightButtonClick() {
                        closeDialog();
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showHelp();
                        }
                    }
                });
        dialog = popup.showDialog();
    }
}
