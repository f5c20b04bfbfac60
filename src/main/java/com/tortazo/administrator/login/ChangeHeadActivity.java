package com.tortazo.administrator.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks an image and uploads it as the logged-in user's head image.
 */
public class ChangeHeadActivity extends AppCompatActivity {
    private static final int PICK_IMAGE = 1;
    private Button bChooseHead;
    final String TAG = "ChangeHeadActivity";
    OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_head);
        Account act = (Account) getApplicationContext();
        client = act.client;
        bChooseHead = (Button) findViewById(R.id.bChooseHead);
        bChooseHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                uploadHead(readImage(data.getData()));
            } catch (IOException e) {
                Toast.makeText(this, "頭像更改失敗", Toast.LENGTH_LONG).show();
            }
        }
    }

    private byte[] readImage(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void uploadHead(final byte[] image) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_img", "head.jpg", RequestBody.create(MediaType.parse("image/*"), image))
                .build();
        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/update_setting.php")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangeHeadActivity.this);
                        builder.setTitle("確認視窗").setMessage("連線失敗").setPositiveButton("重試", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadHead(image);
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
                            Toast tt = Toast.makeText(ChangeHeadActivity.this, bSuccess ? "更改成功" : "頭像更改失敗", Toast.LENGTH_LONG);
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
