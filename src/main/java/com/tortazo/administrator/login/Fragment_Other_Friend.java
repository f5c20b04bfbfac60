/*
 * Fetches the friend list of the profile being viewed and shows each friend's username in a
 * ListView. It follows the same flow as the invitation list: an OkHttp request whose result is
 * posted to the main thread, then a new adapter over one shared list. The profile name is read
 * from Account once, in onCreateView, before the request starts. Tapping a friend makes that
 * friend the viewed profile and opens another InformationTabActivity on top.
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

public class Fragment_Other_Friend extends Fragment {
    View v;
    ArrayAdapter<String> sFriendArrayAdapter;
    private List<String> sFriendList = new ArrayList<>();
    ListView lvFriend;
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "Fragment_Other_Friend";
    private Handler mHandler;
    OkHttpClient client;
    /**
     * The viewed profile's name, captured in onCreateView; later changes to Account do not affect
     * the request already made.
     */
    String sInformation;

    public Fragment_Other_Friend() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v = inflater.inflate(R.layout.fragment_other_friend, container, false);
        final Account act = (Account) v.getContext().getApplicationContext();
        // This is read before LoadFriendList, which builds its URL from it.
        sInformation = act.getInformation();
        client = act.client;
        mHandler = new Handler(Looper.getMainLooper());
        lvFriend = (ListView) v.findViewById(R.id.listViewFriend);
        LoadFriendList();
        lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Overwrites the viewed profile; the InformationTabActivity below restores its own
                // value when it resumes.
                act.setInformation(sFriendList.get(position));
                Intent intent = new Intent();
                intent.setClass(v.getContext(), InformationTabActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }

    private void LoadFriendList() {
        // type=friend is keyed by the viewed profile, not the signed-in user.
        Request request = new Request.Builder().url("http://203.0.113.10/Live/api/get_list.php?type=friend&username=" + sInformation).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure toast is posted to the main thread, and the list keeps whatever it
                // already showed.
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
                final String resStr = response.body().string();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Clearing and refilling the same list object keeps the click
                            // handler's indexes aligned with the rows.
                            sFriendList.clear();
                            JSONArray jsonArray = new JSONArray(resStr);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element may be either an object or a string holding JSON,
                                // because getString returns its JSON text either way.
                                JSONObject jFriend = new JSONObject(jsonArray.getString(i));
                                sFriendList.add(jFriend.getString("username"));
                            }
                            sFriendArrayAdapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_list_item_1, sFriendList);
                            // Setting a new adapter redraws the whole list.
                            lvFriend.setAdapter(sFriendArrayAdapter);
                        } catch (JSONException e) {
                            // Malformed JSON is only logged.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }


}
