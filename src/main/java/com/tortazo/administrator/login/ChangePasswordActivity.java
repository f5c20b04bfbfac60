package com.tortazo.administrator.login;

import android.content.DialogInterface;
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

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText ePassword;
    private Button bChangePassword;
    final String TAG = "ChangePasswordActivity";
    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Account act = (Account) getApplicationContext();
        client = act.client;
        ePassword = (EditText) findViewById(R.id.ePassword);
        bChangePassword = (Button) findViewById(R.id.bChangePassword);
        bChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(ePassword.getText().toString());
            }
        });
    }

    private void changePassword(final String sNewPassword) {
        ePassword.setError(null);
        if (TextUtils.isEmpty(sNewPassword)) {
            ePassword.setError("不可為空");
            ePassword.requestFocus();
            return;
        }
        RequestBody formBody = new FormBody.Builder()
                .add("password", sNewPassword)
                .build();
        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/update_setting.php")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                        builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changePassword(sNewPassword);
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
                            boolean bSuccess = jResponse.getString("success").equals("true");
                            Toast tt = Toast.makeText(ChangePasswordActivity.this, bSuccess ? "更改成功" : "密碼更改失敗", Toast.LENGTH_LONG);
                            tt.setGravity(Gravity.CENTER, 0, 0);
                            tt.show();
                            if (bSuccess)
                                finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
