/*
 * Shows a list of usernames fetched from the server and lets the user open one or add a new one.
 * The list request uses the application object's stored information value as its username
 * parameter. Rows come from sFocusList, which loads rebuild and addFocus checks for duplicates.
 * Adding validates the input on the UI thread, then hands the request to a single-thread executor.
 * A successful add reloads the list. Every OkHttp callback hops back to the UI thread before it
 * touches views or sFocusList.
 */
package com.tortazo.administrator.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter, emptied and refilled in place by each load, so a row position
     * is always an index into it.
     */
    private List<String> sFocusList = new ArrayList<>();
    /**
     * Replaced by a new adapter on every successful load, but always wraps the same sFocusList
     * instance.
     */
    ArrayAdapter<String> sFocusArrayAdapter;
    ListView lvFocus;
    Button add;

    EditText editFocus;

    /**
     * Read once in onCreate, so later setInformation calls from row taps do not change which list
     * this screen loads.
     */
    String sInformation;

    /**
     * Shared client taken from the application object, so its configuration is reused by both
     * requests here.
     */
    OkHttpClient client;

    /**
     * Only addFocus submits work here; onDestroy shuts it down.
     */
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "FocusActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus);

        // Requires the application class to be Account, otherwise this cast throws
        // ClassCastException at startup.
        final Account act = (Account) getApplicationContext();
        sInformation = act.getInformation();
        client = act.client;

        lvFocus = (ListView) findViewById(R.id.listViewFocus);
        add = (Button)findViewById(R.id.addFocus);
        editFocus = (EditText) findViewById(R.id.editFocus);
        editFocus.clearFocus();

        // The load is asynchronous, so the listeners below are attached before any rows exist.
        LoadFocusList();

        lvFocus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Safe to index sFocusList by position because the adapter shows that same list in
                // the same order.
                act.setInformation(sFocusList.get(position));
                Intent intent = new Intent();
                intent.setClass(FocusActivity.this, InformationTabActivity.class);
                FocusActivity.this.startActivity(intent);


            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raw text is passed on unchanged; addFocus does all the validation.
                String sNewFocus = editFocus.getText().toString();
                addFocus(sNewFocus);
            }
        });

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/wt034.ttf");
        editFocus.setTypeface(font);
        add.setTypeface(font);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rejects new submissions, but already enqueued OkHttp calls are not cancelled and their
        // callbacks may still arrive.
        service.shutdown();
    }

    /**
     * Fetches the list asynchronously and rebuilds the rows on the UI thread; on connection
     * failure it offers a dialog to retry or to finish the activity.
     */
    private void LoadFocusList(){

        // Uri.encode percent-encodes the name, so a value like "a b&c" becomes "a%20b%26c" and
        // cannot break the query string.
        Request request = new Request
                .Builder()
                .url("http://203.0.113.10/Live/api/get_list.php?type=follow&username=" + Uri.encode(sInformation))
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // The callback runs on an OkHttp worker thread, and dialogs must be built on the
                // UI thread.
                FocusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(FocusActivity.this)
                                .setTitle("確認視窗")
                                .setMessage("連線失敗")
                                .setPositiveButton("重試",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry simply re-runs the whole load, and a repeated
                                        // failure shows a fresh dialog.
                                        LoadFocusList();
                                    }
                                })
                                .setNegativeButton("結束",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FocusActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the worker thread, because string() blocks on network
                // I/O.
                final String resStr = response.body().string();
                FocusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, resStr + "TestInformation");

                        try {
                            // Cleared before parsing, so a parse error part-way leaves only the
                            // entries read so far.
                            sFocusList.clear();

                            final JSONArray jFocusList = new JSONArray(resStr);
                            for(int i = 0; i < jFocusList.length(); i++)
                            {
                                // Each element is taken as text and re-parsed. For example,
                                // [{"username":"amy"},{"username":"bo"}] yields the rows "amy" and
                                // "bo".
                                final JSONObject jFocus = new JSONObject(jFocusList.getString(i));
                                sFocusList.add(jFocus.getString("username"));
                            }
                            sFocusArrayAdapter =new ArrayAdapter<String>(FocusActivity.this, android.R.layout.simple_list_item_1, sFocusList);
                            lvFocus.setAdapter(sFocusArrayAdapter);

                            Log.d(TAG, resStr + "TestInformation2");
                            Log.d(TAG, client.toString() + "TestInformation3");

                        }
                        catch (JSONException e) {
                            // If a previous load created the adapter, it still wraps sFocusList,
                            // so this shows the cleared or partially filled list. On the first
                            // load the adapter is still null.
                            e.printStackTrace();
                            if (sFocusArrayAdapter != null)
                                sFocusArrayAdapter.notifyDataSetChanged();
                        } finally {
                            // Runs whether parsing succeeded or not.
                            response.body().close();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks the name locally and, if it passes, asks the server to add it. The list is reloaded
     * only on a reported success.
     */
    private void addFocus(final String sNewFocus) {
        // Clears any error left from the previous attempt before re-validating.
        editFocus.setError(null);

        final Account act = (Account) getApplicationContext();
        String sUser = act.getUsername();

        View focusView = null;
        // Checks run in order empty, already listed, then own username. Only the first failing one
        // sets its message.
        if (TextUtils.isEmpty(sNewFocus))
        {
            editFocus.setError("不可為空");
            focusView = editFocus;
        }
        else if(sFocusList.contains(sNewFocus))
        {
            editFocus.setError("已在名單中");
            focusView = editFocus;
        }
        else if(sNewFocus.equals(sUser))
        {
            editFocus.setError("不可加自己");
            focusView = editFocus;
        }
        // On any validation failure, no request is made and the field takes focus.
        if (focusView != null)
        {
            focusView.requestFocus();
        }
        else {
            // The executor thread only builds and enqueues the request, because enqueue itself is
            // asynchronous.
            service.submit(new Runnable() {
                @Override
                public void run() {
                    // Only the target name is sent, encoded as in LoadFocusList.
                    Request request = new Request
                            .Builder()
                            .url("http://203.0.113.10/Live/api/user_action.php?action=add_follow&target_username=" + Uri.encode(sNewFocus))
                            .build();
                    client.newCall(request)
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    FocusActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, e.getMessage());
                                            Toast tt = Toast.makeText(
                                                    FocusActivity.this, "新增關注失敗請重試",
                                                    Toast.LENGTH_LONG);
                                            tt.setGravity(Gravity.CENTER, 0, 0);
                                            tt.show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    final String resStr = response.body().string();
                                    FocusActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, resStr);
                                            try {
                                                Log.d(TAG,sNewFocus+"\naddFocus");
                                                JSONObject obj = new JSONObject(resStr);
                                                // Android's getString converts non-string values to
                                                // text, so both {"success":true} and
                                                // {"success":"true"} count as success.
                                                if (obj.getString("success").equals("true")) {
                                                    Log.d(TAG,"y");
                                                    Toast tt = Toast.makeText(
                                                            FocusActivity.this, "新增關注成功",
                                                            Toast.LENGTH_LONG);
                                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                                    tt.show();

                                                    // Reloading makes the new name visible and lets
                                                    // later duplicate checks see it.
                                                    LoadFocusList();

                                                } else {
                                                    Log.d(TAG,"n");
                                                    Toast tt = Toast.makeText(
                                                            FocusActivity.this, "新增關注失敗請重試",
                                                            Toast.LENGTH_LONG);
                                                    tt.setGravity(Gravity.CENTER, 0, 0);
                                                    tt.show();
                                                }
                                            } catch (JSONException e) {
                                                Toast tt = Toast.makeText(
                                                        FocusActivity.this, "新增關注失敗請重試",
                                                        Toast.LENGTH_LONG);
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
}
