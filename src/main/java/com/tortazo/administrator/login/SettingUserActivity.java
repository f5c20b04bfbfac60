/*
 * Edits the user's channel name and two privacy toggles, and opens separate screens for changing
 * the password or the head image. On start it fetches the current user info into the form. Saving
 * is two chained requests: the nickname is validated and posted first, and only a success reply
 * triggers saveData, which sends the toggles. Network callbacks run on OkHttp threads and switch
 * to the UI thread before touching views. Every failed connection offers a retry that repeats the
 * same step, and a full success returns to MainActivity.
 */
package com.tortazo.administrator.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUserActivity extends AppCompatActivity {
    private EditText eChangeName;
    private Switch swFocus;
    private Switch swFriend;
    private Button mChangePassword;
    private Button mChangeHead;
    private Button bSave;
    /**
     * Runs saveData's body one task at a time; it is shut down in onDestroy, after which further
     * submissions are rejected.
     */
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "SettingUserActivity";
    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user);
        // Requires the app's application class to be Account. It supplies both the shared client
        // and, in LoadUserSetting, the username.
        Account act = (Account) getApplicationContext();
        client = act.client;
        eChangeName = (EditText) findViewById(R.id.eChangeName);
        // Clears focus from the name field once the layout is inflated.
        eChangeName.clearFocus();
        swFocus = (Switch) findViewById(R.id.swFocus);
        swFriend = (Switch) findViewById(R.id.swFriend);
        // The load is asynchronous, so the name field and switches show layout defaults until the
        // reply fills them.
        LoadUserSetting();
        mChangePassword = (Button) findViewById(R.id.ChangePassword);
        // The password screen is started without finishing this one, so back from it lands here
        // again. The head button below works the same way.
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent change_password = new Intent();
                change_password.setClass(SettingUserActivity.this, ChangePasswordActivity.class);
                startActivity(change_password);
            }
        });
        mChangeHead = (Button) findViewById(R.id.ChangeHead);
        mChangeHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent change_head = new Intent();
                change_head.setClass(SettingUserActivity.this, ChangeHeadActivity.class);
                startActivity(change_head);
            }
        });
        bSave = (Button) findViewById(R.id.bSave);
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the nickname is read here. The switch states are read later, in saveData,
                // after the nickname update succeeds.
                String sNewNick = eChangeName.getText().toString();
                checkNick(sNewNick);
            }
        });


        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/wt034.ttf");
        mChangePassword.setTypeface(font);
        mChangeHead.setTypeface(font);
        eChangeName.setTypeface(font);
        bSave.setTypeface(font);
        swFocus.setTypeface(font);
        swFriend.setTypeface(font);
    }

    /**
     * Like the save path, back goes forward to a new MainActivity and closes this screen, after a
     * toast saying nothing was saved; it returns true so the default back action does not also
     * run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast tt = Toast.makeText(this, "未儲存", Toast.LENGTH_LONG);
            tt.setGravity(Gravity.CENTER,0,0);
            tt.show();
            Intent network_main = new Intent();
            network_main.setClass(SettingUserActivity.this,MainActivity.class);
            startActivity(network_main);
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued saveData tasks still finish, but a retry after this point cannot submit a new
        // one.
        service.shutdown();
    }

    /**
     * Asks the server for the current user's info and fills the nickname field and both switches
     * from the JSON reply.
     */
    private void LoadUserSetting(){
        Account act = (Account) getApplicationContext();
        final Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/user_info.php?target_username="+act.getUsername())
                .build();
        Call call =client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingUserActivity.this);
                        builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoadUserSetting();
                            }
                        }).setNegativeButton("結束", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully on the callback thread, so the UI Runnable only parses a
                // String.
                final String resStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, resStr+"TestInformation");
                        try {
                            JSONObject jInformation = new JSONObject(resStr);
                            // "title" fills the name field before the booleans are read, so a
                            // reply with a bad "swFocus" still shows the name and leaves both
                            // switches at their defaults.
                            eChangeName.setText(jInformation.getString("title"));
                            swFocus.setChecked(jInformation.getBoolean("swFocus"));
                            swFriend.setChecked(jInformation.getBoolean("swFriend"));
                            Log.d(TAG, resStr+"TestInformation2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            response.body().close();
                        }
                    }
                });
            }
        });

    }
    /**
     * Validates the nickname and posts it as the channel name; a success reply hands off to
     * saveData.
     */
    private void checkNick(String sNewNick) {
        View focusView = null;
        eChangeName.setError(null);
        // TextUtils.isEmpty is true only for null or zero length, so "" is rejected while " "
        // passes and is sent as is.
        if (TextUtils.isEmpty(sNewNick)) {
            eChangeName.setError("不可為空");
            focusView = eChangeName;
        }
        // A non-null focusView means validation failed. The field shows its error and takes focus,
        // and no request is made.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The nickname goes as a form-encoded POST field named channel_name, unlike saveData,
            // whose values travel in headers.
            RequestBody formBody = new FormBody.Builder()
                    .add("channel_name", sNewNick)
                    .build();
            final Request request = new Request.Builder()
                    .url("http://203.0.113.10/Live/api/update_setting.php")
                    .post(formBody)
                    .build();
            Call call =client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Dialogs must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingUserActivity.this);
                            builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry re-reads the field, so any edits made while the dialog
                                    // was up are sent rather than the original sNewNick.
                                    String sNewNick = eChangeName.getText().toString();
                                    checkNick(sNewNick);
                                }
                            }).setNegativeButton("結束", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Logged on the OkHttp thread before the UI hop, so the raw reply shows up
                    // even when parsing fails.
                    final String resStr = response.body().string();
                    Log.d(TAG, resStr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jResponse = new JSONObject(resStr);
                                // The nickname is committed on the server before saveData runs. If
                                // saveData then fails, the new name stays saved while the toggles
                                // do not.
                                if (jResponse.getString("success").equals("true")) {
                                    saveData();
                                } else {
                                    Toast tt = Toast.makeText(SettingUserActivity.this, "頻道名更改失敗", Toast.LENGTH_LONG);
                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                    tt.show();
                                    eChangeName.requestFocus();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast tt = Toast.makeText(SettingUserActivity.this, "連線失敗", Toast.LENGTH_LONG);
                                tt.setGravity(Gravity.CENTER, 0, 0);
                                tt.show();
                            }
                        }
                    });
                }
            });
        }
    }
    /**
     * Sends the two toggles once the nickname update has succeeded, then leaves for MainActivity
     * when the server reports success.
     */
    private void saveData(){
        service.submit(new Runnable() {
            @Override
            public void run() {
                // Read on the executor thread when the task runs, so they reflect the switches at
                // that moment.
                final boolean bFriend = swFriend.isChecked();
                final boolean bFocus = swFocus.isChecked();
                Log.d(TAG,"1swFriend" + bFriend + "\n"
                        + "2swFocus" + bFocus + "\n"
                        + "4eChangePresent");
                // No body, so this is a GET; each toggle is a header valued "true" or "false",
                // e.g. swFocus: true, swFriend: false.
                Request request = new Request.Builder()
                        .url("http://203.0.113.10/Live/api/user_action.php")
                        .header("swFocus", String.valueOf(bFocus))
                        .header("swFriend", String.valueOf(bFriend))
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, e.getMessage());
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingUserActivity.this);
                                builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveData();
                                    }
                                }).setNegativeButton("結束", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String resStr = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, resStr);
                                try {
                                    JSONObject jResponse = new JSONObject(resStr);
                                    // A JSON boolean true or the string "true" both pass, because
                                    // getString stringifies. Any other value keeps the user here
                                    // with a failure toast.
                                    if (!jResponse.getString("success").equals("true")) {
                                        Toast tt = Toast.makeText(SettingUserActivity.this, "更改失敗", Toast.LENGTH_LONG);
                                        tt.setGravity(Gravity.CENTER, 0, 0);
                                        tt.show();
                                        return;
                                    }
                                    Log.d(TAG, "y");
                                    Toast tt = Toast.makeText(SettingUserActivity.this, "更改成功", Toast.LENGTH_LONG);
                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                    tt.show();
                                    // A new MainActivity is started and this screen finishes, so
                                    // back does not return to the settings form.
                                    Intent network_main = new Intent();
                                    network_main.setClass(SettingUserActivity.this, MainActivity.class);
                                    startActivity(network_main);
                                    finish();
                                }catch (JSONException e) {
                                    Toast tt = Toast.makeText(SettingUserActivity.this, "連線失敗", Toast.LENGTH_LONG);
                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                    tt.show();
                                }

                            }
                        });
                    }
                });

            }
        });
    }

}
