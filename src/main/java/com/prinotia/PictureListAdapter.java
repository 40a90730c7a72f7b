/*
 * Binds a list of published pictures to rows that show a replayed hand-painted image, the drawer's
 * name and avatar, a like button and the publish time. Each picture is rebuilt from a stream of
 * JSON draw commands. getView hands the row's ImageView to Helper.load, which tags the view with
 * the full URL and queues it on a background HandlerThread. handleMessage reads the commands from
 * a file in the app cache dir, or downloads them while CacheInputStream copies the bytes into a
 * temporary file that is then renamed into the cache. drawStream parses each line and posts it to
 * the main thread, where redraw applies it to the row's HandPaintedDrawable.
 */
package com.prinotia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import client.WeeClient;

import com.cedarsoftware.util.io.JsonReader;
import com.prinotia.util.PersistTool;
import com.prinotia.view.handpainted.HandPaintedDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class PictureListAdapter extends ArrayAdapter<GameEntities.PictureData> {
    private static final String TAG = "PictureListAdapter";

    /**
     * One Helper per adapter, so every row shares its single background thread.
     */
    Helper helper;

    public PictureListAdapter(Context context) {
        // The resource id is not used, because getView is overridden and inflates the row layout
        // itself.
        super(context, -1);

        helper = new Helper();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The drawable and both listeners are attached only when a row is first inflated. Recycled
        // rows keep them, and only their tags and texts are rebound below, so the listeners must
        // read the current item from the view tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.nhwc_album_picturelist_item, null);

            ImageView shouhui = (ImageView) convertView.findViewById(R.id.img_picture);

            HandPaintedDrawable h = new HandPaintedDrawable(Color.WHITE);
            shouhui.setImageDrawable(h);
            // Raw size 480x800 sets the scale for incoming commands: redraw divides coordinates by
            // 720 / raw width, so x = 360 maps to 360 / (720 / 480) = 240.
            h.setRawWidth(480);
            h.setRawHeight(800);

            convertView.findViewById(R.id.btn_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button tmpBtnLike = (Button) v;
                    final GameEntities.PictureData tmp = (GameEntities.PictureData) v.getTag();
                    final String key = "liked_" + tmp.pid;
                    // The liked_<pid> flag in PersistTool lets a like count once per device, and
                    // repeat taps do nothing. The count is raised locally before the PictureLike
                    // message is written, so the label updates without a server reply.
                    if (!PersistTool.getBoolean(key, false)) {
                        GameProtocol.PictureLike c2s = new GameProtocol.PictureLike();
                        c2s.question = tmp.pid;

                        tmp.likeCount += 1;
                        tmpBtnLike.setText(tmp.likeCount + "人赞过");
                        WeeClient c = ((NhwcContext) getContext().getApplicationContext()).getWeeClient();
                        c.write(c2s);
                        PersistTool.saveBoolean(key, true);
                    }
                }
            });

            // Opens the drawer's profile, passing drawerUid as the "uid" extra. The item comes
            // from the tag set on each bind.
            convertView.findViewById(R.id.img_touxiang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    GameEntities.PictureData tmp = (GameEntities.PictureData) v.getTag();
                    final long uid = tmp.drawerUid;

                    Intent intent = new Intent(v.getContext(), ActivityProfile.class);
                    intent.putExtra("uid", uid);

                    v.getContext().startActivity(intent);
                }
            });

        }

        GameEntities.PictureData item = getItem(position);


        ImageView imgTouxiang = (ImageView) convertView.findViewById(R.id.img_touxiang);
        // Read back by the avatar click listener to find the drawer of the row's current item.
        imgTouxiang.setTag(item);

        ImageView shouhui = (ImageView) convertView.findViewById(R.id.img_picture);

        // Raw size is reset on every bind, because a recycled row may carry a drawable from an
        // earlier item.
        Drawable dr = shouhui.getDrawable();
        if (dr instanceof HandPaintedDrawable) {
            HandPaintedDrawable h = (HandPaintedDrawable) dr;
            h.setRawWidth(480);
            h.setRawHeight(800);
        }
        // Clears the drawable and restarts the replay for this item, dropping any load still
        // queued for this view.
        helper.load(item.drawerPicUrl, shouhui);

        Button btnLike = (Button) convertView.findViewById(R.id.btn_like);
        // The count label is shown only once this device has liked the picture; otherwise the
        // default label is shown.
        if (PersistTool.getBoolean("liked_" + item.pid, false)) {
            btnLike.setText(item.likeCount + "人赞过");
        } else {
            btnLike.setText("赞一个");
        }
        btnLike.setTag(item);

        TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);
        txtName.setText(item.drawerName);

        TextView txtDate = (TextView) convertView.findViewById(R.id.tv_date);
        // publicTime is read as epoch milliseconds, and Timestamp.toString prints it as date and
        // time with fractional seconds.
        java.sql.Timestamp timestamp = new java.sql.Timestamp(item.publicTime);

        txtDate.setText(timestamp.toString());

        return convertView;
    }


    public class Helper implements Handler.Callback {

        /**
         * Key for ImageView.setTag(int, Object). The view stores the URL it is currently meant to
         * display, and drawStream compares against it to abandon outdated replays.
         */
        private final static int TASK_TAG = -1179391;
        private volatile Handler bgHandler;
        private volatile Handler mainHandler;

        public Helper() {
            HandlerThread t = new HandlerThread("nhwc view helper");
            t.start();
            // handleMessage runs on the worker thread through bgHandler, and mainHandler carries
            // drawing work back to the UI thread.
            bgHandler = new Handler(t.getLooper(), this);
            mainHandler = new Handler(Looper.getMainLooper());
        }

        public synchronized void load(String key, final ImageView view) {

            // Messages carry the view as obj, so this removes a queued, not yet started load for
            // the same view before the new one is sent.
            bgHandler.removeCallbacksAndMessages(view);
            String url = ((NhwcContext) view.getContext().getApplicationContext()).getPictureUrl() + key;

            Drawable dr = view.getDrawable();
            if (dr instanceof HandPaintedDrawable) {
                HandPaintedDrawable h = (HandPaintedDrawable) dr;
                h.clearScreen();
                view.setTag(TASK_TAG, url);
                // Sent to the front of the queue so the most recently bound row loads before older
                // requests. Views without a HandPaintedDrawable are never queued.
                bgHandler.sendMessageAtFrontOfQueue(bgHandler.obtainMessage(0, view));
            }

        }

        public void redraw(ImageView view, GameProtocol.PushDraw p) {

            if (p != null) {
                GameEntities.DrawData d = p.data;

                Drawable dr = view.getDrawable();
                if (dr instanceof HandPaintedDrawable) {
                    HandPaintedDrawable h = (HandPaintedDrawable) dr;
                    if (GameEntities.DrawData.TYPE_TOUCH.equals(d.type)) {
                        // Commands use a 720-wide coordinate space, scaled down to the drawable's
                        // raw width.
                        float x = d.x / (720.0f / h.getRawWidth());
                        float y = d.y / (720.0f / h.getRawWidth());
                        h.hua(x, y, d.action);
                    } else if (GameEntities.DrawData.TYPE_PEN.equals(d.type)) {
                        h.setPaintColor(d.color);
                        h.setPaintSize(d.size);
                    } else if (GameEntities.DrawData.TYPE_CLEAN.equals(d.type)) {
                        h.clearScreen();
                    }
                }

            }
        }

        @Override
        public boolean handleMessage(Message msg) {

            final ImageView view = (ImageView) msg.obj;

            // Hidden views are skipped, and the message still counts as handled.
            if (view.getVisibility() != View.VISIBLE) {
                return true;
            }

            final String url = (String) view.getTag(TASK_TAG);

            File cacheFile_Tmp = null;
            AndroidHttpClient client = null;

            // The cache name comes from url.hashCode(), so URLs with equal hashes share one file.
            File cacheFile = new File(view.getContext().getCacheDir(), url.hashCode() + ".nhwc");

            if (cacheFile.exists()) {

                InputStream content = null;
                try {
                    content = new FileInputStream(cacheFile);
                    drawStream(view, url, content);
                    if (content != null)
                        content.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (content != null)
                        try {
                            content.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

            } else {
                try {
                    HttpGet get = new HttpGet(url);
                    client = AndroidHttpClient.newInstance("nhwc");
                    HttpResponse httpResponse = client.execute(get);


                    // A timestamped temporary name keeps a download in progress out of the cache
                    // name. The rename runs only after drawStream and close finish without an
                    // exception.
                    cacheFile_Tmp = new File(cacheFile.getAbsolutePath() + "." + System.currentTimeMillis() + ".tmp");
                    InputStream content = new CacheInputStream(httpResponse.getEntity().getContent(), cacheFile_Tmp);

                    drawStream(view, url, content);

                    content.close();
                    if (cacheFile_Tmp != null) {
                        cacheFile_Tmp.renameTo(cacheFile);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "", e);
                    e.printStackTrace();
                } finally {
                    if (client != null)
                        client.close();
                }
            }

            return true;
        }

        // Posts each JSON draw command to the main thread; stops once the view has been rebound to another url.
        private void drawStream(final ImageView view, final String url, InputStream content) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));

            String line;
            // Each line is one JSON-encoded PushDraw, decoded by JsonReader.toJava.
            while (null != (line = reader.readLine())) {
                final GameProtocol.PushDraw dd = (GameProtocol.PushDraw) JsonReader.toJava(line);
                final String tag = (String) view.getTag(TASK_TAG);

                Log.d(TAG, tag + ", " + url);
                // Commands are posted only while the view's tag still equals this URL. Once load
                // has retagged the view, reading stops at the next line.
                if (url.equals(tag))
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(tag))
                                redraw(view, dd);
                        }
                    });
                else break;
            }
        }


        @Override
        protected void finalize() throws Throwable {
            // Stops the worker looper when the Helper is collected, so its thread can end.
            bgHandler.removeCallbacksAndMessages(null);
            bgHandler.getLooper().quit();
            super.finalize();
        }
    }

    // Copies everything read from the wrapped stream into the given file.
    public static class CacheInputStream extends FilterInputStream {
        /**
         * Receives a copy of every byte read through this stream.
         */
        FileOutputStream out;

        public CacheInputStream(InputStream in, File dst) throws IOException {
            super(in);

            out = new FileOutputStream(dst);
        }

        @Override
        public int read() throws IOException {
            // Copies the single byte unless the end of stream (-1) was reached.
            int x = super.read();
            if (-1 != x) out.write(x);
            return x;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int x = super.read(buffer, offset, count);
            // Only the bytes actually read are copied, so a return of 0 or -1 writes nothing.
            if (x > 0) out.write(buffer, offset, x);
            return x;
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped stream first, then flushes and closes the copy file.
            super.close();

            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }
}
