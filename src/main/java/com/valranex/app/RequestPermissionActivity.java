/*
 * A confirm screen opened with a content URI, whose title and icon come from intent extras. Before
 * showing it, onCreate saves a default path into the private "config" file. That file holds a
 * version byte 2, then records, each a little-endian unsigned short length followed by that many
 * bytes, the first two being the type. The type-3 record is swapped for the current path, or
 * appended if absent. Confirming launches com.imagine.BaseActivity with the URI, once external
 * storage write permission is held.
 */
package com.valranex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestPermissionActivity extends Activity {
	/**
	 * The action run when a permission grant arrives; each call of requestStoragePermission
	 * replaces it.
	 */
	private Runnable pendingAction;
	private Uri dataUri;
	private String defaultPath;
	
	/**
	 * Below API 23, or when already granted, the action runs at once instead of waiting for the
	 * result callback.
	 */
	private void requestStoragePermission(Runnable action) {
		pendingAction = action;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {			
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1023);			
		} else {
			action.run();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_request_activity);
		
		findViewById(R.id.activity_request_activity_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		findViewById(R.id.activity_request_activity_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestStoragePermission(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClassName(getPackageName(), "com.imagine.BaseActivity");
						intent.setData(dataUri);
						startActivity(intent);
						finish();						
					}
					
				});
			}
			
		});

		// The activity closes without touching the config file when there is no intent or the URI
		// is empty.
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		dataUri = intent.getData();
		if (dataUri == null || TextUtils.isEmpty(dataUri.toString())) {
			finish();
			return;
		}
		
		// 刷新默认路径
		defaultPath = intent.getStringExtra("default_path");
		if (TextUtils.isEmpty(defaultPath)) {
			defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// Rewrite the config file, replacing (or appending) the type 3 path record
		try {
			File configFile = new File(getFilesDir(), "config");
			ByteBuffer dat = null;
			boolean added = false;
			if (configFile.exists()) {
				// The output gets 1024 spare bytes beyond the old size to hold the new path
				// record.
				int size = (int) configFile.length();

				ByteBuffer dat0 = ByteBuffer.allocate(size);
				dat = ByteBuffer.allocate(size + 1024);

				dat0.order(ByteOrder.LITTLE_ENDIAN);
				dat.order(ByteOrder.LITTLE_ENDIAN);

				// The version byte is written first. If the old file does not start with 2, none
				// of its records are copied, and only the path record follows.
				dat.put((byte) 2);

				if (size > 0) {
					FileInputStream fis = new FileInputStream(configFile);
					fis.read(dat0.array());
					fis.close();

					// This counts the bytes after the version byte.
					int remain = dat0.limit() - 1;
					byte code = dat0.get();

					if (code == 2) {

						while (dat0.position() != dat0.limit() && remain >= 2) {
							int recordLen = 0xffff & dat0.getShort();

							// A record whose length runs past the end of the file stops parsing,
							// and it and everything after it are dropped.
							if (dat0.position() + recordLen > dat0.limit()) {
								break;
							}

							ByteBuffer recordBuffer = ByteBuffer
									.allocate(recordLen);
							dat0.get(recordBuffer.array());
							recordBuffer.order(ByteOrder.LITTLE_ENDIAN);

							// A record too short to hold a type is not the path record, so it is copied.
							int type = recordLen < 2 ? 0 : 0xffff & recordBuffer.getShort();

							// Other records are copied in order. Every type-3 record is rewritten
							// with the current path, so two of them stay two.
							if (type != 3) {
								dat.putShort((short) recordLen);
								dat.put(recordBuffer.array());
							} else {
								ConfigWriter.writePathRecord(dat, defaultPath);
								added = true;
							}

							// For a 9-byte file holding one 6-byte record, remain goes 8 → 0 and
							// the loop ends.
							remain -= recordLen + 2;
						}
					}

				}

			}

			// This happens only when no file exists. A zero-length file still gets the branch
			// above, yielding just the version byte plus the path record.
			if (dat == null) {
				dat = ByteBuffer.allocate(100 + defaultPath.getBytes().length);

				dat.put((byte) 2);
				dat.order(ByteOrder.LITTLE_ENDIAN);
			}

			if (!added) {
				ConfigWriter.writePathRecord(dat, defaultPath);
			}

			FileOutputStream fos = new FileOutputStream(configFile);
			// Only the bytes filled so far are written, not the spare capacity.
			fos.write(dat.array(), 0, dat.position());
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "默认路径保存失败", Toast.LENGTH_LONG).show();
		}
		
		TextView title = findViewById(R.id.activity_request_activity_title);
		String gameTitle = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(gameTitle)) {
			gameTitle = "这是游戏标题";
		}
		title.setText(gameTitle);
		
		ImageView icon = findViewById(R.id.activity_request_activity_icon);
		byte[] bitmap = getIntent().getByteArrayExtra("bitmap");
		if (bitmap != null) {
			icon.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
		}
		
		// This prompts as soon as the screen opens. Its no-op action means a grant here launches
		// nothing; confirm must still be pressed.
		requestStoragePermission(new Runnable() {
			
			@Override
			public void run() {
			}

		});
	}
	
	@Override
	public void onRequestPermissionsResult(int code, String[] permission, int[] res) {
		// Any grant runs the stored action. The request code and permission names are not checked.
		if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
			if (pendingAction != null) {
				pendingAction.run();
			}
		} else {
			Toast.makeText(this, "你必须授予SDCard读写权限才能运行PSP", Toast.LENGTH_LONG).show();
		}
	}
}
