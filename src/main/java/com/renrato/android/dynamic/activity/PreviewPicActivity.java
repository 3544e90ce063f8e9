/*
 * Previews a set of images in a swipeable pager and saves the one shown into the device gallery.
 * The two static start methods fill static lists of addresses or bitmaps, the start index and the
 * photo type before launching. ensureUi and onCreate read those statics, so the activity must be
 * opened through these methods. The save button hands the work to a pool thread, which inserts the
 * image into MediaStore, asks the media scanner to index it and reports back through the handler
 * created with the activity.
 */
package com.renrato.android.dynamic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.renrato.android.R;
import com.renrato.android.download.FileCache;
import com.renrato.android.download.PictureUtil;
import com.renrato.android.main.BaseActivity;
import com.renrato.android.util.CommonUtils;
import com.renrato.android.util.PoolUtils;
import com.renrato.android.util.WidgetUtil;
import com.renrato.error.BaseException;

import java.util.ArrayList;
import java.util.List;

import braronor.GalleryWidget.BasePagerAdapter;
import braronor.GalleryWidget.GalleryViewPager;
import braronor.GalleryWidget.UrlPagerAdapter;

public class PreviewPicActivity extends BaseActivity {

    /**
     * 当前图片的索引
     */
    private static int position;
    /**
     * 图片的Url
     */
    private static List<String> imageUrls = new ArrayList<String>();
    /**
     * 图片的bitmaps
     */
    private static List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * 当前页数
     */
    private TextView currentPage;
    /**
     * 总页数
     */
    private TextView totalPage;
    /**
     * Its current item picks which image a save uses.
     */
    private GalleryViewPager galleryViewPager;
    /**
     * 图片的类型
     */
    private static PhotoType photoType;

    /**
     * What 1 means saved (obj holds the path), 2 saving, 3 failed; 1 and 3 switch the right button
     * back on.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    rightButtonAction.setEnabled(true);
                    // 存储成功
                    WidgetUtil.ToastMessageByMyCard(context, "已保存到" + msg.obj);
                    break;
                case 2:
                    rightButtonAction.setEnabled(false);
                    // 正在保存
                    WidgetUtil.ToastMessageByShort(context, R.string.save_ing);
                    break;
                case 3:
                    // The gallery insert failed: the button comes back for another try.
                    rightButtonAction.setEnabled(true);
                    WidgetUtil.ToastMessage(context, "保存失败");
                    break;
            }
        }
    };

    /**
     * sdcard 跟路径
     */
    private String sdCardRootPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/";

    /**
     * 保存点击事件
     */
    private View.OnClickListener onSaveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays disabled until message 1 or 3 arrives, so repeated taps cannot start parallel
            // saves.
            rightButtonAction.setEnabled(false);
            WidgetUtil.ToastMessageByShort(context, R.string.save_ing);
            PoolUtils.getPoolThreadUtils().execute(new Runnable() {
                @Override
                public void run() {
                    String url;
                    // A local preview fills only the bitmap list, so the address list cannot be
                    // used here.
                    if (photoType == PhotoType.local) {
                        // A local preview has bitmaps and no addresses: the bitmap shown is saved,
                        // titled with the time.
                        url = MediaStore.Images.Media.insertImage(
                                context.getContentResolver(),
                                bitmaps.get(galleryViewPager.getCurrentItem()),
                                String.valueOf(System.currentTimeMillis()), "");
                    } else {
                    // The address is mapped to its cached local file; the gallery title is the
                    // text between the last '/' and the last '.', so ".../cache/abc.jpg" gives
                    // "abc".
                    String finalPath = FileCache.getInstance().getLocalFile(
                            imageUrls.get(galleryViewPager.getCurrentItem()),
                            FileCache.FileEnum.IMAGE);
                    // 取不含扩展名的文件名
                    String path = finalPath.substring(
                            finalPath.lastIndexOf("/") + 1,
                            finalPath.lastIndexOf("."));
                    // 进行将图片放到相册
                    url = MediaStore.Images.Media.insertImage(
                            context.getContentResolver(),
                            PictureUtil.getSmallBitmap(finalPath), path, "");
                    }
                    // insertImage returns null when the gallery insert fails; the scan and the
                    // success message are then skipped.
                    if (url == null) {
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    // 存储的地址
                    String dirPath = CommonUtils.GetImagePath(url, context);
                    // The media scanner broadcast makes the new file appear in gallery apps.
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + dirPath)));

                    // Strips the storage root so the toast shows a shorter relative path.
                    dirPath = dirPath.replace(sdCardRootPath, "");
                    Message msg = new Message();
                    msg.obj = dirPath;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
        }
    };

    /**
     * 启动Activity
     *
     * @param context
     */
    public static void startActivity(Context context, List<String> imagePaths,
                                     int position, PhotoType photoType) {
        Intent intent = new Intent(context, PreviewPicActivity.class);
        // Both lists are cleared first, so images from an earlier preview never mix in; each
        // launch overwrites all four statics.
        bitmaps.clear();
        imageUrls.clear();
        imageUrls.addAll(imagePaths);
        PreviewPicActivity.position = position;
        PreviewPicActivity.photoType = photoType;
        context.startActivity(intent);
    }

    public static void startActivityForBitmap(Context context,
                                              List<Bitmap> bitmapLists, int position, PhotoType photoType) {
        Intent intent = new Intent(context, PreviewPicActivity.class);
        bitmaps.clear();
        imageUrls.clear();
        // Only the bitmap list is filled here, which is the list a local photoType reads.
        bitmaps.addAll(bitmapLists);
        PreviewPicActivity.position = position;
        PreviewPicActivity.photoType = photoType;
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_previce_pic;
    }

    @Override
    protected String getActivityTitle() {
        return localization.getLanguage("dynmic_previce_photo_title");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The total counts the list that matches photoType.
        totalPage.setText((photoType == PhotoType.local ? bitmaps.size() : imageUrls.size()) + "");
    }

    @Override
    protected void ensureUi() throws BaseException {
        super.ensureUi();
        // 返回
        setLeftAction(R.drawable.title_back_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setLeftActionVisible(true);
        setRightButtonAction("保存", onSaveListener);
        setRightActionVisible(true);

        currentPage = (TextView) findViewById(R.id.current_page_text);
        totalPage = (TextView) findViewById(R.id.total_page_text);
        galleryViewPager = (GalleryViewPager) findViewById(R.id.load_image_pager);
        // The adapter receives both lists and the type, and the type decides which list is shown.
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, imageUrls,
                bitmaps, photoType);
        // Keeps three pages on each side of the current one loaded.
        galleryViewPager.setOffscreenPageLimit(3);
        galleryViewPager.setAdapter(pagerAdapter);
        pagerAdapter
                .setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
                    @Override
                    public void onItemChange(int currentPosition) {
                        // Pages are shown counting from 1: position 0 reads "1".
                        currentPage.setText(String.valueOf(currentPosition + 1));
                    }
                });
        currentPage.setText(String.valueOf(position + 1));
        // The starting page comes from the static set by the start method.
        galleryViewPager.setCurrentItem(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * local goes with the bitmaps from startActivityForBitmap, url with the address list from
     * startActivity.
     */
    public static enum PhotoType {
        local, url;
    }

}
