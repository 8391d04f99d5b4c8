/*
 * Screen for adding or editing an image record. When getDataId is positive, onCreate loads the
 * row, reads and decrypts the stored file and shows the bitmap; otherwise a name is filled in from
 * the current time. importData opens the system picker, and onActivityResult decodes the chosen
 * picture, scales it to the display width and keeps it in image. The overridden validate, exist
 * and save methods check the name and image, look for duplicate names in the folder, and write the
 * encrypted full image and a square thumbnail to private files named after the current
 * millisecond, recording that name in the PATH column.
 */
package com.obtabex.safebox;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.m2.util.BitmapUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.m2.util.StringUtil;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageAdd extends AbstractAddActivity {

	/** リクエストコード */
	private static final int REQUEST_CODE = 0;

	/** 画像データ */
	private Bitmap image;
	/** 更新前ハッシュコード */
	private int beforeUpdateHashcode;

	private EditText name;
	private ImageView imgContent;

	/**
	 * Name of the stored image file; its thumbnail uses the same name with ".thumbnail" appended.
	 */
	private String path;

	/**
	 * Hint shown when the screen opens and cancelled in importData so it does not stay over the
	 * picker.
	 */
	private Toast toast;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		setContentView(R.layout.image_add);

		name = (EditText) findViewById(R.id.image_add_edit_name);
		imgContent = (ImageView) findViewById(R.id.image_add_edit_data);

		super.onCreate(savedInstanceState);

		// 更新処理の場合
		if (getDataId() > 0) {

			Uri uri = ContentUris.withAppendedId(SecretData.Image.CONTENT_URI, getDataId());
			Cursor c = getContentResolver().query(uri, null, null, null, null);

			if (c.moveToFirst()) {

				int folderIdVal = c.getInt(c.getColumnIndex("FOLDER_ID"));
				String nameVal = c.getString(c.getColumnIndex("NAME"));
				String pathVal = c.getString(c.getColumnIndex("PATH"));

				folderId = folderIdVal;

				if (nameVal != null) {
					name.setText(nameVal);
				}
				final byte[] encData;
				try {
					// The file holds PNG bytes encrypted by writeImageFile; a read failure is
					// rethrown unchecked and propagates out of onCreate.
					encData = LocalFileUtil.read(this, pathVal);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
				byte[] fileData = getDecryptData(encData);
				image = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
				imgContent.setImageBitmap(image);

				// Recorded so save can tell whether onActivityResult has since put a different
				// Bitmap object into image.
				beforeUpdateHashcode = image.hashCode();
				path = pathVal;
			}
			c.close();
		}
		// Used for a new record or a stored empty name: the current time down to the second, as 14
		// digits.
		if (StringUtil.isEmpty(name.getText().toString())) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			name.setText(sdf.format(new Date()));
		}

		toast = Toast.makeText(this, R.string.msg_popup_import_img, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected boolean validate() {

		// 未入力チェック
		String value = name.getText().toString().trim();
		if (value == null || value.equals("")) {
			showWarnDialog(R.string.msg_warn_required_name);
		} else if (image == null) {
			showWarnDialog(R.string.msg_warn_required_image);
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected boolean exist() {

		String[] projection = {
				"_id"
		};
		// Finds another image with the same trimmed name in the same folder; the _id condition
		// leaves out the record being edited, so saving it under its own name is not counted as a
		// duplicate.
		String selection = "FOLDER_ID = ? AND NAME = ? AND _id <> ?";
		String[] selectionArgs = {
				Integer.toString(folderId), name.getText().toString().trim(), Integer.toString(getDataId())
		};

		Cursor curExists = getContentResolver().query(SecretData.Image.CONTENT_URI, projection, selection, selectionArgs,
				null);

		int count = curExists.getCount();
		curExists.close();
		if (count > 0) {
			return true;
		}

		return false;
	}

	@Override
	protected boolean save() {

		ContentValues values = new ContentValues();
		values.put("NAME", name.getText().toString().trim());
		values.put("FOLDER_ID", folderId);

		// 更新処理
		if (getDataId() > 0) {
			// 画像が更新されている場合、ファイルも更新する
			if (beforeUpdateHashcode != image.hashCode()) {
				// The old image and thumbnail are removed and a fresh millisecond name is used, so
				// the new files never share a name with the ones just deleted.
				deleteFile(path);
				deleteFile(path + ".thumbnail");
				path = Long.toString(System.currentTimeMillis());
				values.put("PATH", path);
				writeImageFile(image, path);
				writeThumbnailImageFile(image, path);
			}
			Uri updateUri = ContentUris.withAppendedId(SecretData.Image.CONTENT_URI, getDataId());
			getContentResolver().update(updateUri, values, null, null);

		} else {
			// ファイル名を時刻（ミリ秒）形式にする
			path = Long.toString(System.currentTimeMillis());
			values.put("PATH", path);
			// The files go first, as for an update, so the list never reads a row without them.
			writeImageFile(image, path);
			writeThumbnailImageFile(image, path);
			getContentResolver().insert(SecretData.Image.CONTENT_URI, values);
		}
		return true;
	}

	@Override
	protected void importData() {

		toast.cancel();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE:
				if (Activity.RESULT_OK != resultCode) {
					Log.d("", "onActivityResult resultCode NG.");
				} else {
					Uri imageUri = data.getData();

					InputStream is = null;
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// This first pass only fills outWidth and outHeight, without allocating
						// pixels.
						options.inJustDecodeBounds = true;
						is = getContentResolver().openInputStream(imageUri);
						BitmapFactory.decodeStream(is, null, options);
						// For example a 3000 by 2000 picture exceeds the limit, so the real decode
						// samples every second pixel and yields 1500 by 1000.
						if (options.outWidth > 2000 || options.outHeight > 2000) {
							// 2000pxを超える画像の場合、1/2サイズの画像にする
							options.inSampleSize = 2;
						}

						options.inJustDecodeBounds = false;
						// The bounds pass consumed the stream, so it is closed and reopened for
						// the real decode.
						is.close();
						is = getContentResolver().openInputStream(imageUri);
						Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

						// 画像が存在する場合、解放
						if (image != null) {
							// The previous bitmap's pixel memory is freed before image is pointed
							// at the new one.
							image.recycle();
						}

						// bitmapがデバイスの横幅にぴったり収まるように調整
						int orgX = bitmap.getWidth();
						int orgY = bitmap.getHeight();

						float fitWidth = getWindowManager().getDefaultDisplay().getWidth();
						// Height is scaled by the same factor to keep the aspect ratio; e.g. a
						// 1500 by 1000 bitmap on a 1080 px wide display scales by 0.72 both ways,
						// giving 1080 by 720.
						float fitHeight = orgY * (fitWidth / orgX);

						Matrix matrix = new Matrix();
						matrix.postScale(fitWidth / orgX, fitHeight / orgY);
						image = Bitmap.createBitmap(bitmap, 0, 0, orgX, orgY, matrix, true);

						imgContent.setImageBitmap(image);

					} catch (final IOException e) {
						throw new RuntimeException(e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (final IOException e) {
								// 処理なし
							}
						}
					}
				}
		}
	}

	/**
	 * 画像を暗号化して保存 <br>
	 * pPathで指定したファイル名でPNG形式の画像を保存する
	 *
	 * @param pImage 画像
	 * @param pPath ファイル名
	 */
	private void writeImageFile(Bitmap pImage, String pPath) {

		// ファイル内容をバイト配列に変換
		byte[] serData = SerializeUtil.toByteArray(pImage, Bitmap.CompressFormat.PNG, 100);

		try {
			LocalFileUtil.write(this, pPath, getEncryptData(serData), MODE_PRIVATE);

		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * サムネイルファイルで画像を保存
	 *
	 * @param pImage 画像
	 * @param pPath ファイル名
	 */
	private void writeThumbnailImageFile(Bitmap pImage, String pPath) {

		float density = getResources().getDisplayMetrics().density;
		// Thumbnail size is converted from dip to pixels; for instance a width of 80 dip at
		// density 2.0 would give 160 px.
		int w = (int) (Constants.THUMBNAIL_WIDTH_DIP * density);
		int h = (int) (Constants.THUMBNAIL_HEIGHT_DIP * density);

		byte[] serData;

		try {
			// The image is cropped to a square and then resized to w by h before being PNG-encoded
			// and encrypted.
			Bitmap image = BitmapUtil.cutToSquare(pImage);
			image = BitmapUtil.resize(image, w, h);
			serData = SerializeUtil.toByteArray(image, Bitmap.CompressFormat.PNG, 100);

		} catch (final IOException e) {
			throw new RuntimeException(e);
		}

		try {
			LocalFileUtil.write(this, path + ".thumbnail", getEncryptData(serData), MODE_PRIVATE);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}
}
