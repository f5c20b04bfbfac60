/*
 * Fetches the signed-in user's invitation list from the server and shows each entry's username in
 * a ListView. Tapping a name stores it as the viewed profile on the shared Account application
 * object and opens InformationTabActivity. onCreateView sets up the client, Handler and ListView
 * before starting the request, because the callbacks use all three. OkHttp runs its callbacks on a
 * worker thread, so both outcomes are posted to the main thread before they touch the list or any
 * view.
 */
package com.tortazo.administrator.login;

import android.content.Intent;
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

public class Fragment_Invite extends Fragment {
    /**
     * Root view; the callbacks also take their Context from it.
     */
    View v;
    ArrayAdapter<String> sInviteArrayAdapter;
    /**
     * Backing list shared by the adapter and the click handler; it is changed only inside
     * Runnables posted to the main thread.
     */
    private List<String> sInviteList = new ArrayList<>();
    ListView lvInvite;
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "Fragment_Invite";
    private Handler mHandler;
    OkHttpClient client;

    public Fragment_Invite() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v = inflater.inflate(R.layout.fragment_invite, container, false);
        // The application context is cast to Account, which supplies the shared client and the
        // session values.
        final Account act = (Account) v.getContext().getApplicationContext();
        client = act.client;
        mHandler = new Handler(Looper.getMainLooper());
        lvInvite = (ListView) v.findViewById(R.id.listViewInvite);
        LoadInviteList();
        lvInvite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes sInviteList, which the response handler refills in place, so
                // the adapter and the list stay the same object.
                act.setInformation(sInviteList.get(position));
                Intent intent = new Intent();
                intent.setClass(v.getContext(), InformationTabActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }

    private void LoadInviteList() {
        Account act = (Account) v.getContext().getApplicationContext();
        // type=invite asks for invitations, keyed by the signed-in user's name rather than the
        // viewed profile.
        Request request = new Request.Builder().url("http://203.0.113.10/Live/api/get_list.php?type=invite&username=" + act.getUsername()).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A Toast has to be shown from the main thread, so the failure is posted through
                // the Handler.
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
                // string() reads and consumes the body on the worker thread, so only the finished
                // text is passed to the main thread.
                final String resStr = response.body().string();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Clearing first makes a reload replace the old entries instead of
                            // appending to them.
                            sInviteList.clear();
                            JSONArray jsonArray = new JSONArray(resStr);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // JSONArray.getString turns an object element into its JSON text,
                                // which is then parsed again; the element {"username":"amy"} adds
                                // "amy".
                                JSONObject jInvite = new JSONObject(jsonArray.getString(i));
                                // An element without "username" throws, which ends the loop and
                                // skips the adapter update below.
                                sInviteList.add(jInvite.getString("username"));
                            }
                            // A new adapter is built on each response, but it wraps the same list
                            // object.
                            sInviteArrayAdapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_list_item_1, sInviteList);
                            lvInvite.setAdapter(sInviteArrayAdapter);
                        } catch (JSONException e) {
                            // Parse errors are only logged, and the user sees no message.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
