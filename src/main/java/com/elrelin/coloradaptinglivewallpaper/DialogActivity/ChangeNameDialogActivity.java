/*
 * Runs a full-screen dialog in which the user edits their display name, with a live character
 * count and a clear button. onCreate sets up the input and hands clicks and editor actions to
 * helper listener classes. Those listeners call the static methods below, which take the activity
 * and work on its fields. submitName sends the name through ApiClient, and on success it updates
 * AppConfig.currentUser and the local database. It then sends message 200 to the main-thread
 * handler, which returns RESULT_OK and closes the dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class ChangeNameDialogActivity extends BaseDialogActivity {
    private final String defaultCountText = "0/20";
    EditText nameInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.dialog_activity_change_name);
        // Called after setContentView, this makes the dialog-styled window fill the whole screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        LinearLayout rootView = (LinearLayout) findViewById(R.id.layout_dialog_activity_change_name);
        rootView.setOnClickListener(new ChangeNameHideKeyboardClickListener(this));
        nameInput = (EditText) findViewById(R.id.edit_name);
        nameInput.setOnEditorActionListener(new ChangeNameEditorActionListener(this));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text as it was before the edit, so this checks the
                // old content.
                if (nameInput.getText().toString().length() != 0) {
                    clearTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {
                // Posting to the handler delays the update until the edit is complete and onCreate
                // has assigned countView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int length = nameInput.getText().length();
                        countView.setText(length + "/20");
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameInput.getText().toString().length() == 0) {
                    clearTextView.setVisibility(View.GONE);
                }
            }
        });

        // This must be assigned before the stored name is set, because afterTextChanged reads
        // clearTextView when that name is empty.
        clearTextView = (ImageView) findViewById(R.id.clear_text);
        nameInput.setText(AppConfig.currentUser.getUserName());
        countView = (TextView) findViewById(R.id.text_count_view);
        countView.setText(defaultCountText);
        clearTextView.setOnClickListener(new ChangeNameResetClickListener(this));
        findViewById(R.id.change_name_title_back).setOnClickListener(new ChangeNameCancelClickListener(this));
        findViewById(R.id.change_name_title_confirm).setOnClickListener(new ChangeNameConfirmClickListener(this));
    }

    // Message 200 is sent once the new name has been saved
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued count updates and any pending message 200 so they don't run against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
    final String tag = ChangeNameDialogActivity.class.getSimpleName();
    TextView countView;
    ImageView clearTextView;
    private InputMethodManager inputMethodManager;

    public final void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(clearTextView.getWindowToken(), 0);
    }

    public static void clearInput(ChangeNameDialogActivity activity) {
        activity.nameInput.setText("");
        // Clearing the text also fires the watcher, which posts the same "0/20" count afterwards.
        activity.countView.setText("0/20");
    }

    // Hides the keyboard when the IME "done" action is triggered
    public static boolean handleEditorAction(ChangeNameDialogActivity activity, int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.nameInput.getText();
            activity.hideKeyboard();
        }
        // Returning false leaves the default editor-action handling in place, even for the done action.
        return false;
    }

    // Sends the entered name to the server and stores it locally on success
    public static void submitName(final ChangeNameDialogActivity activity) {
        final String name = activity.nameInput.getText().toString();
        // A name made only of whitespace sends no request and gives no feedback. A name that
        // passes is sent untrimmed, so "  Bob " keeps its spaces.
        if (name.trim().length() > 0) {
            DebugLog.trace();
            RequestParams params = new RequestParams();
            params.put("userName", name);
            ApiClient.getInstance();
            ApiClient.updateUser(params, new ResponseHandler(activity) {
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String logTag = activity.tag;
                    DebugLog.trace();
                    // The local copy changes only after the server accepts the name, and the
                    // database row is looked up by AppConfig.userName.
                    AppConfig.currentUser.setUserName(name);
                    AppDatabase.getInstance().updateUser(AppConfig.userName, AppConfig.currentUser);
                    activity.handler.sendEmptyMessage(200);
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Failure is left to ResponseHandler, and since no message 200 is sent the
                    // dialog stays open for another try.
                    super.onFailure(statusCode, headers, responseBody, error);
                }
            });
        }
    }
}
