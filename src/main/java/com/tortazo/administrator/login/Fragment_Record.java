/*
 * Shows the recorded videos of the viewed profile as cards in a RecyclerView, with pull-to-refresh
 * to reload them. refreshRecord sends an OkHttp request and posts the parsed result to the main
 * thread. There it builds a new Vod list and a new MyAdapter and turns off the refresh spinner in
 * every outcome. Each card loads a thumbnail through Picasso. Tapping a card stores the video's
 * owner and hash on the shared Account object and opens a playback activity, which one depends on
 * whether the owner is the signed-in user.
 */
package com.tortazo.administrator.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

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

public class Fragment_Record extends Fragment {
    View v;
    final OkHttpClient client = new OkHttpClient();
    final ExecutorService service = Executors.newSingleThreadExecutor();
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * This field is replaced with a new list on each response rather than changed in place.
     */
    ArrayList<Vod> myDataset;
    private String TAG = "Fragment_Record";
    /**
     * Created in onCreateView and used by refreshRecord for every request.
     */
    OkHttpClient mOkHttpClient;
    private Handler mHandler;
    RecyclerView mChannel;
    /**
     * Cleared in each callback path so the spinner never stays on after a pull.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public Fragment_Record() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_record, container, false);
        //Swipe
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_Record);
        // A pull gesture runs the same load as the first display.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshRecord();
            }
        });
        mChannel = (RecyclerView) v.findViewById(R.id.channel_Record);
        // Items never change the RecyclerView's own size, so layout can skip measuring it again.
        mChannel.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(v.getContext());
        mChannel.setLayoutManager(mLayoutManager);
        // Up to 20 off-screen item views are kept bound before they go to the recycler pool.
        mChannel.setItemViewCacheSize(20);
        mChannel.setDrawingCacheEnabled(true);
        mChannel.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        myDataset = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
        mOkHttpClient = new OkHttpClient();
        // The first load runs without the refresh spinner.
        refreshRecord();
        return v;
    }

    private void refreshRecord() {
        Account act = (Account) v.getContext().getApplicationContext();
        // Keyed by the viewed profile, so the same fragment lists either one's own videos or
        // someone else's.
        Request request = new Request.Builder().url("http://203.0.113.10/Live/api/get_list.php?type=vod&username=" + act.getInformation()).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is stopped on network failure as well, before the toast.
                        mSwipeRefreshLayout.setRefreshing(false);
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
                            // The list is built anew on the main thread and handed to a new
                            // adapter only once it is whole, so a failed parse leaves the shown
                            // list as it was.
                            myDataset = new ArrayList<>();
                            JSONArray jsonArray = new JSONArray(resStr);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = new JSONObject(jsonArray.getString(i));
                                // Every entry needs all five keys; a missing one throws and ends
                                // the parse.
                                myDataset.add(new Vod(jsonObj.getString("username"), jsonObj.getString("hash"), jsonObj.getString("title"), jsonObj.getString("duration"), jsonObj.getString("create_time")));
                            }
                            // The adapter keeps a reference to this list, and the next refresh
                            // builds a new list rather than changing this one.
                            mAdapter = new MyAdapter(myDataset);
                            mChannel.setAdapter(mAdapter);
                            mSwipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The spinner is also stopped on a parse error; the old adapter stays
                            // in place.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Binds each Vod to an item2 card: thumbnail, title, owner, duration and creation time, plus
     * tap handling.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * The list given at construction; getItemCount and onBindViewHolder both read it.
         */
        private List<Vod> mData;

        public MyAdapter(List<Vod> data) {
            this.mData = data;
            Log.d(TAG, "51651651653\n" + data.toString());
        }

        // 建立ViewHolder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView mCardView;
            public TextView mTitle;
            public ImageView mImageView;
            public TextView mName;
            public TextView mCreate;
            public TextView mDuration;

            public ViewHolder(View v) {
                super(v);
                mCardView = (CardView) v.findViewById(R.id.cardView);
                mTitle = (TextView) v.findViewById(R.id.info_title);
                mName = (TextView) v.findViewById(R.id.info_name);
                mImageView = ((ImageView) v.findViewById(R.id.info_img));
                mDuration = ((TextView) v.findViewById(R.id.info_duration));
                mCreate = ((TextView) v.findViewById(R.id.info_create_time));
            }
        }

        // 建立新View
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item2, parent, false);
            return new ViewHolder(v);
        }

        // 進行View與資料的結合
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The item is final so the click listener below can capture it.
            final Vod t = mData.get(position);
            Log.d(TAG, t.username + "\n" + t.duration + "\n" + t.create_time + "\n" + t.title + "\n");
            // The thumbnail path uses the hash as both folder and file name, so hash "ab" loads
            // ab/ab.jpg. Memory and network caching are both off, so each bind fetches the image
            // again. On failure it shows no_image, and the result is scaled to 640x360.
            Picasso.with(getActivity())
                    .load("http://203.0.113.10/Live/nginx-rtmp-win32/tmp/vod/" + t.hash + "/" + t.hash + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)//NO CACHE
                    .networkPolicy(NetworkPolicy.NO_CACHE)//NO CACHE
                    .error(R.drawable.no_image)
                    .resize(640, 360)
                    .into(holder.mImageView);
            // Android's JSONObject.getString returns the text "null" for a JSON null, which is
            // shown as the placeholder title instead.
            holder.mTitle.setText(t.title.equals("null") ? "無標題" : t.title);
            holder.mName.setText(t.username);
            holder.mDuration.setText(t.duration);
            holder.mCreate.setText(t.create_time);
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The hash goes both into the Intent extras and into Account below.
                    bundle.putString("hash", t.hash);
                    Account act = (Account) v.getContext().getApplicationContext();
                    act.setInformation(t.username);
                    act.setHash(t.hash);
                    Intent intent = new Intent();
                    // This compares the owner just stored against the signed-in user: own videos
                    // open PlayRecordActivity and others' open PlayActivity.
                    if (act.getInformation().equals(act.getUsername()))
                        intent.setClass(getContext(), PlayRecordActivity.class);
                    else
                        intent.setClass(getContext(), PlayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            holder.mCardView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        // 得到資料數量
        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
