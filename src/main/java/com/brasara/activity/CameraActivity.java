package com.brasara.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brasara.module.JsEventTriggerModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

//カメラアプリを起動して撮影結果をJavascriptに返すアクティビティ
public class CameraActivity extends Activity {

    //画像キャプチャのリクエストコード
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final String TAG="CameraActivtyTAG";


    //メディアの種類
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    // The file the camera app writes the photo to; null when it can't be made.
    private Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // Recreated while the camera app is in front: its result comes to this instance.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable(MediaStore.EXTRA_OUTPUT);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture target is a timestamped JPEG path under Pictures/<package name>.
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(MediaStore.EXTRA_OUTPUT, fileUri);
    }

    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Returns null when the directory can't be created or the type isn't MEDIA_TYPE_IMAGE. Names
     * have one-second resolution, so two captures in the same second get the same file name, e.g.
     * IMG_yyyyMMdd_HHmmss.jpg.
     */
    private File getOutputMediaFile(int type) {
        // 保存先ディレクトリ
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPackageName());
        // 存在しない場合はディレクトリを作成
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d(getPackageName(), "failed to create directory");
                return null;
            }
        }

        // メディアファイルの作成
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            // Video capture has no output file here.
            return null;
        } else {
            return null;
        }
        return mediaFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ask JS : CameraResult
        Bundle extras = new Bundle();

        // Any other request code still sends the event below, but with an empty bundle and no
        // "status" key.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // 画像が記録された場合
                extras.putString("status", "ok");
                // The URI is sent as text: the camera app's, else the output file's, as camera apps
                // often return no data. The file path is added when the URI or the media query gives one.
                Uri uri = (data == null || data.getData() == null) ? fileUri : data.getData();
                extras.putString("uri", ""+uri );
                String filepath = uri == null ? null : "file".equals(uri.getScheme()) ? uri.getPath() : this.getPath(uri);
                if(filepath != null){
                    extras.putString("filepath", filepath);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // ユーザーにより画像がキャンセルされた
                extras.putString("status", "cancel");
            } else {
                // エラーが発生した場合
                extras.putString("status", "fail");
            }
        }
        this.triggerCameraResultEvent(extras);
    }

    // Javascriptにイベントを送信
    private void triggerCameraResultEvent(Bundle event_data){
        // The activity is finished before the event is sent. The zero transitions close it with no
        // animation, so the camera hand-off looks seamless.
        this.finish();
        overridePendingTransition(0, 0);
        JsEventTriggerModule.triggerEvent("CameraResult", event_data);
    }

    /**
     * Reads the DATA column of the first row the URI resolves to, or null when there is none.
     * managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    }

    @Override
    public void onDestroy(){
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }
}
