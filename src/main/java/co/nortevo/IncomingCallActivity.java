/*
 * Presents the ringing screen for an incoming call, lets the user answer with or without video or
 * decline, and closes once the call ends or disappears. onCreate and onResume each pick the first
 * call in the IncomingReceived state from the core. onResume then fills in caller details and
 * checks permissions. onRequestPermissionsResult continues that path once the system answers. A
 * core listener is registered in onResume and removed in onPause, so call-end events only close
 * the screen while it is in the foreground. The static instance lets other screens test whether
 * this one exists.
 */
package co.nortevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCall;
import co.nortevo.core.LinphoneCall.State;
import co.nortevo.core.LinphoneCallParams;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCore.MediaDirection;
import co.nortevo.core.LinphoneCoreListenerBase;
import co.nortevo.ui.RoundedImageView;

import java.util.Locale;

public class IncomingCallActivity extends Activity implements GappSimpleListener.LinphoneOnCallStateChangedListener {
	ImageButton acceptAudio;
	private ImageButton acceptVideo;
	ImageButton decline;
	private TextView mNameView,mNameAltView;
	private TextView mNumberView;
	private SurfaceView mCaptureView;
	private RoundedImageView mPictureView;
	/**
	 * The incoming call this screen acts on. It is reselected in onCreate and onResume, and
	 * answer, decline, isVideoCall and onKeyDown all dereference it.
	 */
	private LinphoneCall mCall;
	private LinphoneCoreListenerBase mListener;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so isInstanciated is false after the
	 * activity is destroyed.
	 */
	private static IncomingCallActivity instance;
	
	public static IncomingCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Compatibility.setRequestedOrientation(this);
		mCall = null; 
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			// Takes the first call still ringing. If several calls are ringing, the rest are
			// ignored by this screen.
			for (LinphoneCall call : GappUtils.getLinphoneCalls(lc)) {
				if (State.IncomingReceived == call.getState()) {
					mCall = call;
					break;
				}
			}
		}
		
		if (mCall == null) {
			Log.d("IncomingCallActivity","Incoming call is disconnected");
			// finish() does not end onCreate, so the rest of the method still runs. The mCall !=
			// null check below keeps isVideoCall from reading a null call.
			finish();
		}
		if(mCall != null && isVideoCall()){
			setContentView(R.layout.incoming_video);
		}else{
			setContentView(R.layout.incoming_audio);
		}

		mNameView = (TextView) findViewById(R.id.incoming_caller_name);
		mNameAltView = (TextView) findViewById(R.id.incoming_caller_name_alt);
		mNumberView = (TextView) findViewById(R.id.incoming_caller_number);
		
		acceptAudio = (ImageButton) findViewById(R.id.acceptAudio);
		acceptVideo = (ImageButton) findViewById(R.id.acceptVideo);
		decline = (ImageButton) findViewById(R.id.decline);
		mPictureView = (RoundedImageView) findViewById(R.id.incoming_picture);
		mCaptureView = (SurfaceView) findViewById(R.id.videoCaptureSurface);

		// Lets the ringing screen wake the device and appear above the lock screen, and keeps it
		// lit while displayed.
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON);
		acceptAudio.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer(false);
				finish();
			}
		});
		acceptVideo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer(true);
				finish();
			}
		});
		decline.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				decline();
				finish();
			}
		});
		mListener = new LinphoneCoreListenerBase(){
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call,
					State cstate, String message) {	
				// Compared by identity with the selected call, so the end of some other call does
				// not close this screen.
				if(call == mCall && LinphoneCall.State.CallEnd == cstate) {
					finish();
				}
				if (cstate == State.StreamsRunning) {
					// Reapplies the current speaker setting once media flows, so the audio route
					// matches the preference already stored in the core.
					GappManager.getLc().enableSpeaker(GappManager.getLc().isSpeakerEnabled());
				}
			}
		};
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Zing.setActivityVisible(IncomingCallActivity.class.getSimpleName());
		instance = this;
		// The call is looked up again because it may have ended or changed while the activity was
		// in the background.
		mCall = null;

		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			lc.addListener(mListener);

			for (LinphoneCall call : GappUtils.getLinphoneCalls(lc)) {
				if (State.IncomingReceived == call.getState()) {
					mCall = call;
					break;
				}
			}
		}

		if (mCall == null) {
			Log.d("IncomingCallActivity","Incoming call is disconnected");
			finish();
			return;
		}

		LinphoneAddress linphoneAddress = mCall.getRemoteAddress();
		
		// Upper-casing with Locale.US makes a lowercase "out" prefix match the "OUT" check below,
		// whatever the device locale.
		String number = linphoneAddress.getUserName().toUpperCase(Locale.US);
		
		// The tag records which number the photo task was started for. ShowContactPhoto compares
		// against it before setting the image.
		mPictureView.setTag(number);
		new ShowContactPhoto().execute(number, mPictureView);
				
		String contactName = GappUtils.getContactNameFromNumberOrNull(number, mNameView.getContext());

		if	(contactName != null) {
			String customFormattedNumber = null;
			mNumberView.setVisibility(View.VISIBLE);

			// A leading "OUT" is stripped before adding "+". For example, OUT4412 becomes +4412
			// and 4412 also becomes +4412.
			if (number.startsWith("OUT")) {
				customFormattedNumber = Compatibility.getFormattedPhoneNumber("+" + number.substring(3));
			} else {
				customFormattedNumber = Compatibility.getFormattedPhoneNumber("+" + number);
			}

			mNameView.setText(contactName);
			mNumberView.setText( customFormattedNumber );

		} else {
			mNumberView.setVisibility(View.GONE);
			String customFormattedNumber = null;

			if (number.startsWith("OUT")) {
				customFormattedNumber = "+" + number.substring(3);
			} else {
				customFormattedNumber = "+" + number;
			}
			// If the formatter returns null, the raw "+number" string is shown instead.
			String formattedNumber = Compatibility.getFormattedPhoneNumber(customFormattedNumber);
			if(formattedNumber != null) {
				customFormattedNumber = formattedNumber;
			}

			mNameView.setText(customFormattedNumber);
		}
		
		String displayName = linphoneAddress.getDisplayName();
		// The SIP display name, when present, is shown as a second line under the main name.
		if(displayName == null) {
			mNameAltView.setVisibility(View.GONE);
		} else {
			mNameAltView.setVisibility(View.VISIBLE);
			mNameAltView.setText(displayName);
		}

		LinphoneCallParams callParams = mCall.getRemoteParams();
		// Camera and audio are requested together only when the caller offers video and both video
		// preferences are on; otherwise only audio is requested. On a missing permission the
		// method returns early, and onRequestPermissionsResult finishes the setup.
		if (callParams != null && callParams.getVideoEnabled()
				&& GappPreferences.instance().isVideoEnabled()
				&& GappPreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
			if (!Compatibility.checkAndRequestCameraAndAudioPermission(this, 500)) {
				Log.d("IncomingCallActivity", "You do not have the camera or audio permission, requesting it...");
				return;
			}
		} else {
			if (!Compatibility.checkAndRequestRecordAudioPermission(this, 202)) {
				Log.d("IncomingCallActivity", "You do not have the audio permission, requesting it...");
				return;
			}
		}
		// Only reached when the needed permissions are already held.
		setCameraCaptureView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Zing.activityStopped();
	}

	@Override
	protected void onPause() {
		Zing.setActivityVisible(null);
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			lc.removeListener(mListener);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		mCaptureView = null;
		instance = null;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Zing.activityStarted();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home hangs up the ringing call rather than just leaving the screen, provided the
		// manager exists. The key event is still passed on to the default handling.
		if(GappManager.isInstanciated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			GappManager.getLc().terminateCall(mCall);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void decline() {	
		GappManager.getLc().terminateCall(mCall);
	}

	private void answer(boolean withVideo) {
		LinphoneCallParams params = GappManager.getLc().createCallParams(mCall);
		
		// On connections not judged high-bandwidth, low-bandwidth mode is set before video is
		// toggled, so both settings go into the same accept request.
		if (!GappUtils.isHighBandwidthConnection(this)) {
			params.enableLowBandwidth(true);
			Log.d("IncomingCallActivity", "Low bandwidth enabled in call params");
		}
		
		params.setVideoEnabled(withVideo);
		
		// On failure a toast is shown, and the click handler still finishes the activity. On
		// success MainActivity opens the in-call screen with the call's current state.
		if (!GappManager.getInstance().acceptCallWithParams(mCall, params)) {
			Toast.makeText(IncomingCallActivity.this,R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		} else {
			
			if(MainActivity.isInstanciated() && GappManager.getLcIfManagerNotDestroyedOrNull() != null) {
				MainActivity.instance().startIncallActivity(mCall.getState());
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is not checked, so both the audio-only and the camera-plus-audio
		// requests end up here. A single denied entry shows the dialog and closes the screen. The
		// video button is only set up when every entry was granted.
		for(int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage("Audio and/or Video permission is required to send and receive calls. please go to settings to activate")
						.setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).create();
				dialog.show();
				finish();
				return;
			}
		}
		setCameraCaptureView();
	}
	
	private void setCameraCaptureView() {
			// The video answer button appears only for video calls. The capture surface is enabled
			// and shown at the same time.
			if (isVideoCall()) {
				acceptVideo.setVisibility(View.VISIBLE);
				mCaptureView.setEnabled(true);
				mCaptureView.setVisibility(View.VISIBLE);
			}
			else{
				acceptVideo.setVisibility(View.GONE);
			}
		
	}
	
	boolean isVideoCall(){
		// Returns true only when the remote side sent parameters, enabled video, and set a video
		// direction other than Inactive. Missing remote parameters count as an audio call.
		LinphoneCallParams remoteParams = mCall.getRemoteParams();
		
		boolean videoEnabled = false;
		MediaDirection direction = MediaDirection.Inactive;
		if(remoteParams != null){
			videoEnabled = remoteParams.getVideoEnabled();
			direction = remoteParams.getVideoDirection();
		}
		return videoEnabled && direction != MediaDirection.Inactive;
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {			
		// Uses the same end-of-call and speaker handling as the core listener above.
		if(call == mCall && LinphoneCall.State.CallEnd == state) {
			finish();
		}
		if (state == State.StreamsRunning) {
			GappManager.getLc().enableSpeaker(GappManager.getLc().isSpeakerEnabled());
		}
	}
	
	/**
	 * Static, so it holds no reference to the activity. It receives the number and target view as
	 * execute arguments: params[0] is the number and params[1] is the view.
	 */
	private static class ShowContactPhoto extends AsyncTask<Object, Void, Bitmap> {

		RoundedImageView mImageView;
		String numberAddress;
		@Override
		protected Bitmap doInBackground(Object... params) {						
			numberAddress = (String) params[0];
			mImageView = (RoundedImageView) params[1];
			// Loads the avatar using MainActivity's instance as the context.
			return GappUtils.getNumberAvatar(MainActivity.instance(), numberAddress);
		}

		public void onPostExecute(Bitmap image) {					
			// Skips setting the photo if the view's tag has since changed to another number.
			if(mImageView.getTag() == numberAddress) {
				mImageView.setImageBitmap(image);
			}

		}
	}
}
