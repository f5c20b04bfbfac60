/*
 * Lists live channels from the server's directory, sorted by the "by=new" query, in a RecyclerView
 * with swipe-to-refresh. No user-specific parameter is sent. refreshLive fetches asynchronously,
 * moves the result to the main thread with a Handler, parses it into Live objects and installs a
 * new adapter. Tapping a card stores the username in the application object and starts
 * PlayActivity.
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

public class Fragment3 extends Fragment {

    RecyclerView mChannel;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Rebuilt as a new list on each load; the adapter on screen keeps whatever list it was given.
     */
    ArrayList<Live> myDataset;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Main-looper handler used to run network results on the UI thread.
     */
    private Handler mHandler;
    OkHttpClient mOkHttpClient;

    /**
     * Root view retained so callbacks can obtain a Context.
     */
    View v;

    final ExecutorService service = Executors.newSingleThreadExecutor();
    private String TAG = "Fragment3";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_3, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh_layout3);
        // Pulling down re-runs refreshLive. Every outcome of that call resets the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLive();
            }
        });
        mChannel = (RecyclerView) v.findViewById(R.id.channel3);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mChannel.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(v.getContext());
        mChannel.setLayoutManager(mLayoutManager);

        // Holds up to 20 detached item views ready for reuse.
        mChannel.setItemViewCacheSize(20);
        mChannel.setDrawingCacheEnabled(true);
        mChannel.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Handler and client are created before the first refreshLive, whose callbacks depend on
        // them.
        myDataset = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
        mOkHttpClient = new OkHttpClient();
        refreshLive();

        return v;
    }


    private void refreshLive() {

        // Fixed URL with no per-user value, so every user gets the same directory.
        Request request = new Request
                .Builder()
                .url("http://203.0.113.10/Live/api/directory.php?by=new")
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network failure: stop the spinner and show a toast. Whatever list was
                        // shown stays unchanged.
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast tt = Toast.makeText(v.getContext(), "連線失敗", Toast.LENGTH_LONG);
                        tt.setGravity(Gravity.CENTER, 0, 0);
                        tt.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Body consumed on the worker thread before posting, since reading it blocks.
                final String resStr = response.body().string();
                Log.d(TAG, resStr);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A new list, so a failed parse leaves the current adapter untouched.
                            myDataset = new ArrayList<>();

                            JSONArray jsonArray = new JSONArray(resStr);
                            for(int i = 0; i < jsonArray.length(); i++)
                            {
                                // Elements are read as text and re-parsed. For example,
                                // {"username":"u","nickname":"n","title":"t","category_name":"c","viewer_online":3}
                                // becomes Live("u","n","t","c",3).
                                JSONObject jsonObj = new JSONObject(jsonArray.getString(i));
                                myDataset.add(new Live(
                                        jsonObj.getString("username"),
                                        jsonObj.getString("nickname"),
                                        jsonObj.getString("title"),
                                        jsonObj.getString("category_name"),
                                        jsonObj.getInt("viewer_online")));
                            }
                            // Installing a new adapter resets the list and its scroll position.
                            mAdapter = new MyAdapter(myDataset);
                            mChannel.setAdapter(mAdapter);

                            mSwipeRefreshLayout.setRefreshing(false);

                            }
                        catch (JSONException e) {
                            // Any missing or mistyped field aborts the load; only the spinner is
                            // reset.
                            e.printStackTrace();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                    }
                });
            }
        });
    }
    /**
     * Binds Live entries to card views, holding the given list by reference.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Live> mData;

        public MyAdapter(List<Live> data) {
            mData = data;

        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 建立Cell的View
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item, parent, false);
            // 建立ViewHolder
            return new MyAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            // 設定cell要顯示的資料
            final Live t = mData.get(position);

            // Caching is off in memory and on the network, so each bind downloads a new preview.
            // Failures fall back to no_image, and the image is resized to 640x360.
            Picasso.with(getActivity())
                    .load("http://203.0.113.10/Live/pic/preview/"+ t.username +".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .error(R.drawable.no_image)
                    .resize(640, 360)
                    .into(holder.mImageView);

            // A JSON null title arrives from getString as "null" and is replaced by the
            // placeholder text.
            holder.mTitle.setText(t.title.equals("null")? "無標題":t.title);
            holder.mName.setText(t.username);
            // Converted to a String so setText does not treat the int as a resource id.
            holder.mViewer.setText(Integer.toString(t.viewer));

            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Bundle bundle = new Bundle();
                    // The "hash" extra is always the literal "null" from this screen.
                    bundle.putString("hash", "null");

                    Account act = (Account) view.getContext().getApplicationContext();
                    // PlayActivity reads the channel from the application object, so this must be
                    // set before startActivity.
                    act.setInformation(t.username);
                    Intent intent = new Intent();
                    intent.setClass(getContext(), PlayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // Consuming the long press keeps it from also triggering the click listener.
            holder.mCardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

        }
        @Override
        public int getItemCount() {
            // 實作RecyclerView的Item總數
            return mData.size();
        }
        /**
         * Looks up the card's child views once per inflated cell so that binding avoids repeated
         * findViewById calls.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            // 每個Cell的物件
            public ImageView mImageView;
            public TextView mTitle,mName,mViewer;
            public CardView mCardView;
            public ViewHolder(View v) {
                super(v);
                // 取得xml的物件
                mCardView = (CardView) v.findViewById(R.id.cardView);
                mTitle = (TextView) v.findViewById(R.id.info_title);
                mName = (TextView) v.findViewById(R.id.info_name);
                mImageView = (ImageView) v.findViewById(R.id.info_img);
                mViewer = (TextView) v.findViewById(R.id.info_viewer);
            }
        }
    }
}
