/*
 * Shows a dialog offering to send text, a photo or a video to the editor address. Text goes
 * straight to a mail app through a mailto SENDTO intent. Photo and video first open a content
 * picker with request codes 98 and 99. The hosting activity must pass its activity result to
 * onSendToDialogResponse, which then attaches the picked item to a mail intent.
 */
package com.dortero.news.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dortero.news.R;

public class SendToDialog {
	/**
	 * Distinct codes let onSendToDialogResponse tell which picker answered and set the matching
	 * MIME type.
	 */
	private static final int RESPONSE_CODE_PHOTO = 98,RESPONSE_CODE_VIDEO = 99;
	private static final String EMAIL = "editor@newsportal.example";
	private MaterialDialog mDialog;
	
	public SendToDialog(Context context) {
		// The context must be an Activity, since the pickers need startActivityForResult; any
		// other type fails this cast.
		final Activity activity = (Activity)context;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_send_to, null);
		view.findViewById(R.id.sendText).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button closes the dialog first. mDialog is only assigned at the end of the
				// constructor, but clicks can only arrive once the dialog is shown, so it is set
				// by then.
				SendToDialog.this.mDialog.dismiss();
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Chia sẻ bài viết");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				// The mailto data picks the recipient for SENDTO, so no EXTRA_EMAIL is needed
				// here.
				intent.setData(Uri.parse("mailto:"+EMAIL));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);		
			}
		});

		view.findViewById(R.id.sendPhoto).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendToDialog.this.mDialog.dismiss();

				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				// The result arrives in the activity's onActivityResult, not here.
				activity.startActivityForResult(photoPickerIntent, RESPONSE_CODE_PHOTO);
			}
		});
		
		view.findViewById(R.id.sendVideo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SendToDialog.this.mDialog.dismiss();
				
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("video/*");
				activity.startActivityForResult(photoPickerIntent, RESPONSE_CODE_VIDEO);
			}
		});
		
		// The true flag wraps the custom view in a scroll view.
		this.mDialog = new MaterialDialog.Builder(activity).theme(Theme.LIGHT).negativeText("Đóng").customView(view, true).build();
	}
	
	public void show() {
		this.mDialog.show();
	}
	
	/**
	 * Ignores cancelled results, missing data and other request codes. The picked Uri is attached
	 * as EXTRA_STREAM to a SEND to the editor address (SENDTO carries no attachment), and any
	 * exception, such as no mail app, is printed and swallowed.
	 */
	public static void onSendToDialogResponse(Activity activity,int requestCode,int resultCode,Intent data) {
		if (data != null && resultCode == Activity.RESULT_OK && (requestCode == RESPONSE_CODE_PHOTO || requestCode == RESPONSE_CODE_VIDEO)) {
			try {
				// The photo and video branches differ only in the MIME type set on the intent.
				if (requestCode == RESPONSE_CODE_PHOTO) {
		            Uri selectedImage = data.getData();

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Chia sẻ bài viết");
					intent.putExtra(Intent.EXTRA_TEXT, "");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL });
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_STREAM, selectedImage);
					activity.startActivity(intent);		
				}
				
				if (requestCode == RESPONSE_CODE_VIDEO) {
		            Uri selectedImage = data.getData();

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Chia sẻ bài viết");
					intent.putExtra(Intent.EXTRA_TEXT, "");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL });
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_STREAM, selectedImage);
					activity.startActivity(intent);		
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
}
