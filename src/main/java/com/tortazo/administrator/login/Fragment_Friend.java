/*
 * Shows the target user's friend list and lets the logged-in user send a friend invitation by
 * typing a username. onCreateView reads the target username and shared OkHttp client from the
 * Account application object, loads the list asynchronously, and wires the row click and the add
 * button. addFriend checks the typed name against the loaded list and the logged-in username, then
 * sends the invitation through a single-thread executor; every server reply is posted to the main
 * thread before it touches views or shows a toast. The executor is shut down in onDestroy.
 */
package com.tortazo.administrator.login;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Fragment_Friend extends Fragment {
    /**
     * Main-looper handler; OkHttp delivers callbacks off the main thread, so toasts and list
     * updates are posted through it.
     */
    private Handler mHandler;
    /**
     * Filled by LoadFriendList and read by the row click handler and by the duplicate check in
     * addFriend, which therefore only knows about names from the last completed load.
     */
    private List<String> sFriendList = new ArrayList<>();
    View v;
    /**
     * Used only by addFriend and shut down in onDestroy; a single thread runs submitted tasks one
     * at a time in submission order.
     */
    final ExecutorService service = Executors.newSingleThreadExecutor();
    final String TAG = "Fragment_Friend";

    /**
     * The user whose friends are listed, read once from Account when the view is built.
     */
    String sInformation;

    OkHttpClient client;

    Button add;
    ListView lvFriend;
    ArrayAdapter<String> sFriendArrayAdapter;
    EditText editFriend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        v = inflater.inflate(R.layout.fragment_friend, container, false);

        final Account act = (Account) v.getContext().getApplicationContext();
        sInformation = act.getInformation();
        client = act.client;

        mHandler = new Handler(Looper.getMainLooper());

        lvFriend = (ListView)v.findViewById(R.id.listViewFriend);
        add = (Button)v.findViewById(R.id.addFriend);
        editFriend = (EditText)v.findViewById(R.id.editFriend);
        // Clearing focus leaves the text field unfocused when the view first appears.
        editFriend.clearFocus();

        LoadFriendList();

        lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped username in Account before the activity starts, since the next
                // screen reads its target from there.
                act.setInformation(sFriendList.get(position));
                Intent intent = new Intent();
                intent.setClass(v.getContext(), InformationTabActivity.class);
                startActivity(intent);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's parameter v is the clicked button and shadows the fragment's v
                // field inside this method.
                String sNewFriend = editFriend.getText().toString();

                addFriend(sNewFriend);
            }
        });

        // createFromAsset throws a RuntimeException if the font file is not in the assets, which
        // would fail the whole view creation.
        Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/wt034.ttf");
        editFriend.setTypeface(font);
        add.setTypeface(font);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown, any further submit call would throw RejectedExecutionException, so no
        // invitation can be sent once the fragment is destroyed.
        service.shutdown();
    }

    /**
     * Same flow as the follow list but with type=friend; the username is encoded so characters
     * like & or spaces stay inside the parameter.
     */
    private void LoadFriendList(){
        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/get_list.php?type=friend&username=" + Uri.encode(sInformation))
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
                final String resStr = response.body().string();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The list is cleared and refilled on the main thread so the adapter
                            // and the click handler never see it mid-change from another thread.
                            sFriendList.clear();
                            JSONArray jFriendList = new JSONArray(resStr);
                            for(int i = 0; i < jFriendList.length(); i++){
                                // Each element is reparsed as an object; for
                                // [{"username":"amy"},{"username":"bo"}] the list becomes
                                // ["amy","bo"]; a JSONException leaves any names added before it
                                // and skips the adapter update.
                                JSONObject jFriend = new JSONObject(jFriendList.getString(i));
                                sFriendList.add(jFriend.getString("username"));
                            }
                            sFriendArrayAdapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_list_item_1, sFriendList);
                            lvFriend.setAdapter(sFriendArrayAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the checks in a fixed order and only the first that fails sets an error: an empty
     * field, a name already in the loaded list, then the logged-in user's own name. The list check
     * is an exact, case-sensitive match, so "Amy" passes when the list holds "amy".
     */
    private void addFriend(final String sNewFriend){
        View focusView = null;

        // Reset errors.
        editFriend.setError(null);

        final Account act = (Account) v.getContext().getApplicationContext();
        // The logged-in username, distinct from sInformation, which is the user whose list is
        // shown.
        final String sUser = act.getUsername();


        if (TextUtils.isEmpty(sNewFriend)) {
            editFriend.setError("不可為空");
            focusView = editFriend;
        }
        else if(sFriendList.contains(sNewFriend)){
            editFriend.setError("已在名單中");
            focusView = editFriend;
        }
        else if(sNewFriend.equals(sUser)){
            editFriend.setError("不可加自己");
            focusView = editFriend;
        }

        // Any validation error stops here, so no request is sent unless all three checks pass.
        if (focusView != null) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        } else {
            // The task only builds the request and enqueues it; OkHttp then runs the call on its
            // own threads, so the executor thread is free again at once.
            service.submit(new Runnable() {
                @Override
                public void run() {
                    Request request = new Request.Builder()
                            .url("http://203.0.113.10/Live/api/user_action.php?action=add_friend_request&target_username=" + Uri.encode(sNewFriend))
                            .build();

                    Call call = client.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast tt = Toast.makeText(v.getContext(), "邀請失敗請重試", Toast.LENGTH_LONG);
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
                                @Override
                                public void run() {
                                    try{
                                        JSONObject jAction = new JSONObject(resStr);
                                        // getString on Android's org.json converts a JSON boolean
                                        // to text, so both true and "true" pass this check; any
                                        // other value shows the retry toast.
                                        if(jAction.getString("success").equals("true")){
                                            Log.d(TAG, "y");
                                            Toast tt = Toast.makeText(v.getContext(), "邀請已發送", Toast.LENGTH_LONG);
                                            tt.setGravity(Gravity.CENTER, 0, 0);
                                            tt.show();
                                        } else{
                                            Log.d(TAG, "n");
                                            Toast tt = Toast.makeText(v.getContext(), "邀請失敗請重試", Toast.LENGTH_LONG);
                                            tt.setGravity(Gravity.CENTER, 0, 0);
                                            tt.show();
                                        }
                                    } catch (JSONException e) {
                                        // A reply that is not valid JSON, or lacks the success
                                        // key, gets the same retry toast as a failed connection.
                                        Toast tt = Toast.makeText(v.getContext(), "邀請失敗請重試", Toast.LENGTH_LONG);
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
