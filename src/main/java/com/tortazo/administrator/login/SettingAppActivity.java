/*
 * Loads five notification toggles from the server into switches, lets the user change them, and
 * saves them back. The shared OkHttpClient comes from the Account application object, and every
 * request is enqueued asynchronously. Each OkHttp callback reads the body on its own thread and
 * then hops to the UI thread through runOnUiThread, because switches, toasts and dialogs may only
 * be touched there. A failed connection shows a retry dialog that calls the same method again. A
 * successful save, or the back key, returns to MainActivity and finishes this screen.
 */
package com.tortazo.administrator.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAppActivity extends AppCompatActivity {
    final String TAG = "SettingAppActivity";
    /**
     * Borrowed from Account in onCreate, so this screen shares that client's connection pool and
     * configuration rather than building its own.
     */
    OkHttpClient client;
    /**
     * The single worker thread runs saveApp's body, so submitted saves run one at a time in
     * submission order; it is shut down in onDestroy.
     */
    final ExecutorService service = Executors.newSingleThreadExecutor();
    Switch swFriend_Notifications;
    Switch swFocus_Notifications;
    Switch swMessages_Notifications;
    Switch swHot_Notifications;
    Switch swInvite_Notifications;
    TextView tvTestNotification;
    Button bSaveApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app);
        // The cast holds only while the manifest's application class is Account; otherwise it
        // throws ClassCastException before any view is bound.
        Account act = (Account) getApplicationContext();
        client = act.client;
        swFriend_Notifications = (Switch) findViewById(R.id.swFriend_Notifications);
        swFocus_Notifications = (Switch) findViewById(R.id.swFocus_Notifications);
        swMessages_Notifications = (Switch) findViewById(R.id.swMessages_Notifications);
        swHot_Notifications = (Switch) findViewById(R.id.swHot_Notifications);
        swInvite_Notifications = (Switch) findViewById(R.id.swInvite_Notifications);
        tvTestNotification = (TextView) findViewById(R.id.tv111111);
        bSaveApp = (Button) findViewById(R.id.bSaveApp);
        // The call returns at once because the request is enqueued. The switches keep their layout
        // defaults until the response arrives, so a save pressed before then sends those defaults.
        LoadAppSetting();
        bSaveApp = (Button) findViewById(R.id.bSaveApp);
        bSaveApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveApp();
            }
        });

        // The font file must exist under the APK's assets/fonts folder. It is applied after the
        // network load has started, which is harmless because only text rendering changes.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/wt034.ttf");
        swFriend_Notifications.setTypeface(font);
        swFocus_Notifications.setTypeface(font);
        swMessages_Notifications.setTypeface(font);
        swHot_Notifications.setTypeface(font);
        swInvite_Notifications.setTypeface(font);
        bSaveApp.setTypeface(font);
        tvTestNotification.setTypeface(font);
    }
    /**
     * Takes a single View, the signature a layout onClick attribute needs, and passes this
     * activity as the context to Notifications.showNotification.
     */
    public void Noooo(View view) {
        Notifications.showNotification(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never pops to the previous activity. It warns that nothing was saved, starts a
        // fresh MainActivity and finishes this one, whatever the switches hold.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast tt = Toast.makeText(this, "未儲存", Toast.LENGTH_LONG);
            tt.setGravity(Gravity.CENTER,0,0);
            tt.show();
            Intent network_main = new Intent();
            network_main.setClass(SettingAppActivity.this,MainActivity.class);
            startActivity(network_main);
            finish();
        }
        // Returns true for back so the system does not also run its default back handling. Every
        // other key goes to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new submissions but lets an already queued save finish. A retry dialog
        // that calls saveApp after this would have its submit rejected by the executor.
        service.shutdown();
    }

    /**
     * Fetches the stored toggles with a plain GET and copies five boolean fields of the JSON reply
     * onto the matching switches.
     */
    private void LoadAppSetting(){
        final Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/login.php")
                .build();
        Call call =client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingAppActivity.this);
                        // Retry re-enqueues the same load with no attempt limit, so each new
                        // failure raises another dialog. The negative button closes the screen.
                        builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoadAppSetting();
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
                // string() reads the whole body on the OkHttp thread, which keeps network I/O off
                // the UI thread; only the resulting String is handed to the Runnable.
                final String resStr = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, resStr+"\nTestInformation");
                        try {
                            JSONObject jInformation = new JSONObject(resStr);
                            // getBoolean accepts JSON booleans or the strings "true"/"false" and
                            // throws on anything else. The keys are applied in order, so if
                            // "swHot_Notifications" is missing, the first three switches are
                            // already set and hot and invite keep their defaults.
                            swFriend_Notifications.setChecked(jInformation.getBoolean("swFriend_Notifications"));
                            swFocus_Notifications.setChecked(jInformation.getBoolean("swFocus_Notifications"));
                            swMessages_Notifications.setChecked(jInformation.getBoolean("swMessages_Notifications"));
                            swHot_Notifications.setChecked(jInformation.getBoolean("swHot_Notifications"));
                            swInvite_Notifications.setChecked(jInformation.getBoolean("swInvite_Notifications"));
                            Log.d(TAG, resStr+"\nTestInformation2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast tt = Toast.makeText(SettingAppActivity.this, "連線失敗", Toast.LENGTH_LONG);
                            tt.setGravity(Gravity.CENTER, 0, 0);
                            tt.show();
                        } finally {
                            // Closes the body after parsing, whether or not parsing succeeded.
                            response.body().close();
                        }
                    }
                });
            }
        });

    }
    /**
     * Sends the current switch states to the server. The server's "success" field decides between
     * staying here with an error toast and returning to MainActivity.
     */
    private void saveApp(){
        service.submit(new Runnable() {
            @Override
            public void run() {
                // The states are captured on the executor thread when the task runs, not when the
                // button is pressed.
                final boolean bFriend_Notifications = swFriend_Notifications.isChecked();
                final boolean bFocus_Notifications = swFocus_Notifications.isChecked();
                final boolean bMessages_Notifications = swMessages_Notifications.isChecked();
                final boolean bHot_Notifications = swHot_Notifications.isChecked();
                final boolean bInvite_Notifications = swInvite_Notifications.isChecked();
                Log.d(TAG,"1561564165498441654984");
                Log.d(TAG,"1swFriend_Notifications" + bFriend_Notifications + "\n"
                        + "2swFocus_Notifications" + bFocus_Notifications + "\n"
                        + "3swMessages_Notifications" + bMessages_Notifications + "\n"
                        + "4swHot_Notifications" + bHot_Notifications + "\n"
                        + "5swInvite_Notifications" + bInvite_Notifications);
                // No body is set, so OkHttp sends a GET, and the five toggles travel as request
                // headers holding "true" or "false". Header order does not matter to the
                // server-side lookup by name.
                Request request = new Request.Builder()
                        .url("http://settings.example/api/directory.php")
                        .header("swMessages_Notifications", String.valueOf(bMessages_Notifications))
                        .header("swInvite_Notifications", String.valueOf(bInvite_Notifications))
                        .header("swFriend_Notifications", String.valueOf(bFriend_Notifications))
                        .header("swFocus_Notifications", String.valueOf(bFocus_Notifications))
                        .header("swHot_Notifications", String.valueOf(bHot_Notifications))
                        .build();
                // The executor thread only builds and enqueues the call. The reply still arrives
                // on an OkHttp thread, which is why the UI work below goes through runOnUiThread
                // again.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, e.getMessage());
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingAppActivity.this);
                                builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveApp();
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
                                    // getString turns a JSON boolean into text, so both "success":
                                    // true and "success": "true" pass. "false", or any other
                                    // value, shows the failure toast and keeps the screen open. A
                                    // missing key throws and lands in the catch.
                                    if (!jResponse.getString("success").equals("true")) {
                                        Toast tt = Toast.makeText(SettingAppActivity.this, "更改失敗", Toast.LENGTH_LONG);
                                        tt.setGravity(Gravity.CENTER, 0, 0);
                                        tt.show();
                                        return;
                                    }
                                    Log.d(TAG, "y");
                                    Toast tt = Toast.makeText(SettingAppActivity.this, "更改成功", Toast.LENGTH_LONG);
                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                    tt.show();
                                    // On success a new MainActivity is started and this one
                                    // finishes, so back from MainActivity does not return here.
                                    Intent network_main = new Intent();
                                    network_main.setClass(SettingAppActivity.this, MainActivity.class);
                                    startActivity(network_main);
                                    finish();
                                }catch (JSONException e) {
                                    Log.d(TAG, e.getMessage());
                                    Toast tt = Toast.makeText(SettingAppActivity.this, "連線失敗", Toast.LENGTH_LONG);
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
