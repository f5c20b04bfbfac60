package com.tortazo.administrator.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: logs in through Account's client, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText mUsername;
    private EditText mPassword;
    private Button mSignIn;
    final String TAG = "LoginActivity";
    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Account act = (Account) getApplicationContext();
        client = act.client;
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mSignIn = (Button) findViewById(R.id.sign_in);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        mUsername.setError(null);
        mPassword.setError(null);
        final String sUsername = mUsername.getText().toString();
        String sPassword = mPassword.getText().toString();
        View focusView = null;
        if (TextUtils.isEmpty(sPassword)) {
            mPassword.setError("不可為空");
            focusView = mPassword;
        }
        if (TextUtils.isEmpty(sUsername)) {
            mUsername.setError("不可為空");
            focusView = mUsername;
        }
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            RequestBody formBody = new FormBody.Builder()
                    .add("username", sUsername)
                    .add("password", sPassword)
                    .build();
            Request request = new Request.Builder()
                    .url("http://203.0.113.10/Live/login.php")
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    attemptLogin();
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
                    Log.d(TAG, resStr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jResponse = new JSONObject(resStr);
                                if (jResponse.getString("success").equals("true")) {
                                    Account act = (Account) getApplicationContext();
                                    act.setUsername(sUsername);
                                    act.setInformation(sUsername);
                                    Intent intent = new Intent();
                                    intent.setClass(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast tt = Toast.makeText(LoginActivity.this, "登入失敗", Toast.LENGTH_LONG);
                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                    tt.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }
}
