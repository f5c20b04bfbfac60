/*
 * Shows one user's profile, with avatar, nickname and counts, and, when viewing someone else,
 * buttons for friend, follow and block actions whose labels record the current relation.
 * LoadInformation fetches the profile and sets the counts, image and each button's label and
 * colours; each click handler reads its button's current label to choose the server action, and
 * Social sends it. A successful action calls LoadInformation again, so the labels follow the new
 * server state and the next click sends the opposite action. The Account application object
 * supplies the target username, the logged-in username and the HTTP client.
 */
package com.tortazo.administrator.login;

import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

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

public class Fragment_Information extends Fragment {
    /**
     * Main-looper handler; every view change and toast from an OkHttp callback is posted through
     * it.
     */
    private Handler mHandler;
    final String TAG = "Fragment_Information";

    /**
     * llButton holds the social buttons and llInformation holds llButton; removing llButton hides
     * all actions on the user's own profile.
     */
    private LinearLayout llButton;
    private LinearLayout llInformation;

    /**
     * Target username read once at creation; Social uses this copy, while LoadInformation reads
     * Account again on each call.
     */
    String sInformation;

    OkHttpClient client;

    View v;

    final ExecutorService service = Executors.newSingleThreadExecutor();

    Button btFriend;
    Button btFocus;
    Button btBlack;
    Button btRefuse;

    /**
     * Friend relation text from the server; LoadInformation treats "accept", "inviting" and
     * "nothing" as separate cases and anything else as an incoming invitation.
     */
    String sInvited;

    private ImageView imvHead;

    private TextView tvFans_Count;
    private TextView tvFocus_Count;
    private TextView tvBlack_Count;
    private TextView tvFriend_Count;
    private TextView tvReport_Count;
    private TextView tvFans;
    private TextView tvFocus;
    private TextView tvBlack;
    private TextView tvFriend;
    private TextView tvReport;
    private TextView tvNick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        v = inflater.inflate(R.layout.fragment_information, container, false);

        final Account act = (Account) v.getContext().getApplicationContext();
        sInformation = act.getInformation();
        client = act.client;

        mHandler = new Handler(Looper.getMainLooper());

        imvHead = (ImageView) v.findViewById(R.id.imvHead);

        tvNick = (TextView) v.findViewById(R.id.tvNick);

        tvFans = (TextView) v.findViewById(R.id.tvFans);
        tvFocus = (TextView) v.findViewById(R.id.tvFocus);
        tvBlack = (TextView) v.findViewById(R.id.tvBlack);
        tvFriend = (TextView) v.findViewById(R.id.tvFriend);
        tvReport = (TextView) v.findViewById(R.id.tvReport);

        tvFans_Count = (TextView) v.findViewById(R.id.tvFans_Count);
        tvFocus_Count = (TextView) v.findViewById(R.id.tvFocus_Count);
        tvBlack_Count = (TextView) v.findViewById(R.id.tvBlack_Count);
        tvFriend_Count = (TextView) v.findViewById(R.id.tvFriend_Count);
        tvReport_Count = (TextView) v.findViewById(R.id.tvReport_Count);

        btFriend = (Button) v.findViewById(R.id.btFriend);
        btFocus = (Button) v.findViewById(R.id.btFocus);
        btBlack = (Button) v.findViewById(R.id.btBlack);
        btRefuse = (Button) v.findViewById(R.id.btRefuse);

        llButton = (LinearLayout) v.findViewById(R.id.llButton);
        llInformation = (LinearLayout) v.findViewById(R.id.llInformation);

        // Viewing one's own profile removes the whole button row, and LoadInformation also skips
        // button setup in that case.
        if(sInformation.equals(act.getUsername())){
            llInformation.removeView(llButton);
        }

        LoadInformation();

        // The label picks the action, so these strings must match the labels LoadInformation sets
        // exactly; any label that matches none of them, such as the one set for existing friends,
        // falls to cancel_friend.
        btFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btFriend.getText().equals("發送好友邀請")){
                    Social("add_friend_request", "發送好友邀請");
                } else if(btFriend.getText().equals("取消好友邀請")){
                    Social("cancel_friend_request", "取消好友邀請");
                } else if(btFriend.getText().equals("接受好友邀請")){
                    Social("add_friend", "接受好友邀請");
                } else{
                    Social("cancel_friend", "刪除好友");
                }
            }
        });

        // Refusing uses the same cancel_friend_request action as withdrawing an invitation; only
        // the label passed for the toasts differs.
        btRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Social("cancel_friend_request", "拒絕好友邀請");
            }
        });

        // Only the not-following label sends add_follow; every other label, including the one
        // LoadInformation sets when focused is true, sends cancel_follow.
        btFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btFocus.getText().equals("新增關注")){
                    Social("add_follow", "新增關注");
                } else{
                    Social("cancel_follow", "取消關注");
                }
            }
        });

        // LoadInformation always sets the add-block label for other users, so after a load this
        // button sends add_black; cancel_black is sent only while the button shows some other
        // label.
        btBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btBlack.getText().equals("新增封鎖")){
                    Social("add_black", "新增封鎖");
                } else{
                    Social("cancel_black", "取消封鎖");
                }
            }
        });

        // createFromAsset throws a RuntimeException if the font asset is missing.
        Typeface font = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/wt034.ttf");
        tvNick.setTypeface(font);
        btFriend.setTypeface(font);
        btFocus.setTypeface(font);
        btBlack.setTypeface(font);
        tvBlack_Count.setTypeface(font);
        tvFans_Count.setTypeface(font);
        tvFocus.setTypeface(font);
        tvFocus_Count.setTypeface(font);
        tvFriend_Count.setTypeface(font);
        tvFans.setTypeface(font);
        tvFriend.setTypeface(font);
        tvBlack.setTypeface(font);
        tvReport.setTypeface(font);
        tvReport_Count.setTypeface(font);

        return v;
    }

    /**
     * The target is taken from Account here rather than from sInformation; the two differ only if
     * Account's value changed after this view was created.
     */
    private void LoadInformation(){
        final Account act = (Account) v.getContext().getApplicationContext();

        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/user_info.php?target_username=" + Uri.encode(act.getInformation()))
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
                // The body is read on OkHttp's thread because string() blocks; only the text is
                // handed to the main thread.
                final String resStr = response.body().string();
                final Account act = (Account) v.getContext().getApplicationContext();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jInformation = new JSONObject(resStr);

                            // The fans, follow and friend counts are shown as the server's
                            // strings, while the block and report counts are always set to "0"
                            // whatever the response holds.
                            tvFans_Count.setText(jInformation.getString("fansCount"));
                            tvFocus_Count.setText(jInformation.getString("followCount"));
                            tvBlack_Count.setText("0");
                            tvFriend_Count.setText(jInformation.getString("friendCount"));
                            tvReport_Count.setText("0");

                            String sHeadUrl = jInformation.getString("user_img"); //圖片網址
                            // Picasso loads the image asynchronously; resize plus centerCrop
                            // scales it to cover 200 by 200 pixels and crops the centre, so a 400
                            // by 300 image becomes about 267 by 200 and is trimmed to 200 by 200.
                            Picasso.with(v.getContext()).load(sHeadUrl).resize(200, 200).centerCrop().into(imvHead);

                            tvNick.setText(jInformation.getString("title"));

                            sInvited = jInformation.getString("invited");

                            // On the user's own profile the button row was already removed, so
                            // button labels and colours are left as they are.
                            if(!sInformation.equals(act.getUsername())){
                                // getBoolean accepts a JSON true or the string "true"; a missing
                                // key throws and skips the rest of the update.
                                if(jInformation.getBoolean("focused")){
                                    btFocus.setBackgroundColor(Color.parseColor("#FF8888"));
                                    btFocus.setText("刪除關注");
                                    btFocus.setTextColor(Color.parseColor("#AA0000"));
                                } else{
                                    btFocus.setBackgroundColor(Color.parseColor("#BBFF66"));
                                    btFocus.setText("新增關注");
                                    btFocus.setTextColor(Color.parseColor("#008866"));
                                }

                                btBlack.setBackgroundColor(Color.parseColor("#000000"));
                                btBlack.setText("新增封鎖");
                                btBlack.setTextColor(Color.parseColor("#FFFFFF"));

                                // In the first three cases the refuse button is removed; if it was
                                // removed on an earlier load, removeView leaves the layout
                                // unchanged.
                                if(sInvited.equals("accept")) {
                                    btFriend.setText("刪除好友");
                                    btFriend.setBackgroundColor(Color.parseColor("#AA0000"));
                                    btFriend.setTextColor(Color.parseColor("#FF8888"));
                                    llButton.removeView(btRefuse);
                                } else if(sInvited.equals("inviting")) {
                                    btFriend.setText("取消好友邀請");
                                    btFriend.setTextColor(Color.parseColor("#FF8888"));
                                    btFriend.setBackgroundColor(Color.parseColor("#CC0000"));
                                    llButton.removeView(btRefuse);
                                } else if(sInvited.equals("nothing")) {
                                    btFriend.setText("發送好友邀請");
                                    btFriend.setTextColor(Color.parseColor("#000000"));
                                    btFriend.setBackgroundColor(Color.parseColor("#AAAAAA"));
                                    llButton.removeView(btRefuse);
                                } else{
                                    btFriend.setText("接受好友邀請");
                                    btFriend.setTextColor(Color.parseColor("#009FCC"));
                                    btFriend.setBackgroundColor(Color.parseColor("#AAFFEE"));
                                    btRefuse.setText("拒絕好友邀請");
                                    btRefuse.setBackgroundColor(Color.parseColor("#000000"));
                                    btRefuse.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * sAction is placed in the query without encoding, while the target name is encoded. sDisplay
     * is the label used in every toast; for example, Social("add_follow", "新增關注") shows that label
     * followed by a success suffix and then reloads, or followed by a retry suffix on failure.
     */
    private void Social(final String sAction, final String sDisplay){

        Request request = new Request.Builder()
                .url("http://203.0.113.10/Live/api/user_action.php?action=" + sAction + "&target_username=" + Uri.encode(sInformation))
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast tt = Toast.makeText(v.getContext(), sDisplay + "失敗請重試", Toast.LENGTH_LONG);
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
                            JSONObject jAction = new JSONObject(resStr);
                            if(jAction.getString("success").equals("true")){
                                Log.d(TAG, "y");
                                Toast tt = Toast.makeText(v.getContext(), sDisplay + "成功", Toast.LENGTH_LONG);
                                tt.setGravity(Gravity.CENTER, 0, 0);
                                tt.show();
                                // Reloading after success refreshes the labels, so the next click
                                // on the same button sends the opposite action.
                                LoadInformation();
                            } else{
                                Log.d(TAG, "n");
                                Toast tt = Toast.makeText(v.getContext(), sDisplay + "失敗請重試", Toast.LENGTH_LONG);
                                tt.setGravity(Gravity.CENTER, 0, 0);
                                tt.show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or lacks success, is reported with
                            // the same retry toast as a failed connection.
                            e.printStackTrace();
                            Toast tt = Toast.makeText(v.getContext(), sDisplay + "失敗請重試", Toast.LENGTH_LONG);
                            tt.setGravity(Gravity.CENTER, 0, 0);
                            tt.show();
                        }
                    }
                });
            }
        });

    }
}
