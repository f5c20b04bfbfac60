/*
 * Shows the usernames that the current target user follows, fetched from the server, and opens a
 * profile screen when one is tapped. onCreateView takes the target username and the shared OkHttp
 * client from the Account application object, then LoadFocusList sends an asynchronous request
 * whose callback posts back to the main thread to rebuild the list and its adapter. Tapping a row
 * writes that username back into Account before InformationTabActivity starts, so the next screen
 * shows the tapped user.
 */
package com.tortazo.administrator.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class Fragment_Focus extends Fragment {
    /**
     * Bound to the main looper because OkHttp callbacks run on a background thread, and every view
     * update here is posted through this handler.
     */
    private Handler mHandler;
    /**
     * Backs both the adapter and the click handler, whose row position indexes straight into it,
     * so its order must match the rows shown.
     */
    private List<String> sFocusList = new ArrayList<>();
    View v;
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "Fragment_Focus";

    /**
     * Captured once when the view is created, so a later change to Account's value does not change
     * what this fragment requests.
     */
    String sInformation;

    OkHttpClient client;

    ListView lvFocus;

    ArrayAdapter<String> sFocusArrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        v = inflater.inflate(R.layout.fragment_focus, container, false);

        // The application context is cast to Account, the holder of shared state; the cast throws
        // ClassCastException if the application class is anything else.
        final Account act = (Account) v.getContext().getApplicationContext();
        sInformation = act.getInformation();
        client = act.client;

        mHandler = new Handler(Looper.getMainLooper());

        lvFocus = (ListView)v.findViewById(R.id.listViewFocus);

        LoadFocusList();

        lvFocus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must happen before startActivity, because the next screen reads the selected
                // user from Account rather than from the Intent.
                act.setInformation(sFocusList.get(position));
                Intent intent = new Intent();
                intent.setClass(v.getContext(), InformationTabActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Uri.encode escapes the username, so a name with a space or an ampersand becomes %20 or %26
     * and cannot split the query string.
     */
    private void LoadFocusList(){
        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/get_list.php?type=follow&username=" + Uri.encode(sInformation))
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast tt = Toast.makeText(v.getContext(), "連線失敗", Toast.LENGTH_LONG);
                        tt.setGravity(Gravity.CENTER, 0, 0);
                        tt.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() blocks while it reads the body, so it is called here on OkHttp's thread
                // and only the finished text is passed to the main thread.
                final String resStr = response.body().string();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Clearing inside the posted runnable keeps every change to the list
                            // on the main thread, where the adapter also reads it.
                            sFocusList.clear();
                            JSONArray jFocusList = new JSONArray(resStr);
                            for(int i = 0; i < jFocusList.length(); i++){
                                // Each element is read as a string and parsed again as an object,
                                // so a response of [{"username":"amy"}] yields the list ["amy"]; a
                                // missing username key throws, which stops the loop with only the
                                // rows added so far and no new adapter set.
                                JSONObject jFocus = new JSONObject(jFocusList.getString(i));
                                sFocusList.add(jFocus.getString("username"));
                            }
                            sFocusArrayAdapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_list_item_1, sFocusList);
                            lvFocus.setAdapter(sFocusArrayAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
