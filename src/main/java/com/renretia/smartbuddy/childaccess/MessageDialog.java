/*
 * Shows a non-cancelable alert dialog whose title and message come from literal strings, string
 * resources or an error code, with optional bullet notes, custom button labels and a feedback
 * email button. A factory method packs its inputs into the fragment arguments, onCreate reads them
 * back, and onCreateDialog inflates the layout and picks which text, buttons and extras to show
 * from those fields plus whatever the public setters set. Button clicks go through onClick, which
 * always dismisses first and then reports to the optional listener. The neutral button also clears
 * the stored session and opens the login screen for certain error codes.
 */
package com.renretia.smartbuddy.childaccess;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.activity.LogInActivity;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.customview.BulletSpan;
import com.renretia.smartbuddy.model.ErrorCodes;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.utils.SessionStore;

import java.net.HttpURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys under which the factory methods store their inputs so that onCreate can read
     * them back.
     */
    private static final String ARG_TITLE = "com.nets.smartbuddy.args.ARG_TITLE";
    private static final String ARG_MESSAGE = "com.nets.smartbuddy.args.ARG_MESSAGE";
    private static final String ARG_TITLE_RES_ID = "com.nets.smartbuddy.args.ARG_TITLE_RES_ID";
    private static final String ARG_MESSAGE_RES_ID = "com.nets.smartbuddy.args.ARG_MESSAGE_RES_ID";
    private static final String ARG_ERROR_CODE = "com.nets.smartbuddy.args.ARG_ERROR_CODE";

    private String title;
    private String message;
    /**
     * Zero means no string resource was given, because Bundle.getInt returns 0 for a missing key.
     */
    private int titleResId = 0;
    private int messageResId = 0;

    /**
     * Holds a color resource id rather than a color value. Any value above zero switches on the
     * colored-message, bold-title and "close" button style.
     */
    private int textColor = 0;
    private int errorCode;
    /**
     * Used only as a flag: anything above zero replaces the message with the bullet list of notes.
     */
    private int showNotes = 0;

    /**
     * These settings are not saved in the arguments. They take effect only if set before
     * onCreateDialog runs.
     */
    private boolean customButtons = false;
    private String negativeText;
    private String positiveText;

    private DialogActionListener listener;
    private View contentView;

    /**
     * Each factory fills only the keys it takes. The remaining keys read back as null or 0 in
     * onCreate, which leaves those sources unused.
     */
    public static MessageDialog newInstance(String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageDialog newInstance(int errorCode, int title, int message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putInt(ARG_MESSAGE_RES_ID, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageDialog newInstance(int title, int message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putInt(ARG_MESSAGE_RES_ID, message);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageDialog newInstance(int errorCode, String title, String message) {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each note, plus the blank-line separator after every note except the last, gets one bullet
     * span. For example, notes "A" and "B" give "A\n\nB" with spans 0–3 and 3–4.
     */
    private void populateNotes(TextView txtMessage) {
        String[] notes = getResources().getStringArray(R.array.important_notes);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int spanStart;
        int spanEnd;
        int widthBullet;
        int widthGap;
        String note;
        for (int i = 0; i < notes.length; i++) {
            note = notes[i];
            spanStart = builder.length();

            builder.append(note);

            if (i < notes.length - 1) {
                builder.append("\n\n");
            }

            spanEnd = builder.length();

            // The bullet and gap widths are dimension resources converted to whole pixels.
            widthBullet = getResources().getDimensionPixelSize(R.dimen.d3);
            widthGap = getResources().getDimensionPixelSize(R.dimen.d10);

            builder.setSpan(
                    new BulletSpan(widthBullet, widthGap),
                    spanStart,
                    spanEnd,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }
        txtMessage.setText(builder);
        txtMessage.setGravity(Gravity.START);

        // The scroll view's layout params are cast to LinearLayout.LayoutParams below, so its
        // parent in the layout must be a LinearLayout.
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.text_scroll_view);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display;
        // Android R and later reads the display from the activity; older versions use the window
        // manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getActivity().getDisplay();
        } else {
            WindowManager windowManager = getActivity().getWindowManager();
            display = windowManager.getDefaultDisplay();
        }
        // If no display is found, the metrics stay at zero, and the height below reduces to the
        // d15 offset alone.
        if (display != null) {
            display.getRealMetrics(displayMetrics);
        }
        int heightPx = displayMetrics.heightPixels;
        int defaultPx = getResources().getDimensionPixelOffset(R.dimen.d15);
        // Sizes the notes area to two fifths of the real screen height plus a margin. For example,
        // a 2000 px screen gives 800 px plus the d15 offset.
        int height = (heightPx * 2 / 5) + defaultPx;

        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).height = height;
        scrollView.setLayoutParams(layoutParams);
        scrollView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys that were not supplied read as null strings and zero ints.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            message = getArguments().getString(ARG_MESSAGE);
            titleResId = getArguments().getInt(ARG_TITLE_RES_ID);
            messageResId = getArguments().getInt(ARG_MESSAGE_RES_ID);
            errorCode = getArguments().getInt(ARG_ERROR_CODE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog;

        contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_message_dialog, null);

        TextView txtTitle = (TextView) contentView.findViewById(R.id.txt_title);
        TextView txtMessage = (TextView) contentView.findViewById(R.id.txt_message);
        Button btnNo = (Button) contentView.findViewById(R.id.btn_negative);
        Button btnOk = (Button) contentView.findViewById(R.id.btn_neutral);
        Button btnYes = (Button) contentView.findViewById(R.id.btn_positive);

        // A non-empty title string takes priority over the title resource id.
        if (!TextUtils.isEmpty(title)) {
            txtTitle.setText(title);
        } else if (titleResId > 0) {
            txtTitle.setText(titleResId);
        }

        boolean toggle = false;
        // When an error code is set, ErrorCodes maps it to a string resource name, and
        // getIdentifier resolves that name. getIdentifier returns 0 if no such string exists, so
        // the message then falls back to the literal message. This overwrites messageResId and
        // ignores any passed-in resource id.
        if (errorCode > 0) {
            String str = ErrorCodes.getInstance().getErrorMessage(errorCode);
            toggle = ErrorCodes.getInstance().isEmailEnabled(errorCode);

            messageResId = getResources().getIdentifier(str, "string", getActivity().getPackageName());
            if (messageResId > 0) {
                txtMessage.setText(messageResId);
            } else {
                txtMessage.setText(message);
            }
        } else {
            // Without an error code, a non-empty literal message wins over the message resource.
            if (!TextUtils.isEmpty(message)) {
                txtMessage.setText(message);
            } else {
                if (messageResId > 0) {
                    txtMessage.setText(messageResId);
                }
            }
        }
        boolean furtherAssistance = false;
        // Only codes 6016 and 6011 swap the suggestion text for the further-assistance text, and
        // only when feedback is shown at all.
        if (6016 == errorCode || 6011 == errorCode) {
            furtherAssistance = true;
        }

        configureFeedback(toggle, contentView, furtherAssistance);

        // Two-choice mode hides the neutral button but keeps it INVISIBLE rather than GONE, so it
        // still takes weighted space between the two shown buttons.
        if (customButtons) {
            btnNo.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.INVISIBLE);
            btnYes.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams) btnOk.getLayoutParams();
            ly.weight = 1f;

            if (!TextUtils.isEmpty(negativeText)) {
                btnNo.setText(negativeText);
            }
            if (!TextUtils.isEmpty(positiveText)) {
                btnYes.setText(positiveText);
            }
        }

        // Setting a text color also bolds the title and relabels the neutral button.
        if (textColor > 0) {
            txtMessage.setTextColor(ContextCompat.getColor(getActivity(), textColor));
            txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
            btnOk.setText(R.string.close);
        }

        // Runs after the message has been set, so the notes replace any message text.
        if (showNotes > 0) {
            populateNotes(txtMessage);
        }

        // The back key and outside touches cannot close the dialog, so only the buttons dismiss
        // it.
        setCancelable(false);
        btnNo.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnYes.setOnClickListener(this);

        alertDialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .create();
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return alertDialog;
    }

    /**
     * Runs before the custom-button setup. The toggle can be true only when an error code was
     * looked up in ErrorCodes.
     */
    private void configureFeedback(boolean toggle, View view, boolean furtherAssistance) {
        TextView txtSuggestion = (TextView) view.findViewById(R.id.txt_suggestion);
        Button btnSubmitFeedback = (Button) view.findViewById(R.id.btn_submit_feedback);

        if (toggle) {
            // In single-button mode, the neutral button gets a fixed width and wrap-content height
            // so that it sits beside the feedback button.
            if (!customButtons) {
                Button btnOk = (Button) view.findViewById(R.id.btn_neutral);
                btnOk.setLayoutParams(new LinearLayout.LayoutParams(getActivity().getResources().getDimensionPixelOffset(R.dimen.splash_logo_width), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            txtSuggestion.setVisibility(View.VISIBLE);
            if (furtherAssistance) {
                txtSuggestion.setText(R.string.further_assistance);
            }
            btnSubmitFeedback.setVisibility(View.VISIBLE);
            btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first; the email intent is then built and launched
                    // from the same click.
                    dismiss();
                    try {
                        String klass = "";
                        String accHolder = getString(R.string.parent);

                        // The username and account label are filled only when the host is
                        // MainActivity and the fragment under the child manager tag is a
                        // ChildHubFragment with a loaded profile. Otherwise the username stays
                        // empty and the label stays "parent".
                        if (getActivity() != null && getActivity() instanceof MainActivity) {
                            FragmentManager fm = getActivity().getFragmentManager();
                            Fragment f = fm.findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
                            if (f instanceof ChildHubFragment) {
                                ChildHubFragment fragment = (ChildHubFragment) f;
                                UserProfile profile = fragment.getUserProfile();
                                if (profile != null) {
                                    klass = profile.getUsername();
                                    // An account type above zero marks the user as a child.
                                    if (profile.getAccountType() > 0) {
                                        accHolder = getString(R.string.child);
                                    }
                                }
                            }
                        }
                        // Builds the email body as HTML with the username, device make, model, OS
                        // release and this dialog's error code.
                        String resultStr = "<html>\n<body>\n<p>Describe your issue  and attach a screenshot of the error message (if any) :</p>\n<br><br><br>\nApp Version: 3.12.0<br>\nBuild Number: 3120227" +
                                "<br>\nUsername (" + accHolder + "): " + klass +
                                "<br>\nDevice Name: " + android.os.Build.MANUFACTURER +
                                "<br>\nDevice Model: " + android.os.Build.MODEL +
                                "<br>\nDevice OS: Android " + android.os.Build.VERSION.RELEASE +
                                "<br>\nError code: " + errorCode +
                                "<br><br>\n<p>Need help? Refer to the Smart Buddy User Guide.<br>\nLink : <a href='https://help.example/user-guide'>https://help.example/user-guide</a>\n</p>\n</body>\n</html>";

                        String subject = getString(R.string.email_subject);
                        // The username is added to the subject only when one was found, for
                        // example "<subject> from <username>".
                        if (klass != null && !klass.isEmpty()) {
                            subject = String.format("%s from %s", subject, klass);
                        }
                        // A mailto: URI with ACTION_VIEW limits the chooser to apps that handle
                        // mail links. The recipient, subject, and plain and HTML bodies travel as
                        // extras.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String uriText = "mailto:";
                        Uri data = Uri.parse(uriText);

                        intent.setData(data);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_feedback)});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(resultStr));
                        intent.putExtra(Intent.EXTRA_HTML_TEXT, resultStr);

                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MessageDialog dialog = MessageDialog.newInstance(getString(R.string.error), getString(R.string.email_app));
                        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
                    }
                }
            });
        } else {
            txtSuggestion.setVisibility(View.GONE);
            btnSubmitFeedback.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button dismisses the dialog before calling the listener, so listener callbacks run
        // after the dismissal has been requested.
        switch (v.getId()) {
            case R.id.btn_negative:
                dismiss();
                if (listener != null) {
                    listener.onNegative(this);
                }
                break;
            case R.id.btn_neutral:
                dismiss();
                if (listener != null) {
                    listener.onNeutral(this);
                }

                // Session errors outside the login screen clear the stored session and return to login
                if (errorCode == HttpURLConnection.HTTP_FORBIDDEN || (errorCode == 8888 && !(getActivity() instanceof LogInActivity))) {
                    // The stored token, unread count, last-update time and profile are reset, and
                    // the launcher badge is set to zero. Only then does the login activity start.
                    // The current activity is finished so that it is removed from the back stack.
                    SessionStore.getInstance(getActivity()).setAuthToken("");
                    SessionStore.getInstance(getActivity()).setUnreadCount(0);
                    SessionStore.getInstance(getActivity()).setLastUpdated(0L);
                    SessionStore.getInstance(getActivity()).setUserProfile(null);
                    ShortcutBadger.applyCount(getActivity(), 0);

                    Intent intent = new Intent(getActivity(), LogInActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            case R.id.btn_positive:
                dismiss();
                if (listener != null) {
                    listener.onPositive(this);
                }
                break;
        }
    }

    /**
     * Optional. Without a listener, buttons only dismiss, apart from the neutral session handling.
     */
    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setShowNotes(int showNotes) {
        this.showNotes = showNotes;
    }

    /**
     * Switches the dialog to two-button mode. Null or empty labels keep the layout's default
     * texts.
     */
    public void setButtonLabels(String negative, String positive) {
        customButtons = true;
        negativeText = negative;
        positiveText = positive;
    }

    /**
     * Each callback receives the dialog that was clicked, so one listener can serve several
     * dialogs.
     */
    public interface DialogActionListener {
        void onNegative(DialogFragment dialog);

        void onPositive(DialogFragment dialog);

        void onNeutral(DialogFragment dialog);
    }
}
