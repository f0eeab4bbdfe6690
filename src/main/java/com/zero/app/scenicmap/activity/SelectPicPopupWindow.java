package com.zero.app.scenicmap.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.BitmapUtils;
import com.zero.app.scenicmap.util.FileCache;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picture picker shown as a popup: take a photo or pick one from the gallery. The picture is cut
 * to the aspect "X":"Y" and scaled to "W"x"H" (without X and Y it is only scaled to fit W x H),
 * saved under FileCache.getStorageDir(), and its path is handed back under "PATH".
 */
public class SelectPicPopupWindow extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private View takePhotoBtn, pickPhotoBtn, cancelBtn;
	private Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic);
		takePhotoBtn = findViewById(R.id.take_photo);
		pickPhotoBtn = findViewById(R.id.pick_photo);
		cancelBtn = findViewById(R.id.cancel);
		takePhotoBtn.setOnClickListener(this);
		pickPhotoBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == takePhotoBtn) {
			// The camera writes into a new media-store entry, read back like a gallery pick.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if (v == pickPhotoBtn) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_GALLERY);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			if (requestCode == REQUEST_CAMERA && cameraUri != null) {
				getContentResolver().delete(cameraUri, null, null);
			}
			return;
		}
		Uri uri = requestCode == REQUEST_CAMERA ? cameraUri : data.getData();
		try {
			String path = savePicture(uri);
			Intent result = new Intent();
			result.putExtra("PATH", path);
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			MyToast.show(this, getString(R.string.pic_fail), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		}
	}

	private String savePicture(Uri uri) throws Exception {
		int w = getIntent().getIntExtra("W", 720);
		int h = getIntent().getIntExtra("H", 720);
		int x = getIntent().getIntExtra("X", 0);
		int y = getIntent().getIntExtra("Y", 0);
		// The picture is copied to a file first, since the decoder reads from a path.
		File source = File.createTempFile("pic_", ".tmp", FileCache.getStorageDir());
		copy(getContentResolver().openInputStream(uri), new FileOutputStream(source));
		Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(source.getAbsolutePath(), Math.max(w, h));
		source.delete();
		int bw = bmp.getWidth(), bh = bmp.getHeight();
		if (x > 0 && y > 0) {
			// Centre cut to x:y, e.g. 1:1 from 800x600 keeps the middle 600x600.
			int cw = Math.min(bw, bh * x / y), ch = Math.min(bh, bw * y / x);
			bmp = Bitmap.createBitmap(bmp, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
		} else {
			float scale = Math.min(1f, Math.min((float) w / bw, (float) h / bh));
			w = Math.max(1, Math.round(bw * scale));
			h = Math.max(1, Math.round(bh * scale));
		}
		bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
		File out = new File(FileCache.getStorageDir(), "pic_" + System.currentTimeMillis() + ".jpg");
		OutputStream os = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		return out.getAbsolutePath();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
