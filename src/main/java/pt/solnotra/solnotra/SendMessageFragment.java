/*
 * Runs the compose-and-send screen and the single dialog that shows a send's progress and result.
 * Pressing send builds an intent for SendMessageIntentService with the active-account preference
 * key, the recipients and the text, puts the dialog in its busy state and starts the service;
 * results come back through a SendResultReceiver built with this fragment. The sending,
 * dialogVisible and resultCode flags, together with the update and not-supported flags, are saved
 * with instance state and read in onStart to rebuild whichever dialog was open. The package's
 * listener classes call back into the package-private fields and methods here, and the message
 * text is kept as a draft in default shared preferences.
 */
package pt.solnotra.solnotra;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import pt.smsptapp.R;
import pt.solnotra.solnotra.lib.AppOpsHelper;
import pt.solnotra.solnotra.recipient.Recipient;
import pt.solnotra.solnotra.recipient.RecipientsInput;

public class SendMessageFragment extends Fragment {

    /**
     * Set to true by sendMessage; onStart reads it together with resultCode to decide whether the
     * dialog is restored in its busy state or with a result.
     */
    boolean sending;
    /**
     * Whether the sending dialog should be on screen. It is cleared when a result swaps that
     * dialog for another one, and when onStart finds nothing to restore.
     */
    boolean dialogVisible;
    /**
     * Null while a send is pending or when there is nothing to show. showSendResult switches on
     * this value, so it must be set before that call.
     */
    ResultCode resultCode;
    /**
     * Registered on the activity in onCreate and unregistered in onDestroy; those two calls must
     * stay paired.
     */
    SendResultReceiver receiver;
    AlertDialog statisticsDialog;
    AlertDialog accountChooserDialog;
    /**
     * Built once in onCreateView and reused for both the busy state and the result; its inner
     * views are cached in titleView, progressBar, statusView and adImageView.
     */
    AlertDialog sendingDialog;
    /**
     * Shared by the optional update, forced update and not-supported dialogs; each show method
     * dismisses the previous one first, so at most one of them is open.
     */
    AlertDialog updateDialog;
    /**
     * Set by an APP_UPDATE_AVAILABLE result and cleared by UpdateLaterClickListener; onStart shows
     * the optional update dialog from it only while the sending dialog is closed.
     */
    boolean updateAvailable;
    /**
     * Set by an APP_NEEDS_UPDATE result and saved with instance state, so the forced update dialog
     * comes back after the fragment is recreated.
     */
    private boolean forceUpdate;
    AlertDialog rateDialog;
    /**
     * Raw list of Recipient objects changed through addRecipient and removeRecipient and put whole
     * into the send intent as a Serializable extra.
     */
    ArrayList recipients = new ArrayList();
    AlertDialog facebookErrorDialog;
    private boolean appNotSupported;
    String adUrl;

    /**
     * Created in onCreateView before its first loadAd call; loadAd uses it and cannot run before
     * then.
     */
    InterstitialAd interstitialAd;

    MenuItem statisticsItem;
    MenuItem accountsItem;

    EditText messageField;
    RecipientsInput phoneNumberView;
    TextView sentFromView;
    TextView remainingCharsView;

    ImageView adImageView;
    ProgressBar progressBar;
    TextView statusView;
    TextView titleView;



    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored; both methods must use the
     * same set of keys.
     */
    private static final String SENDING_MESSAGE_Q_KEY = "SENDING_MESSAGE_Q_KEY";
    private static final String SEND_MESSAGE_RESULT_CODE_KEY = "SEND_MESSAGE_RESULT_CODE_KEY";
    private static final String DIALOG_VISIBLE_Q_KEY = "DIALOG_VISIBLE_Q_KEY";
    private static final String SHOW_FORCE_UPDATE_KEY = "SHOW_FORCE_UPDATE_KEY";
    private static final String SHOW_UPDATE_AVAILABLE_KEY_KEY = "SHOW_UPDATE_AVAILABLE_KEY_KEY";
    private static final String SHOW_APP_NOT_SUPPORTED_KEY_KEY = "SHOW_APP_NOT_SUPPORTED_KEY_KEY";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        // The receiver is registered here rather than with the view, so it lives for the
        // fragment's whole life; it matches SendMessageIntentService.ACTION in the default
        // category.
        IntentFilter filter = new IntentFilter(SendMessageIntentService.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new SendResultReceiver(this);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both menu actions start background tasks and report the item as handled; any other item
        // goes to the superclass.
        if (id == R.id.actionStatistics) {
            new StatisticsDialogTask(this, getActivity().getApplicationContext()).execute();
            return true;
        }
        if (id == R.id.actionAccounts) {
            new AccountChooserTask(this).execute(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_send_message, menu);
        // Kept in fields where the tasks started below, which receive this fragment, can reach
        // them.
        statisticsItem = menu.findItem(R.id.actionStatistics);
        accountsItem = menu.findItem(R.id.actionAccounts);
        // The menu can be built while the fragment is detached, so the tasks, which need a
        // context, start only when an activity is present.
        if (getActivity() != null) {
            new RemainingSmsMenuTask(this).execute(getActivity().getApplicationContext());
            new AccountSubtitleTask(this).execute(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_message, container, false);
        AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest;
        // Both branches register the emulator as a test device. The non-release branch also adds
        // the first four entries of SolnoTraApplication.testDeviceIds, so that array needs at
        // least four elements; loadAd builds the same request for the interstitial.
        if (SolnoTraApplication.isRelease) {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(SolnoTraApplication.testDeviceIds[0])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[1])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[2])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[3])
                    .build();
        }
        // Prepare interstitial ad
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // The listener calls loadAd after each ad closes, so together with the call below the next
        // ad is fetched ahead of the next send.
        interstitialAd.setAdListener(new InterstitialAdListener(this));
        loadAd(); //Load a new ad for the next time the user clicks Send

        // Start loading banner ad in background.
        adView.loadAd(adRequest);

        phoneNumberView = (RecipientsInput) rootView.findViewById(R.id.textViewPhoneNumber);
        phoneNumberView.setSendMessageFragment(this);

        messageField = (EditText) rootView.findViewById(R.id.editTextMessage);

        // The touch listener keeps the parent from taking gestures on the message field, and the
        // focus listener saves the draft when the field loses focus.
        messageField.setOnTouchListener(new MessageTouchListener(this));

        messageField.setOnFocusChangeListener(new MessageFocusChangeListener(this));

        remainingCharsView = (TextView) rootView.findViewById(R.id.textViewRemainingChars);

        sentFromView = (TextView) rootView.findViewById(R.id.textViewSentFromAccount);

        ImageButton sendButton = (ImageButton) rootView.findViewById(R.id.buttonSendMessage);
        sendButton.setOnClickListener(new SendClickListener(this));

        messageField.addTextChangedListener(new MessageTextWatcher(this));

        // Initialize sending dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_send_message, null);
        builder.setView(view);
        // showSendingState disables this button while a send runs, and showSendResult enables it
        // again.
        builder.setPositiveButton(R.string.dialogPositiveButton, new CancelClickListener(this));

        // Back presses and touches outside do not close this dialog; it closes through its button
        // or the dismiss calls in showSendResult and onDestroy.
        builder.setCancelable(false);
        sendingDialog = builder.create();

        //Cache views
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarStatus);
        statusView = (TextView) view.findViewById(R.id.textViewStatus);
        adImageView = (ImageView) view.findViewById(R.id.imageViewAd);
        adImageView.setOnClickListener(new AdImageClickListener(this));


        sendingDialog.setOnCancelListener(new SendingDialogCancelListener(this));

        // From API level 19 onwards, allow the app op if it is not allowed yet
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (!AppOpsHelper.isAppOpAllowed(getActivity()))
                AppOpsHelper.setAppOpAllowed(getActivity(), true);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the six flags that onStart needs to redraw dialogs after recreation; resultCode
        // is stored as a Serializable and may be null.
        outState.putBoolean(SENDING_MESSAGE_Q_KEY, sending);
        outState.putBoolean(DIALOG_VISIBLE_Q_KEY, dialogVisible);
        outState.putSerializable(SEND_MESSAGE_RESULT_CODE_KEY, resultCode);
        outState.putBoolean(SHOW_FORCE_UPDATE_KEY, forceUpdate);
        outState.putBoolean(SHOW_UPDATE_AVAILABLE_KEY_KEY, updateAvailable);
        outState.putBoolean(SHOW_APP_NOT_SUPPORTED_KEY_KEY, appNotSupported);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With no saved bundle every flag starts cleared, so onStart restores no dialog and goes
        // straight to loading the draft.
        if (savedInstanceState == null) {
            sending = false;
            resultCode = null;
            dialogVisible = false;
            forceUpdate = false;
            updateAvailable = false;
            appNotSupported = false;
        } else {
            sending = savedInstanceState.getBoolean(SENDING_MESSAGE_Q_KEY);
            resultCode = (ResultCode) savedInstanceState.getSerializable(SEND_MESSAGE_RESULT_CODE_KEY);
            dialogVisible = savedInstanceState.getBoolean(DIALOG_VISIBLE_Q_KEY);
            forceUpdate = savedInstanceState.getBoolean(SHOW_FORCE_UPDATE_KEY);
            updateAvailable = savedInstanceState.getBoolean(SHOW_UPDATE_AVAILABLE_KEY_KEY);
            appNotSupported = savedInstanceState.getBoolean(SHOW_APP_NOT_SUPPORTED_KEY_KEY);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The blocking dialogs come first: not supported takes priority over forced update, and
        // the optional update appears only when neither applies and the sending dialog is not
        // open.
        if (appNotSupported)
            showAppNotSupportedDialog();
        else if (forceUpdate)
            showForceUpdateDialog();
        else if (!dialogVisible && updateAvailable)
            showUpdateDialog();

        // Show the sending dialog again if it was visible.
        if (dialogVisible) {
            // The ad banner task runs again for the restored dialog, as it does in sendMessage
            // when the dialog first opens.
            new AdBannerTask(this, getActivity().getApplicationContext()).execute();
            // There are two restorable cases. If sending is true and resultCode is null, the
            // service has not answered, so the busy state is redrawn. If sending is false and a
            // code is set, the result is redrawn and then shown. Any other mix falls through to
            // the reset below.
            if (sending && resultCode == null) {
                showSendingState();
                return;
            } else if (!sending && resultCode != null) {
                showSendResult();
                sendingDialog.show();
                return;
            }
        }
        // Reached only when no dialog is restored; clearing the flags here stops a stale
        // combination from reopening the dialog on a later start.
        sending = false;
        resultCode = null;
        dialogVisible = false;

        // loadDraft gives an empty string when no draft exists, and a whitespace-only draft is
        // ignored too, so in both cases the field keeps its current text.
        String draft = loadDraft();
        if (draft.trim().length() > 0)
            messageField.setText(draft);

        // The menu counters, the account subtitle and the contacts are refreshed on every start
        // that does not return early to restore a dialog.
        new RemainingSmsMenuTask(this).execute(getActivity().getApplicationContext());
        new AccountSubtitleTask(this).execute(getActivity().getApplicationContext());

        new ContactsLoadTask(this).execute(getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        //Save the draft to preferences.
        saveDraft(messageField.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate, then dismisses each dialog that was ever created
        // so that none outlives the fragment.
        getActivity().unregisterReceiver(receiver);
        if (sendingDialog != null)
            sendingDialog.dismiss();
        if (statisticsDialog != null)
            statisticsDialog.dismiss();
        if (updateDialog != null)
            updateDialog.dismiss();
        if (accountChooserDialog != null)
            accountChooserDialog.dismiss();
        if (facebookErrorDialog != null)
            facebookErrorDialog.dismiss();
        if (rateDialog != null)
            rateDialog.dismiss();
    }

    /**
     * There is no duplicate check here, and ArrayList.remove drops only the first equal element,
     * so a recipient added twice needs two removals.
     */
    public void addRecipient(Recipient recipient) {
        recipients.add(recipient);
    }

    public void removeRecipient(Recipient recipient) {
        recipients.remove(recipient);
    }

    /**
     * Returns the live list rather than a copy, so any change a caller makes goes into the next
     * send.
     */
    public ArrayList getRecipients() {
        return recipients;
    }

    /**
     * Called by SendClickListener after the draft is saved. The intent carries the key name of the
     * active-account preference, not that preference's value.
     */
    final void sendMessage() {
        new AdBannerTask(this, getActivity().getApplicationContext()).execute();

        Intent sendMessageIntent = new Intent(getActivity(), SendMessageIntentService.class);
        sendMessageIntent.putExtra("EMAIL_ACCOUNT_PREF_KEY_PARAM_IN_KEY",
                getString(R.string.prefSettingsChooseActiveAccountKey));

        sendMessageIntent.putExtra("RECIPIENTS_PHONE_CONTACT_PARAM_IN_KEY", recipients);
        sendMessageIntent.putExtra("MESSAGE_PARAM_IN_KEY", messageField.getText().toString());
        sendMessageIntent.putExtra("APP_NAME_PARAM_IN_KEY", getActivity().getString(R.string.app_name));

        // Show sending message dialog in UI
        showSendingState();

        // The flags are set before the service starts, so state saved from this point on describes
        // a pending send that onStart can restore.
        dialogVisible = true;
        resultCode = null;
        sending = true;

        getActivity().startService(sendMessageIntent);
    }

    /**
     * Used when a send starts and when onStart restores a pending send. It sets the busy texts,
     * shows the dialog and then sizes its window.
     */
    private void showSendingState() {
        titleView.setText(R.string.labelSendingMessage);
        statusView.setText(R.string.labelSupportedBy);
        statusView.setMovementMethod(LinkMovementMethod.getInstance());
        progressBar.setVisibility(View.VISIBLE);
        sendingDialog.show();
        // The width cap is 330 times the density; for example, at a density of 2.0 that is 660
        // pixels.
        Float density = this.getResources().getDisplayMetrics().density;
        //Force max width to 330dpi
        sendingDialog.getWindow().setLayout((int) (330 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        //Use the full screen when its height is at most 320
        int width;
        int height;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // API 13 and later report the display size through getSize; older versions use getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        } else {
            height = display.getHeight();
            width = display.getWidth();
        }
        // The sizes are in pixels, so on a display 320 or fewer pixels tall the dialog fills the
        // whole screen and the 330 dp width cap no longer applies.
        if (height <= 320) {
            sendingDialog.getWindow().setLayout(width, height);
        }
        // The button exists only once the dialog has been shown, and it stays disabled until
        // showSendResult enables it.
        sendingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Switching on a null resultCode would throw, so a code must be set first. Most codes fill in
     * the title and message for the shared dialog. The update, not-supported and Facebook codes
     * swap in their own dialog and clear dialogVisible and resultCode, while APP_UPDATE_AVAILABLE
     * only sets a flag and returns.
     */
    final void showSendResult() {
        boolean success;
        String title = "";
        String message;
        switch (resultCode) {
            case INVALID_PHONE_NUMBER:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelInvalidPhoneNumber);
                break;
            case APP_NEEDS_UPDATE:
                // forceUpdate is saved with instance state, so the forced update dialog also
                // returns after the fragment is recreated.
                forceUpdate = true;
                showForceUpdateDialog();
                sendingDialog.dismiss();
                dialogVisible = false;
                resultCode = null;
                return;
            case INVALID_MESSAGE:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelInvalidMessage);
                break;
            case EMPTY_LOGIN:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelEmptyLogin);
                break;
            case SUCCESSFUL:
                success = true;
                title = getString(R.string.labelSendingMessageOk);
                message = getString(R.string.labelSupportedBy);
                break;
            case NETWORK_UNAVAILABLE:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelNetworkUnavailable);
                break;
            case LOGIN_ERROR:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelLoginError);
                break;
            case NO_SMS_AVAILABLE:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelNoSMSAvailable);
                break;
            case INVALID_FACEBOOK_TOKEN:
                showFacebookError();
                sendingDialog.dismiss();
                dialogVisible = false;
                resultCode = null;
                return;
            case APP_UPDATE_AVAILABLE:
                // Nothing changes on screen now; a later onStart shows the update dialog from this
                // flag once the sending dialog is closed.
                updateAvailable = true;
                return;
            case APP_NOT_SUPPORTED:
                appNotSupported = true;
                showAppNotSupportedDialog();
                sendingDialog.dismiss();
                dialogVisible = false;
                resultCode = null;
                return;
            case GENERAL_ERROR:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(R.string.labelGeneralErrorSendMessage);
                break;
            default:
                success = false;
                title = getString(R.string.labelSendingMessageError);
                message = getString(-1);
                break;
        }
        // On success the bold accent span covers characters 21 to 27 of labelSendingMessageOk, so
        // that text must be at least 28 characters long. Failure titles stay plain, and their
        // message is drawn in red_test instead.
        Spannable titleSpan = new SpannableString(title);
        if (success) {
            titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 21, 28, 0);
            titleSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.theme_color_secondary)), 21, 28, 0);
            statusView.setText(R.string.labelSupportedBy);
        } else {
            Spannable messageSpan = new SpannableString(message);
            messageSpan.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.red_test)),
                    0, message.length(), 0);
            statusView.setText(messageSpan);
        }
        progressBar.setVisibility(View.INVISIBLE);
        titleView.setText(titleSpan);
        // On restore, onStart calls this method before sendingDialog.show(), when getButton still
        // returns null, so the null check skips the enable and the button keeps the builder's
        // default enabled state.
        Button positiveButton = sendingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null)
            positiveButton.setEnabled(true);
    }


    /**
     * Any earlier Facebook error dialog is dismissed first, so at most one is open; the positive
     * button leads to the Facebook login screen.
     */
    private void showFacebookError() {
        if (facebookErrorDialog != null)
            facebookErrorDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialogInvalidFacebook)
                .setPositiveButton(R.string.dialogFacebookAuthenticate, new FacebookLoginClickListener(this))
                .setNegativeButton(R.string.dialogNegativeButton, new DismissClickListener(this))
                .setCancelable(false);
        facebookErrorDialog = builder.show();
    }

    final void showUpdateDialog() {
        if (updateDialog != null)
            updateDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialogWarningNewVersion)
                .setPositiveButton(R.string.dialogUpdateButton, new UpdateClickListener(this))
                .setNegativeButton(R.string.dialogUpdateLateButton, new UpdateLaterClickListener(this));
        updateDialog = builder.show();
        updateDialog.setCancelable(false);
    }

    private void showForceUpdateDialog() {
        if (updateDialog != null)
            updateDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialogForceUpdate)
                .setPositiveButton(R.string.dialogUpdateButton, new ForceUpdateClickListener(this))
                .setNegativeButton(R.string.dialogUpdateExitButton, new ForceUpdateExitClickListener(this));
        updateDialog = builder.show();
        updateDialog.setCancelable(false);
    }

    /**
     * Only a negative button is offered and the dialog cannot be cancelled, so the only way out is
     * exiting the app.
     */
    private void showAppNotSupportedDialog() {
        if (updateDialog != null)
            updateDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialogAppNotSupported)
                .setNegativeButton(R.string.dialogUpdateExitButton, new NotSupportedExitClickListener(this));
        updateDialog = builder.show();
        updateDialog.setCancelable(false);
    }

    /**
     * The number is formatted into dialogRateMessage. The negative and positive buttons set the
     * already-rated flag, and the neutral button stores today's date instead.
     */
    void showRateDialog(int number) {
        if (rateDialog != null)
            rateDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialogRateTitle)
                .setMessage(getActivity().getString(R.string.dialogRateMessage, number))
                .setNegativeButton(R.string.dialogRateNegativeButton, new RateNeverClickListener(this))
                .setNeutralButton(R.string.dialogRateNeutralButton, new RateLaterClickListener(this))
                .setPositiveButton(R.string.dialogRatePositiveButton, new RateClickListener(this));
        rateDialog = builder.show();
        rateDialog.setCancelable(false);
    }

    /**
     * Overwrites the single stored draft. This runs on focus loss, on pause and on send, and
     * apply() keeps each write off the calling thread.
     */
    void saveDraft(String message) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getString(R.string.prefDraftMessage), message);
        editor.apply();
    }

    private String loadDraft() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns an empty string when no draft has been saved, so onStart's trim check never sees
        // null.
        return settings.getString(getString(R.string.prefDraftMessage), "");
    }

    /**
     * Builds the same test-device request as the banner in onCreateView and asks the interstitial
     * to load it. It is called on view creation, after an ad closes, and from the send button when
     * no ad is loaded.
     */
    final void loadAd() {
        AdRequest interstitialRequest;
        if (SolnoTraApplication.isRelease) {
            interstitialRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
        } else {
            interstitialRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(SolnoTraApplication.testDeviceIds[0])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[1])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[2])
                    .addTestDevice(SolnoTraApplication.testDeviceIds[3])
                    .build();
        }
        // Load ad request
        interstitialAd.loadAd(interstitialRequest);
    }
}
