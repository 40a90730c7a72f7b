/*
 * Shows the newest and the most popular pictures as two swipeable list pages with titles. On
 * create it writes two picture-list requests over the socket. Each answer comes back through onMsg
 * on the main thread and is matched to a page by its order field, replacing that page's contents.
 */
package com.prinotia;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.talriren.protocol.WeeProtocol;

import java.util.ArrayList;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

public class ActivityAlbum extends AbsActivity {

    private ListView listviewNew;
    private ListView listviewHot;
    private PictureListAdapter adapterHot;
    private PictureListAdapter adapterNew;

    private ViewPager mViewPager;

    private PagerTitleStrip mPagerTitleStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nhwc_album);


        // Inflated without a parent; the pager attaches the view itself in instantiateItem.
        listviewNew = (ListView) View.inflate(this, R.layout.nhwc_album_common_listview, null);
        adapterNew = new PictureListAdapter(this);
        listviewNew.setAdapter(adapterNew);

        listviewHot = (ListView) View.inflate(this, R.layout.nhwc_album_common_listview, null);
        adapterHot = new PictureListAdapter(this);
        listviewHot.setAdapter(adapterHot);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagertitle);

        // Position in this list is the page index, and titles runs parallel to it.
        final ArrayList<View> views = new ArrayList<View>();
        views.add(listviewNew);
        views.add(listviewHot);

        final ArrayList<String> titles = new ArrayList<String>();
        titles.add("最新");
        titles.add("最火");

        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, because instantiateItem returns the
                // view.
                return view == object;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };

        mViewPager.setAdapter(mPagerAdapter);

        // Requested once per activity creation; answers arrive asynchronously.
        more();
    }


    /**
     * Both requests start at 0 with limit 100, so calling this again asks for the same first 100
     * of each list.
     */
    public void more() {
        GameProtocol.PictureList pictureList = new GameProtocol.PictureList();
        GameEntities.PictureListRequest question = new GameEntities.PictureListRequest();
        question.from = 0;
        question.limit = 100;
        question.order = GameEntities.PictureListRequest.ORDER_NEW;
        pictureList.question = question;
        write(pictureList);

        pictureList = new GameProtocol.PictureList();
        question = new GameEntities.PictureListRequest();
        question.from = 0;
        question.limit = 100;
        question.order = GameEntities.PictureListRequest.ORDER_HOT;
        pictureList.question = question;
        write(pictureList);
    }

    @Override
    public boolean onMsg(String type, long from, WeeProtocol.ProtocolMessage raw) {
        if (raw instanceof GameProtocol.PictureList) {
            GameProtocol.PictureList pl = (GameProtocol.PictureList) raw;

            GameEntities.PictureListResponse answer = pl.answer;
            PictureListAdapter adapter = null;
            // The answer's order field, not the order of replies, decides which page is filled.
            if (answer.order == GameEntities.PictureListResponse.ORDER_HOT) {
                adapter = adapterHot;
            } else if (answer.order == GameEntities.PictureListResponse.ORDER_NEW) {
                adapter = adapterNew;
            }

            // A null data field leaves the page as it was; a non-null list replaces it entirely,
            // so an empty list clears the page.
            if (answer.data != null) {
                adapter.clear();
                for (GameEntities.PictureData p : answer.data) {
                    adapter.add(p);
                }
            }
        }

        // Delegates so profile and property pushes are still handled; the result is false, so
        // other listeners also see the picture list.
        return super.onMsg(type, from, raw);
    }
}
