/*
 * Activity with no title bar that turns its launching intent into a custom toast at the top of the
 * screen, showing the sender's name and stored profile image from AppDatabase along with the "msg"
 * extra. The work is posted to a main-looper Handler as an empty message, so it runs after
 * onCreate returns rather than inside it.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

public class WakePopup extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message input) {
                // Both values come from the launching intent. msg is shown exactly as given.
                String userCallNumber = WakePopup.this.getIntent().getStringExtra("userCallNumber");
                String msg = WakePopup.this.getIntent().getStringExtra("msg");
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_chat_toast, (ViewGroup) findViewById(R.id.chat_container));

                // The database is initialized with the application context when no instance exists
                // yet, because the lookups below need one.
                if (AppDatabase.getInstance() == null) {
                    AppDatabase.init(getApplicationContext());
                }
                byte[] img = AppDatabase.getInstance().getProfileImg(userCallNumber);
                // Without stored image bytes, the layout's own image for chat_user_img is kept.
                if (img != null) {

                    RadiusImageView big_profile = (RadiusImageView) layout.findViewById(R.id.chat_user_img);
                    Bitmap profileBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), profileBitmap);
                    big_profile.setImageDrawable(bitmapDrawable);
                }

                TextView tmpUserName = (TextView) layout.findViewById(R.id.chat_name);
                // The getUser result is dereferenced directly, so the call number must belong to a
                // stored user.
                tmpUserName.setText(AppDatabase.getInstance().getUser(userCallNumber).getUserName());

                TextView tmpUserMsg = (TextView) layout.findViewById(R.id.chat_msg);
                tmpUserMsg.setText(msg);

                // Built on the application context and shown briefly at the top with zero offsets,
                // using the inflated layout as its view.
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);

                toast.show();
                DebugLog.trace();
                // Returning false lets Handler.dispatchMessage go on to the Handler's own
                // handleMessage, which does nothing for a plain Handler.
                return false;
            }
        }).sendEmptyMessage(0);


    }
}
